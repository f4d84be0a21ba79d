/*
 * Runs a beacon's configuration as a chain of GATT callbacks: connect opens GATT, a successful
 * connection discovers services, and onServicesDiscovered asks the listener for a password, writes
 * it, reads the slot count and walks readSlot from slot 0. Every read and write goes through run
 * and next, which keep one operation in flight and advance only from onCharacteristicRead or
 * onCharacteristicWrite. Since run replaces the queue and done, each step starts the next run from
 * inside the previous run's completion.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.SetFrameCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The GATT connection to a beacon's configuration service. After connecting it writes the
 * password, reads the slot count (SLOT), then each slot: SLOT is written with the slot's number,
 * and RADIO_TX_POWER, ADV_TX_POWER, ADV_INTERVAL and FRAME are read. A slot is written the same
 * way. The beacon answers a write it refuses with a failed GATT status.
 */
public class MTConnectionHandler {
    /**
     * Every other UUID here is a characteristic of this service, looked up through it in next.
     */
    static final UUID SERVICE = UUID.fromString("7d2e0001-3b7a-4c1e-9f5d-2a6b8c4e1f00");
    static final UUID PASSWORD = UUID.fromString("7d2e0002-3b7a-4c1e-9f5d-2a6b8c4e1f00");
    static final UUID SLOT = UUID.fromString("7d2e0003-3b7a-4c1e-9f5d-2a6b8c4e1f00");
    static final UUID RADIO_TX_POWER = UUID.fromString("7d2e0004-3b7a-4c1e-9f5d-2a6b8c4e1f00");
    static final UUID ADV_TX_POWER = UUID.fromString("7d2e0005-3b7a-4c1e-9f5d-2a6b8c4e1f00");
    static final UUID ADV_INTERVAL = UUID.fromString("7d2e0006-3b7a-4c1e-9f5d-2a6b8c4e1f00");
    static final UUID FRAME = UUID.fromString("7d2e0007-3b7a-4c1e-9f5d-2a6b8c4e1f00");

    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private ConnectionStatueListener listener;
    /**
     * Replaced rather than cleared when the slot count is read, so a list returned earlier by
     * getAllFrames keeps the old frames.
     */
    private ArrayList<MinewFrame> allFrames = new ArrayList<>();
    /**
     * Taken from the first byte of the SLOT read; readSlot stops when the slot number reaches it.
     */
    private int slotCount;

    /**
     * The reads and writes in progress, one at a time: a characteristic and the bytes to write,
     * null to read it. done gets the last status and the values read.
     */
    private final ArrayDeque<Object[]> operations = new ArrayDeque<>();
    /**
     * Only successful reads add here, in order; writes add nothing. In readSlot the SLOT write
     * adds nothing, so values end up as radio tx power, adv tx power, interval, frame.
     */
    private final List<byte[]> values = new ArrayList<>();
    /**
     * Set by run; a new run replaces it, so only one run may be active at a time.
     */
    private Done done;

    private interface Done {
        void on(int status, List<byte[]> values);
    }

    MTConnectionHandler(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * The slots read by the last connection; frames of kinds this SDK does not read and empty
     * slots are left out.
     */
    public ArrayList<MinewFrame> getAllFrames() {
        return allFrames;
    }

    void connect(Context context, ConnectionStatueListener listener) {
        this.listener = listener;
        // CONNECTING is reported before the GATT connection is even requested.
        listener.onUpdateConnectionStatus(ConnectionStatus.CONNECTING, null);
        // autoConnect is false, so this is a direct attempt; everything after goes through the
        // callback field.
        gatt = device.connectGatt(context, false, callback);
    }

    void disconnect() {
        // Only requests the disconnect; close happens in the callback when STATE_DISCONNECTED
        // arrives.
        if (gatt != null)
            gatt.disconnect();
    }

    public void writeSlotFrame(IBeaconFrame frame, int slot, SetFrameCallback callback) {
        byte[] data = frame.getConnectionData();
        // The payload is prefixed with the frame type code and the slot, e.g. slot 2 with data [a,
        // b] gives [type, 2, a, b].
        byte[] frameData = new byte[data.length + 2];
        frameData[0] = (byte) frame.getFrameType().code;
        frameData[1] = (byte) slot;
        System.arraycopy(data, 0, frameData, 2, data.length);
        // The interval goes out big-endian in two bytes: 1000 gives 0x03, 0xE8, and bits above 16
        // are dropped.
        int interval = frame.getAdvInterval();
        // SLOT is written first to select the slot, then the settings; success needs every write
        // to succeed, and an MTException with a message is passed either way.
        run((status, read) -> callback.onCompleted(status == BluetoothGatt.GATT_SUCCESS,
                        new MTException(status == BluetoothGatt.GATT_SUCCESS ? "slot " + slot + " written"
                                : "writing slot " + slot + " failed, GATT status " + status)),
                SLOT, new byte[]{(byte) slot},
                RADIO_TX_POWER, new byte[]{(byte) frame.getRadiotxPower()},
                ADV_TX_POWER, new byte[]{(byte) frame.getAdvtxPower()},
                ADV_INTERVAL, new byte[]{(byte) (interval >> 8), (byte) interval},
                FRAME, frameData);
    }

    private void readSlot(int slot) {
        // Ends the walk after slot slotCount - 1; with a count of 0 it completes at once.
        if (slot == slotCount) {
            listener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
            return;
        }
        run((status, read) -> {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onError(new MTException("reading slot " + slot + " failed, GATT status " + status));
                return;
            }
            // Index 3 is the FRAME read, and its first byte is the frame type code.
            FrameType type = FrameType.fromCode(read.get(3)[0]);
            // Only iBeacon and LineBeacon frames are kept; a slot of any other type is skipped but
            // the walk still goes on.
            MinewFrame frame = type == FrameType.FrameiBeacon ? new IBeaconFrame()
                    : type == FrameType.FrameLineBeacon ? new LineBeaconFrame() : null;
            if (frame != null) {
                frame.setCurSlot(slot);
                frame.updateConnectionValue(read.toArray(new byte[0][]));
                allFrames.add(frame);
            }
            // The next slot starts only from this completion, so slots are read strictly in turn;
            // an error above stops the walk without COMPLETED.
            readSlot(slot + 1);
        }, SLOT, new byte[]{(byte) slot}, RADIO_TX_POWER, null, ADV_TX_POWER, null, ADV_INTERVAL, null, FRAME, null);
    }

