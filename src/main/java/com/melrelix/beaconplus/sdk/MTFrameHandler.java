/*
 * Keeps a peripheral's latest scan state. update walks each advertisement's structures and stores
 * the RSSI and name. It also decodes LineBeacon service data and iBeacon manufacturer data into
 * frames, which put swaps into advFrames by frame type.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * What a peripheral advertises, from its latest advertisements: one frame of each kind.
 */
public class MTFrameHandler {
    private final String mac;
    private String name;
    private int rssi;
    private int battery;
    private final ArrayList<MinewFrame> advFrames = new ArrayList<>();

    MTFrameHandler(String mac) {
        this.mac = mac;
    }

    /**
     * Reads the advertisement's structures (length, type, data): the local name, service data
     * for FE6F (a LineBeacon frame, carrying the battery level) and iBeacon manufacturer data.
     */
    void update(int rssi, byte[] scanRecord) {
        this.rssi = rssi;
        // Each structure is a length byte, then a type byte and data. A zero length, or fewer than
        // two bytes left, ends the walk. E.g. 02 01 06 moves i by 3.
        for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xFF) + 1) {
            int type = scanRecord[i + 1] & 0xFF;
            // Data runs to i + length. A length past the record's end gives zero-padded data from
            // copyOfRange.
            byte[] data = Arrays.copyOfRange(scanRecord, i + 2, i + 1 + (scanRecord[i] & 0xFF));
            if (type == 0x09) {
                name = new String(data, StandardCharsets.UTF_8);
            } else if (type == 0x16 && data.length > 2 && data[0] == 0x6F && data[1] == (byte) 0xFE) {
                LineBeaconFrame frame = new LineBeaconFrame();
                put(frame, data);
                // Battery keeps its old value when the frame gives no level. The level is parsed
                // as hex.
                if (frame.getBatteryLevel() != null)
                    battery = Integer.parseInt(frame.getBatteryLevel(), 16);
            } else if (type == 0xFF && data.length >= 25 && data[0] == 0x4C && data[1] == 0 && data[2] == 0x02 && data[3] == 0x15) {
                put(new IBeaconFrame(), data);
            }
        }
    }

    private void put(MinewFrame frame, byte[] data) {
        frame.updateValueWithData(Tools.bytesToHexString(data));
        // Drops any earlier frame of the same type, so the list holds at most one frame per type.
        advFrames.removeIf(f -> f.getFrameType() == frame.getFrameType());
        advFrames.add(frame);
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * Returns the list itself, not a copy, so callers see later updates.
     */
    public ArrayList<MinewFrame> getAdvFrames() {
        return advFrames;
    }
}
