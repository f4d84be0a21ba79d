/*
 * Decodes and encodes an iBeacon frame. Both update paths pass the UUID, major and minor bytes to
 * parseData. The advertisement path first skips the four-byte 004C 0215 prefix, and the connection
 * path skips the type code and slot. getConnectionData turns the stored fields back into those 20
 * bytes.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;

/**
 * An iBeacon: a 16-byte UUID, then major and minor, two bytes each, unsigned.
 */
public class IBeaconFrame extends MinewFrame {
    private String uuid = "00000000-0000-0000-0000-000000000000";
    private int major;
    private int minor;

    public IBeaconFrame() {
        setFrameType(FrameType.FrameiBeacon);
    }

    /**
     * "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX", upper case.
     */
    private void parseData(byte[] data) {
        String hex = Tools.bytesToHexString(Arrays.copyOfRange(data, 0, 16));
        uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
        major = Tools.toInt(Arrays.copyOfRange(data, 16, 18));
        minor = Tools.toInt(Arrays.copyOfRange(data, 18, 20));
    }

    /**
     * The frame's own bytes as a slot holds them: UUID, major, minor.
     */
    public byte[] getConnectionData() {
        // The UUID's 16 bytes are padded to 20 by copyOf. Major and minor then fill bytes 16–19,
        // keeping only their low 16 bits, e.g. major 300 gives 01 2C.
        byte[] data = Arrays.copyOf(Tools.hexStringToByte(uuid.replace("-", "")), 20);
        data[16] = (byte) (major >> 8);
        data[17] = (byte) major;
        data[18] = (byte) (minor >> 8);
        data[19] = (byte) minor;
        return data;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    @Override
    public void updateConnectionValue(byte[][] values) {
        setFrameType(FrameType.FrameiBeacon);
        // Single bytes stay signed, so 0xEC gives -20 dBm.
        radiotxPower = values[0][0];
        advtxPower = values[1][0];
        advInterval = Tools.toInt(values[2]);
        parseData(Arrays.copyOfRange(values[3], 2, values[3].length));
    }

    /**
     * Manufacturer data: company 004C, 02 15, UUID, major, minor, then the tx power at one metre,
     * signed.
     */
    @Override
    public void updateValueWithData(String hexData) {
        setFrameType(FrameType.FrameiBeacon);
        byte[] data = Tools.hexStringToByte(hexData);
        // Needs at least 25 bytes, which MTFrameHandler checks before calling. The byte at 24 is
        // signed, e.g. C5 gives -59.
        parseData(Arrays.copyOfRange(data, 4, 24));
        advtxPower = data[24];
    }
}
