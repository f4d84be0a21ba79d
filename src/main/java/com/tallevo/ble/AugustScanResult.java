/*
 * Wraps one discovered Bluetooth peripheral, built from either the platform or the Nordic compat
 * ScanResult, and keeps its device, signal strength, raw advertisement bytes and manufacturer
 * data. Both constructors copy the same fields and then walk the raw record as length/type/data
 * items. getLockId searches three manufacturer IDs in a fixed order and takes 16 bytes from a
 * position that depends on which ID matched. Equality and hashing use only the device, while
 * ordering puts stronger signals first, so a sorted set keeps one entry per device with the
 * strongest signal at the front.
 */
package com.tallevo.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.util.Data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A data class that represents a single Bluetooth peripheral that was discovered during a scan.
 */
public class AugustScanResult implements Comparable<AugustScanResult> {
    private static final Logger LOG = LoggerFactory.getLogger(AugustScanResult.class);
    /**
     * getLockId tries these IDs in this order: KC technologies, then Apple, then August, with only
     * the last one treating the data as an accessory.
     */
    private static final int MANUFACTURER_ID_KCTECHNOLOGIES = 0x016;
    private static final int MANUFACTURER_ID_APPLE = 0x4c;
    private static final int MANUFACTURER_ID_AUGUST = 0x1D1;

    /**
     * Matches the whole name, for example "August K12GABCDEFG", where group 1 is "K12GABCDEFG": K,
     * digits, G, then exactly seven letters or digits.
     */
    private static final Pattern KEYPAD_DEVICE_NAME_REGEX_PATTERN = Pattern.compile("^August (K\\d+G[a-zA-Z0-9]{7})$");

    public final BluetoothDevice device;
    public final int rssi;
    /**
     * Keyed by manufacturer company ID, with the payload bytes that follow the ID.
     */
    private final SparseArray<byte[]> manufacturerSpecificData;
    public final byte[] scanRecord;

    public AugustScanResult(ScanResult scanResult) {
        device = scanResult.getDevice();
        rssi = scanResult.getRssi();
        manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
        scanRecord = scanResult.getScanRecord().getBytes();
        parseEirData();
    }

    /**
     * Same as the platform constructor, but reads from the Nordic compat library's ScanResult
     * type.
     */
    public AugustScanResult(no.nordicsemi.android.support.v18.scanner.ScanResult scanResult) {
        device = scanResult.getDevice();
        rssi = scanResult.getRssi();
        manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
        scanRecord = scanResult.getScanRecord().getBytes();
        parseEirData();
    }

    /**
     * Walks the scan record as a sequence of length/type/data EIR items, stopping at a zero length.
     */
    private void parseEirData() {
        try {
            // Each item is one length byte, one type byte and then len-1 data bytes, so idx jumps
            // by len+1 per item.
            for (int idx = 0; idx < scanRecord.length; ) {
                // The mask turns the signed byte into 0..255, so lengths above 127 don't go
                // negative.
                int len = scanRecord[idx++] & 0xff;
                // A zero length marks padding at the end of the record, so nothing after it is
                // read.
                if (len == 0) {
                    break;
                }
                AugustScanResult.EirItem eirItem = new AugustScanResult.EirItem();
                eirItem.type = scanRecord[idx++] & 0xff;
                // len includes the type byte, so the data is len-1 bytes; for bytes 02 01 06, the
                // type is 0x01, the data is one byte, and idx ends at 3.
                eirItem.dataBytes = Data.extractBytes(scanRecord, idx, len - 1);
                idx += len - 1;
            }
        } catch (Exception ex) {
            // Any exception is logged and swallowed, so the constructor never fails because of a
            // malformed record.
            LOG.error("Unable to parseEirData out of Bluetooth scanRecord.  On Android 4.4, this means that you won't " +
                            "be able to identify a lock", ex
            );
        }
    }

