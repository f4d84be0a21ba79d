package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * One frame: what a beacon advertises, or what one of its slots holds. Tx powers are in dBm,
 * the interval as the beacon stores it.
 */
public abstract class MinewFrame {
    private FrameType frameType;
    private int curSlot;
    protected int radiotxPower;
    protected int advtxPower;
    protected int advInterval;

    /**
     * A slot as read over the connection: radio tx power, advertised tx power, interval, frame
     * data (type code and slot, then the frame's own bytes).
     */
    public abstract void updateConnectionValue(byte[][] values);

    /**
     * An advertisement's data for this frame, in hex.
     */
    public abstract void updateValueWithData(String hexData);

    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public int getRadiotxPower() {
        return radiotxPower;
    }

    public void setRadiotxPower(int radiotxPower) {
        this.radiotxPower = radiotxPower;
    }

    public int getAdvtxPower() {
        return advtxPower;
    }

    public void setAdvtxPower(int advtxPower) {
        this.advtxPower = advtxPower;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }
}
