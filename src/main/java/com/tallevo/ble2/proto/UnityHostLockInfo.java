package com.tallevo.ble2.proto;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UnityHostLockInfo keeps track of some static (model) and some slow-changing values
 * (firmware version) of a lock.
 */
public class UnityHostLockInfo {

    public final int productID;
    public final int productTypeID;
    public final String modelID;
    public String hostFirmware;

    /**
     * Never null; the first constructor defaults it to "yale" when no manufacturer is given.
     */
    @Deprecated
    public String manufacturer = "";

    public UnityHostLockInfo(int productTypeID, int productID, String lockModelID, String manufacturer) {
        this.productTypeID = productTypeID;
        this.productID = productID;
        this.modelID = lockModelID;
        this.manufacturer = (manufacturer == null) ? "yale" : manufacturer;
        // The host firmware isn't passed to this constructor and defaults to unknown.
        this.hostFirmware = "unknown";
    }

    public UnityHostLockInfo(JsonObject json) {
        // productInfo packs the type in the upper 16 bits and the ID in the lower 16, so
        // 0x00030012 gives type 3 and ID 18. The cast keeps only the low 32 bits of the long.
        final int productInfo = (int) json.get("productInfo").getAsLong();
        this.productTypeID = (productInfo >> 16) & 0xFFFF;
        this.productID = productInfo & 0xFFFF;
        this.modelID = json.get("modelID").getAsString();
        this.hostFirmware = getYaleFirmwareSemver(json.get("hostFirmwareVersion").getAsLong());
    }

    public UnityHostLockInfo(JSONObject json) throws JSONException {
        // Same packing as the JsonObject constructor. Neither JSON constructor sets manufacturer,
        // so it stays empty, which isManufacturerYale counts as Yale.
        final int productInfo = (int) json.getLong("productInfo");
        this.productTypeID = (productInfo >> 16) & 0xFFFF;
        this.productID = productInfo & 0xFFFF;
        this.modelID = json.getString("modelID");
        this.hostFirmware = getYaleFirmwareSemver(json.getLong("hostFirmwareVersion"));
    }

    /**
     * @param firmwareVersion The firmware version written as digits without periods.
     * @return the converted firmware version in the format #.##.##
     */
    public static String getYaleFirmwareSemver(long firmwareVersion) {
        // 0 means no version was reported.
        if (firmwareVersion == 0f) return "undefined";
        char[] hostFirmwareBytes = Long.toString(firmwareVersion).toCharArray();
        final StringBuilder result = new StringBuilder();
        result.append(hostFirmwareBytes[0]); // Always integer semver.
        result.append('.');
        // 12 gives 1.2.0, 123 gives 1.2.3, 1234 gives 1.2.34 and 12345 gives 1.23.45. Any other
        // length yields only the first character and a period, so 7 gives "7.".
        switch (hostFirmwareBytes.length) {
            case 2:
                result.append(hostFirmwareBytes[1]);
                result.append(".0"); // Second digit is minor, patch is 0.
                break;
            case 3:
                result.append(hostFirmwareBytes[1]);
                result.append('.');
                result.append(hostFirmwareBytes[2]); // Use remaining two digits as minor and patch.
                break;
            case 4:
                result.append(hostFirmwareBytes[1]);
                result.append('.');
                result.append(hostFirmwareBytes[2]);
                result.append(hostFirmwareBytes[3]); // One digit minor, two digit patch.
                break;
            case 5:
                result.append(hostFirmwareBytes[1]);
                result.append(hostFirmwareBytes[2]);
                result.append('.');
                result.append(hostFirmwareBytes[3]);
                result.append(hostFirmwareBytes[4]); // Two digit minor, two digit patch.
                break;
        }
        return result.toString();
    }

    /**
     * @return true if the manufacturer is Yale or not set.
     */
    @Deprecated
    public boolean isManufacturerYale() {
        return TextUtils.isEmpty(this.manufacturer) || TextUtils.equals(this.manufacturer, "yale");
    }
}
