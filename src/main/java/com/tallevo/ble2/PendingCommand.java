/*
 * Describes one command to send: its name, raw bytes, transmit channel, the watcher that decides
 * when the command is done, the response callback, and a timeout. The constructors chain into the
 * first one. The ByteBuffer forms copy the bytes out with Data.extractBytes, and the forms without
 * a watcher build a OneResponse. Only DEFAULT_TIMEOUT_RESPONSE_MS is applied here; the other
 * timeouts must be set through setTimeout.
 */
package com.tallevo.ble2;

import com.tallevo.util.Data;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class PendingCommand {
    public static final long DEFAULT_TIMEOUT_RESPONSE_MS = TimeUnit.SECONDS.toMillis(3);
    public static final long DEFAULT_UNITY_TIMEOUT_RESPONSE_MS = TimeUnit.SECONDS.toMillis(7);
    public static final long EXTENDED_UNITY_TIMEOUT_RESPONSE_MS = TimeUnit.SECONDS.toMillis(15);

    public final String command;
    public final byte[] txPacket;
    public final AugustBluetoothConnection.TransmitChannel txChannel;
    public final ResponseWatcher responseWatcher;
    public final AugustBluetoothConnection.ResponseCallback responseCallback;
    /**
     * Mutable, and starts at 3000 ms until setTimeout changes it.
     */
    public long timeoutMs = DEFAULT_TIMEOUT_RESPONSE_MS;

    public PendingCommand(String command, byte[] packetData, AugustBluetoothConnection.TransmitChannel txChannel, ResponseWatcher responseWatcher, AugustBluetoothConnection.ResponseCallback responseCallback) {
        this.command = command;
        this.txPacket = packetData;
        this.txChannel = txChannel;
        this.responseWatcher = responseWatcher;
        this.responseCallback = responseCallback;
    }

    public PendingCommand(String command, ByteBuffer packetData, AugustBluetoothConnection.TransmitChannel txChannel, ResponseWatcher responseWatcher, AugustBluetoothConnection.ResponseCallback responseCallback) {
        this(command, Data.extractBytes(packetData), txChannel, responseWatcher, responseCallback);
    }

    public PendingCommand(String command, byte[] packetData, AugustBluetoothConnection.TransmitChannel txChannel, AugustBluetoothConnection.ResponseCallback responseCallback) {
        // The default watcher finishes on a Response whose command equals this command's name.
        this(command, packetData, txChannel, new ResponseWatcher.OneResponse(command), responseCallback);
    }

    public PendingCommand(String command, ByteBuffer packetData, AugustBluetoothConnection.TransmitChannel txChannel, AugustBluetoothConnection.ResponseCallback responseCallback) {
        this(command, Data.extractBytes(packetData), txChannel, new ResponseWatcher.OneResponse(command), responseCallback);
    }


    /**
     * Finishes on a response matching any listed name; the command's own name counts only if it is
     * listed.
     */
    public PendingCommand(String command, ByteBuffer packetData, AugustBluetoothConnection.TransmitChannel txChannel, AugustBluetoothConnection.ResponseCallback responseCallback, String... possibleResponses) {
        this(command, Data.extractBytes(packetData), txChannel, new ResponseWatcher.OneResponse(possibleResponses), responseCallback);
    }

    public void setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public String toString() {
        // Falls back from the command name to the packet bytes in hex, then to "Unknown" when both
        // are null.
        return command != null? command
                : txPacket != null? Data.bytesToHex(txPacket)
                : "Unknown";
    }
}
