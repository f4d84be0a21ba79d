package com.melrelix.beaconplus.sdk.enums;

/**
 * The kind of frame a slot holds. The code is the first byte of the slot's frame data.
 */
public enum FrameType {
    FrameiBeacon(0x01),
    FrameLineBeacon(0x02);

    public final int code;

    FrameType(int code) {
        this.code = code;
    }

    /**
     * Null for an empty slot or a kind this SDK does not read.
     */
    public static FrameType fromCode(int code) {
        for (FrameType type : values())
            if (type.code == code)
                return type;
        return null;
    }
}