    private void run(Done done, Object... characteristicsAndValues) {
        // Starting a run drops the queued operations and collected values of any earlier run.
        operations.clear();
        values.clear();
        this.done = done;
        // Arguments come in characteristic and value pairs, so their count must be even or the
        // last i + 1 is out of bounds.
        for (int i = 0; i < characteristicsAndValues.length; i += 2)
            operations.add(new Object[]{characteristicsAndValues[i], characteristicsAndValues[i + 1]});
        // Starts the first operation as if one had just succeeded; with no pairs, done is called
        // at once with an empty list.
        next(BluetoothGatt.GATT_SUCCESS);
    }

    private void next(int status) {
        // A failed status ends the run early: done gets that status and the values read so far,
        // and the rest stay queued until the next run clears them.
        if (status != BluetoothGatt.GATT_SUCCESS || operations.isEmpty()) {
            done.on(status, new ArrayList<>(values));
            return;
        }
        Object[] operation = operations.poll();
        // The service's presence is checked in onServicesDiscovered before any run starts.
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic((UUID) operation[0]);
        if (operation[1] == null) {
            gatt.readCharacteristic(characteristic);
        } else {
            characteristic.setValue((byte[]) operation[1]);
            gatt.writeCharacteristic(characteristic);
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // CONNECTED is reported before discovery; services are discovered only after a
                // successful connect.
                listener.onUpdateConnectionStatus(ConnectionStatus.CONNECTED, null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect carrying an error status is reported as CONNECTFAILED, a clean one
                // as DISCONNECTED.
                gatt.close();
                listener.onUpdateConnectionStatus(status == BluetoothGatt.GATT_SUCCESS
                        ? ConnectionStatus.DISCONNECTED : ConnectionStatus.CONNECTFAILED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt.getService(SERVICE) == null) {
                listener.onError(new MTException("no configuration service on " + device.getAddress()));
                return;
            }
            // Nothing goes on until the listener calls back with the password; its UTF-8 bytes are
            // written to PASSWORD.
            listener.onUpdateConnectionStatus(ConnectionStatus.PASSWORDVALIDATING, password ->
                    run((passwordStatus, read) -> {
                        if (passwordStatus != BluetoothGatt.GATT_SUCCESS) {
                            listener.onError(new MTException("the beacon refused the password"));
                            return;
                        }
                        listener.onUpdateConnectionStatus(ConnectionStatus.READINGFEATURE, null);
                        // The slot count read starts only inside the password write's completion,
                        // since run would otherwise replace that write's queue.
                        run((slotStatus, slots) -> {
                            if (slotStatus != BluetoothGatt.GATT_SUCCESS) {
                                listener.onError(new MTException("reading the slot count failed, GATT status " + slotStatus));
                                return;
                            }
                            slotCount = slots.get(0)[0];
                            allFrames = new ArrayList<>();
                            listener.onUpdateConnectionStatus(ConnectionStatus.READINGFRAMES, null);
                            readSlot(0);
                        }, SLOT, null);
                    }, PASSWORD, password.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read stores nothing; next then ends the run with that status.
            if (status == BluetoothGatt.GATT_SUCCESS)
                values.add(characteristic.getValue());
            next(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A write stores no value; it only moves the queue on or ends it on failure.
            next(status);
        }
    };
}
