/*
 * Decodes one beacon frame type from hex text into hwid, txPower, authentication, timesTamp and
 * batteryLevel by fixed offsets. Both update paths tag the frame as FrameLineBeacon and funnel
 * into parseData: advertised data arrives as hex directly, while a connection read arrives as four
 * byte arrays, the last of which is rebuilt into the same hex layout.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;

public class LineBeaconFrame extends MinewFrame {
    //HWID 模块ID号
    private String hwid;

    private int txPower;
    private String authentication;
    private int timesTamp;
    //电池电量
    private String batteryLevel;

    /**
     * Reads fixed offsets at two hex characters per byte: hwid is bytes 3–7, txPower byte 8,
     * authentication bytes 9–12, timesTamp bytes 13–14, batteryLevel byte 15. Each field is set
     * only when the input is long enough, so a short string leaves earlier values, or 0 and null,
     * in place.
     */
    private void parseData(String hexdata) {
        byte[] data = Tools.hexStringToByte(hexdata);

        if (hexdata.length() >= 16)
            hwid = hexdata.substring(6, 16);

        if (data.length > 8)
            txPower = data[8];
        if (hexdata.length() >= 26)
            authentication = hexdata.substring(18, 26);
        if (hexdata.length() >= 30)
            timesTamp = Integer.valueOf(hexdata.substring(26, 30), 16);
        if (hexdata.length() >= 32)
            batteryLevel = hexdata.substring(30, 32);
    }

    public String getAuthentication() {
        return authentication;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public String getHwid() {
        return hwid;
    }

    public int getTimesTamp() {
        return timesTamp;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public void setTimesTamp(int timesTamp) {
        this.timesTamp = timesTamp;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    @Override
    public void updateConnectionValue(byte[][] values) {
        setFrameType(FrameType.FrameLineBeacon);
        byte[] txdata = values[0];
        byte[] advdata = values[1];
        byte[] advinterval = values[2];
        byte[] commadata = values[3];
        //TXpower

        radiotxPower = txdata[0];

        //advTxPower

        advtxPower = advdata[0];

        //advInterval
        advInterval = Tools.toInt(advinterval);
        // Drops the first two bytes of the fourth array; that array needs at least two bytes or
        // copyOfRange throws, and values needs at least four entries.
        byte[] realdata = Arrays.copyOfRange(commadata, 2, commadata.length);
        String ascdata = Tools.bytesToHexString(realdata);
        // The connection frame holds the advertisement's service data from byte 3 on.
        parseData("6FFE02" + ascdata);
    }

    @Override
    public void updateValueWithData(String hexData) {
        setFrameType(FrameType.FrameLineBeacon);

        parseData(hexData);
    }
}
