/*
 * Waits up to 3000 ms for the lock to send a complete set of OTA_QueryStatus responses. The
 * constructor registers on the connection, so packets that arrive before waitForResponses is
 * called are still collected. Responses accumulate in otaStatusResponse until it reports complete,
 * and then the latch is released. A dropped connection stores an exception and also releases the
 * latch. waitForResponses blocks on the latch, then returns the responses or throws, and always
 * unregisters the listener.
 */
package com.tallevo.ble2;

import com.bradalia.ble2.exceptions.BluetoothException;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.ble2.exceptions.BluetoothTimeoutException;
import com.tallevo.ble2.proto.OtaStatusResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OtaStatusResponseListener implements AugustBluetoothConnection.Listener {
    private static final Logger LOG = LoggerFactory.getLogger(OtaStatusResponseListener.class);
    private static final int TIMEOUT_MS = 3000;

    final AugustBluetoothConnection bluetoothConnection;
    /**
     * Released by a complete response set or by a drop; only the first countDown matters.
     */
    final CountDownLatch doneListeningLatch = new CountDownLatch(1);
    final OtaStatusResponse otaStatusResponse = new OtaStatusResponse();
    /**
     * Written before countDown and read after await returns, so the latch's happens-before
     * ordering makes the write visible to the waiting thread.
     */
    BluetoothException exception;

    public OtaStatusResponseListener(AugustBluetoothConnection bluetoothConnection) {
        this.bluetoothConnection = bluetoothConnection;
        this.bluetoothConnection.addListener(this);
    }


    @Override
    public void onConnectionStateChanged(AugustBluetoothConnection.State oldState, AugustBluetoothConnection.State newState) {
        // Only Disabled and Disconnecting end the wait; other connection states are ignored.
        switch (newState) {
            case Disabled:
            case Disconnecting:
                exception = new BluetoothTimeoutException("Connection was dropped (state = %s) while waiting for OTA status response", newState);
                doneListeningLatch.countDown();
                break;
        }
    }

    @Override
    public void onReceivedPacket(JSONObject packet) {
        // A malformed packet, such as one with no header, is logged and does not end the wait.
        try {
            String magic = packet.getJSONObject("header").getString("magic");
            String cmd = packet.getJSONObject("header").getString("command");

            if (magic.equals("Response")) {
                switch (cmd) {
                    case "OTA_QueryStatus":
                        otaStatusResponse.addResponse(packet);
                        if (otaStatusResponse.isComplete()) {
                            doneListeningLatch.countDown();
                        }
                        break;
                    case "OTA_Error":
                        LOG.info("OTA error response received when waiting for response to CMD_OTA_QUERY_STATUS. This might be a firmware bug/feature, so we'll let slide for now.  If it's really an error, then OtaStatusResponseListener will timeout later");
                        break;
                }
            }
        }
        catch (Exception e) {
            LOG.info("Failed to handle packet while waiting for OTA status response: " + e);
        }
    }

    /**
     * Throws BluetoothTimeoutException if the latch is not released within 3000 ms. After a
     * release, a stored drop exception takes priority over any responses already collected.
     */
    public OtaStatusResponse waitForResponses() throws BluetoothException, InterruptedException {
        try {
            if (!doneListeningLatch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new BluetoothTimeoutException("Timeout after %d ms while waiting for OtaStatusResponse", TIMEOUT_MS);
            }

            if (exception != null) {
                throw exception;
            }
            else {
                return otaStatusResponse;
            }
        }
        finally {
            bluetoothConnection.removeListener(this);
        }
    }
}
