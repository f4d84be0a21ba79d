package com.tallevo.ble2.proto;

import android.util.ArrayMap;

import com.bradalia.ble2.exceptions.BluetoothMessagingException;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the OTA status responses from the lock: the overall asset status first, followed by
 * the status of each slice in the current cluster.
 */
public class OtaStatusResponse {
    private static final Logger LOG = LoggerFactory.getLogger(OtaStatusResponse.class);
    /**
     * One asset status plus one status per slice in the cluster gives 4 + 1 = 5.
     */
    static final int EXPECTED_NUM_RESPONSES = OtaConstants.NUM_SLICES_PER_CLUSTER + 1;

    private JSONObject assetStatus;
    private final Map<Integer, JSONObject> sliceStatusMap = new ArrayMap<>();

    /**
     * Adds data to this response.  There are two types of responses:
     * <p>
     * 1) Asset status response - a payload with a 0 header (firmware return a 0 'index')
     * 2) Slice status response - a payload with the singular slice's data as the status
     *
     * @param otaStatus The JSONObject containing the parsed OTA status
     */
    public void addResponse(JSONObject otaStatus) throws IllegalStateException, JSONException {
        // Throws JSONException if the header or index is missing, before any state changes.
        final int sliceIndex = otaStatus.getJSONObject("header").getInt("index");

        // If the asset status hasn't yet been found, the current sliceindex will be 0.
        // If this is 0, input this as the firmware asset.
        // if it's non zero, and the firmware asset is null, a problem has happened.  Log mesage
        //  and do nothing.

        if (assetStatus == null) {
            if (sliceIndex == 0) {
                LOG.debug("Adding response for OTA asset status");
                assetStatus = otaStatus;
            } else {
                LOG.warn("Got an OtaStatusResponse for slice {} before we've received the overall asset status.  This response will be ignored", sliceIndex);
            }
        } else {
            // Slices are keyed by index, so a repeat of the same slice replaces the earlier entry
            // without raising the count. Once the asset status is stored, a later index 0 is
            // stored as a slice.
            if (sliceStatusMap.size() < (EXPECTED_NUM_RESPONSES - 1)) {
                LOG.debug("Adding OTA status for slice {}", sliceIndex);
                sliceStatusMap.put(sliceIndex, otaStatus);
            } else {
                throw new IllegalStateException(String.format("Trying to addResponse when we have already received the expected %d responses",
                        EXPECTED_NUM_RESPONSES));
            }
        }
    }

    /**
     * @return whether or not this response contains the asset status and the status of all slices in the cluster.
     */
    public boolean isComplete() {
        // Complete once the asset status and four distinct slice entries are held.
        return assetStatus != null && sliceStatusMap.size() == (EXPECTED_NUM_RESPONSES - 1);
    }

    /**
     * @return The CRC for the device asset file that has been written to the device
     * @throws JSONException
     */
    public long getAssetCrc() throws JSONException {
        // Requires the asset status to have been added first.
        return assetStatus.getJSONObject("payload").getLong("crc32");
    }

    /**
     * The current cluster - the one which should be used to generate slivers for Focus.
     *
     * @return the lowest slice index in this response.
     */
    public int getCurrentCluster() {
        // Throws NoSuchElementException when no slice status has been added yet.
        return Collections.min(sliceStatusMap.keySet());
    }


    /**
     * @return The CRC for a particular slice
     */
    public long getCrcForSlice(int sliceIndex) throws JSONException {
        // sliceIndex must be one of the slices received. Other slices have no entry in the map.
        return sliceStatusMap.get(sliceIndex).getJSONObject("payload").getLong("crc32");
    }

    /**
     * Returns an ArrayList containing all of the missing slivers for the particular slice.
     *
     * @param sliceIndex - a slice index that is part of this response
     * @return The list of all missing slivers for that slice.
     * @throws IllegalStateException if this response is not complete yet.
     * @throws BluetoothMessagingException if the sliceIndex isn't part of this response.
     */
    public ArrayList<Integer> getMissingSlivers(int sliceIndex) throws IllegalStateException, BluetoothMessagingException, JSONException {
        if (!isComplete()) {
            throw new IllegalStateException("You can't get the list of missing slivers until the entire OtaStatusResponse has been received");
        }

        JSONObject currentSliceStatus = sliceStatusMap.get(sliceIndex);

        if (currentSliceStatus == null) {
            throw new BluetoothMessagingException("Slice %d is not part of this OtaStatusResponse", sliceIndex);
        }

        final JSONArray bitmap = currentSliceStatus.getJSONObject("payload").getJSONArray("bitmap");
        final ArrayList<Integer> missingSlivers = new ArrayList<>();

        // Sliver numbers are relative to the lowest slice in the response. With slices 4..7, slice
        // 6 starts at sliver (6 - 4) * 64 = 128.
        int sliverIndex = (sliceIndex - getCurrentCluster()) * OtaConstants.NUM_SLIVERS_PER_SLICE;

        // This payload is an array of 'int' elements. each element is counted as a bitmask
        // to indicate whether the data is received by FOCUS module.
        // Bits are read LSB first; a cleared bit marks a missing sliver.
        for (int m = 0; m < bitmap.length(); m++) {
            // Eight bitmap bytes of eight bits each cover a slice's 64 slivers. A byte of 0xFE
            // marks only the first of its eight slivers as missing.
            int currentByte = bitmap.getInt(m);
            for (int n = 0; n < 8; n++) {
                boolean isSet = ((currentByte >> n) & 1) != 0;
                if (!isSet) {
                    missingSlivers.add(sliverIndex);
                }

                sliverIndex++;
            }
        }

        return missingSlivers;
    }
}
