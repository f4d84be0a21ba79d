/*
 * Gathers the GetLockEvent packets that arrive on a Bluetooth connection into one JSON object,
 * keyed "LockEventPacket" plus the packet index, and lets another thread block until the set is
 * done. The single-count latch is opened by whichever comes first: packet index 3 arriving, or the
 * connection moving to Disabled or Disconnecting. waitForResponses also returns when its timeout
 * passes, and it returns whatever has been gathered, so the object may be partial. Packets that
 * arrive after the latch has opened are logged and dropped.
 */
package com.tallevo.ble2;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * An implementation of AugustBluetoothConnection.Listener that responds to incoming lock event packets.
 */
public class LockEventPacketListener implements AugustBluetoothConnection.Listener {
    private static final Logger LOG = LoggerFactory.getLogger(LockEventPacketListener.class);

    /**
     * Used only for the order warning. Example: packets 0 then 2 log a warning at 2 (expected 1),
     * and the listener then expects 3.
     */
    int expectedIndex = 0;
    final JSONObject compositeResponse = new JSONObject();
    final CountDownLatch gotAllResponsesLatch = new CountDownLatch(1);

    @Override
    public void onConnectionStateChanged(AugustBluetoothConnection.State from, AugustBluetoothConnection.State to) {
        switch (to) {
            case Disabled:
            case Disconnecting:
                gotAllResponsesLatch.countDown();
                break;

            default:
                break;
        }
    }

    @Override
    public void onReceivedPacket(JSONObject jsonObject) {
        try {
            if (jsonObject.getJSONObject("header").getString("command").equals("GetLockEvent")) {
                int index = jsonObject.getJSONObject("header").getInt("index");
                if (index == expectedIndex) {
                    // do nothing
                } else {
                    LOG.warn("LockEvent packet listener received packet index {}, but was expecting packet index {}", index, expectedIndex);
                }
                // Updated before the latch check, so even ignored packets move the expected index
                // forward.
                expectedIndex = index + 1;
                if (gotAllResponsesLatch.getCount() == 0) {
                    LOG.warn("Ignoring LockEvent packet {} because LockEventPacketListener has already finished listening", index);
                    return;
                }
                JSONObject payloadObject = jsonObject.getJSONObject("payload");
                // A repeated index overwrites the payload stored earlier under the same key.
                compositeResponse.put("LockEventPacket" + index, payloadObject);

                // Arrival order is not checked: if index 3 comes before 1 and 2, the latch opens
                // and those later packets are dropped.
                if (index == 3) {
                    LOG.info("LockEvent packet # {} means that we've received all the events.  Uploading them now", index);
                    // this is the last packet, submit results
                    gotAllResponsesLatch.countDown();
                } else if (index >= 0 && index <= 3) {
                    // do nothing - get more packets
                } else {
                    LOG.warn("LockEventPacketListener doesn't know how to process lock event packet with index {}.", index);
                }
            }
        } catch (Exception e) {
            // A missing header or payload key lands here. The packet is skipped and the latch
            // stays closed.
            LOG.error("LockEvent packet listener failed to process incoming packet", e);
        }
    }

    /**
     * Blocks until the LockEventPacketListener has received all of the responses or the timeout has elapsed
     * @throws InterruptedException
     */
    public JSONObject waitForResponses(long millis) throws InterruptedException {
        // The boolean result of await is ignored, so a caller can tell a timeout from completion
        // only by checking which keys are present.
        gotAllResponsesLatch.await(millis, TimeUnit.MILLISECONDS);
        return compositeResponse;
    }
}