    /**
     * @return The 16 byte lockId as hex.
     * Can return null if the lock's Bluetooth peripheral doesn't contain the lockId in the scan record.<br/>
     */
    public String getLockId() {
        // this is where august hides the lockId in the Bluetooth peripheral
        byte[] data = getManufacturerSpecificData(MANUFACTURER_ID_KCTECHNOLOGIES);
        boolean isAccessory = false;
        if (null == data) {
            data = getManufacturerSpecificData(MANUFACTURER_ID_APPLE);
            if (null == data) {
                data = getManufacturerSpecificData(MANUFACTURER_ID_AUGUST);
                // Only a match on the August ID reads the lockId from the end of the data, not
                // from offset 2.
                isAccessory = true;
                if (null == data) {
                    LOG.debug("Could not find manufacturer data in scan record {}. This usually means that the peripheral is use", Data.bytesToHex(
                            scanRecord));
                    return null;
                }
            }
        }

        // A 2-byte prefix plus the 16-byte lockId; shorter payloads are rejected whichever ID
        // matched.
        int minLength = 2 + 16;
        if (data.length < minLength) {
            LOG.error("Manufacturer data is too short.  Only {} bytes, expected at least {}", data.length, minLength);
            return null;
        }

        byte[] dataToUse = data;
        if (isAccessory) {
            // For accessories the last 16 bytes are used, so a 24-byte payload yields bytes 8..23.
            dataToUse = Data.extractBytes(dataToUse, data.length - 16, 16);
        } else {
            // Otherwise the 16 bytes right after the 2-byte prefix are used, which is bytes 2..17.
            dataToUse = Data.extractBytes(dataToUse, 2, 16);
        }
        String result = Data.bytesToHex(dataToUse);
        LOG.debug("ScanRecord={}\n ManufacturerData={}\n LockId={}", Data.bytesToHex(this.scanRecord), Data.bytesToHex(data), result);
        return result;
    }

    public String getKeypadSerialNumber() {
        String deviceName = null;
        try {
            deviceName = device.getName();
            // A null name makes matcher() throw, and the catch below turns that into a null
            // result.
            Matcher matcher = KEYPAD_DEVICE_NAME_REGEX_PATTERN.matcher(deviceName);
            if (matcher.find()) {
                return matcher.group(1);
            }
            LOG.warn("Could not extract keypad serial number from device name '{}'. Maybe this is not a production Mercury keypad?", deviceName);
            return null;
        } catch (Exception ex) {
            LOG.error("Failed to extract keypad serial number from deviceName `{}`", deviceName, ex);
            return null;
        }
    }

    private byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerSpecificData.get(manufacturerId);
    }

    public boolean isConnectable() {
        // Connectable only if the record is longer than 32 bytes and something past byte 32 is non-zero.
        if (scanRecord.length <= 32) {
            return false;
        }
        boolean allEmpty = true;
        // 0x20 is offset 32, so a 62-byte record counts as connectable only if bytes 32..61 are
        // not all zero.
        for (int idx = 0x20; idx < scanRecord.length; ++idx) {
            allEmpty &= scanRecord[idx] == 0;
        }
        return !allEmpty;
    }

    @Override
    public String toString() {
        if (device != null) {
            String deviceName = null;
            try {
                deviceName = device.getName();
            } catch (NullPointerException ex) {
                LOG.debug("BluetoothDevice.getName() threw a NullPointerException. We think this is just a bug in the " +
                        "Android SDK, so we're ignoring it");
            }
            // Calls getLockId, so every toString also writes getLockId's debug or error logs.
            return String.format("AugustScanResult name='%s' lockId=%s address=%s rssi=%d", deviceName, getLockId(),
                    device.getAddress(), rssi);
        } else {
            return "AugustScanResult with device=null";
        }
    }

    @Override
    public int hashCode() {
        // Matches equals, which also compares only the device, so equal results always share a
        // hash.
        return device.hashCode();
    }

    /**
     * If the BluetoothDevice is the same device, it is equal.  Otherwise, it's not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AugustScanResult) {
            AugustScanResult otherScanResult = (AugustScanResult) o;
            return this.device.equals(otherScanResult.device);
        }
        return false;
    }

    @Override
    public int compareTo(AugustScanResult o) {
        // Results for the same device compare as 0 whatever their RSSI, which is consistent with
        // equals.
        if (this.equals(o)) {
            return 0;
        }
        // A higher RSSI sorts earlier, so -50 comes before -70.
        if (this.rssi > o.rssi) {
            return -1;
        }
        if (this.rssi < o.rssi) {
            return 1;
        }
        // When two devices have the same RSSI, they are ordered by address string so they never
        // compare as 0.
        return this.device.getAddress().compareTo(o.device.getAddress());
    }

    /**
     * Not currently used.
     */
    private static class EirItem {
        public int type;
        public byte[] dataBytes;
    }
}
