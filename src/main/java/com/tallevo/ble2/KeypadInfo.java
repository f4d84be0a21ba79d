/*
 * Holds the stored identity and pairing data for one keypad: its serial number, Bluetooth address,
 * its own handshake key, and the linked lock's id and handshake key. The serial number is fixed at
 * construction, and the other fields change through setters that log each change. The JSON
 * constructor and toJson read and write the same key names, with byte keys stored as hex strings,
 * so an instance can be saved and rebuilt. The firmware version is kept only in memory.
 */
package com.tallevo.ble2;

import android.bluetooth.BluetoothAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.util.Data;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the persistent information about a Keypad.
 */
public class KeypadInfo implements PeripheralInfo {

    private static final Logger LOG = LoggerFactory.getLogger(KeypadInfo.class);

    @NonNull
    private final String serialNumber;

    @Nullable
    private String bluetoothAddress;

    @Nullable
    private byte[] handshakeKey;

    /** It is possible for a keypad to exist without being connected to a lock **/
    @Nullable
    private String lockId;

    /** The lock's handshake key **/
    @Nullable
    private byte[] lockHandshakeKey;

    @Nullable
    private String firmwareVersion;

    /**
     * Uppercasing with Locale.ROOT keeps the serial the same on every device locale, so a locale
     * such as Turkish cannot change how the letter i is cased.
     */
    public KeypadInfo(@NonNull String serialNumber) {
        this.serialNumber = serialNumber.toUpperCase(Locale.ROOT);
    }

    /**
     * getString throws JSONException when serialNumber is missing, while every other key is
     * optional. firmwareVersion is never read here, so it starts as null.
     */
    public KeypadInfo(@NonNull JSONObject peripheralBlob) throws JSONException {
        serialNumber = peripheralBlob.getString("serialNumber").toUpperCase(Locale.ROOT);
        // optString gives "" for a missing key, so an empty or absent address is stored as null.
        // The address is not validated or uppercased here.
        String bluetoothAddressString = peripheralBlob.optString("bluetoothAddress");
        bluetoothAddress = bluetoothAddressString.isEmpty() ? null : bluetoothAddressString;

        // An empty or missing hex string means the keypad has no key yet, so the field stays null
        // instead of holding a zero-length array.
        String handshakeKeyHex = peripheralBlob.optString("handshakeKey");
        if (!handshakeKeyHex.isEmpty()) {
            handshakeKey = Data.hexToBytes(handshakeKeyHex);
        } else {
            handshakeKey = null;
        }

        // The lockId is stored exactly as read, without the uppercasing that setLockId applies.
        String lockIdString = peripheralBlob.optString("lockId");
        lockId = lockIdString.isEmpty() ? null : lockIdString;

        String lockHandshakeKeyHex = peripheralBlob.optString("lockHandshakeKey");
        if (!lockHandshakeKeyHex.isEmpty()) {
            lockHandshakeKey = Data.hexToBytes(lockHandshakeKeyHex);
        } else {
            lockHandshakeKey = null;
        }
    }

    @NonNull
    @Override
    public JSONObject toJson() throws JSONException {
        // On org.json, putting a null value removes that key, so a null address or lockId is left
        // out of the output. The two keys are written only when set.
        JSONObject json = new JSONObject();
        json.put("serialNumber", serialNumber);
        json.put("bluetoothAddress", bluetoothAddress);

        if (handshakeKey != null) {
            json.put("handshakeKey", Data.bytesToHex(handshakeKey));
        }

        json.put("lockId", lockId);

        if (lockHandshakeKey != null) {
            json.put("lockHandshakeKey", Data.bytesToHex(lockHandshakeKey));
        }

        return json;
    }

    @NonNull
    @Override
    public PeripheralType getPeripheralType() {
        return PeripheralType.Keypad;
    }


    @NonNull
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    @NonNull
    public String getPeripheralId() {
        // The serial number also serves as the peripheral id, so the id is always uppercase.
        return getSerialNumber();
    }

    @Override
    @Nullable
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    @Override
    public void setBluetoothAddress(@Nullable String bluetoothAddress) {
        // Both null and empty input clear the address.
        if (bluetoothAddress != null && !bluetoothAddress.isEmpty()) {
            // A malformed address only logs a warning and is still stored.
            if (!BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {
                LOG.warn("Bluetooth address '{}' appears to be incorrect. It might not work", bluetoothAddress);
            }

            String address = bluetoothAddress.toUpperCase(Locale.ROOT);

            // The uppercased form is compared, so re-setting the same address in lowercase logs no
            // change.
            if (!address.equals(this.bluetoothAddress)) {
                LOG.warn("Changing the Bluetooth address for keypad {} from oldAddress = '{}' to newAddress = '{}'", serialNumber, this.bluetoothAddress, bluetoothAddress.toUpperCase(Locale.ROOT));
            }
            this.bluetoothAddress = address;
        } else {
            LOG.warn("Setting Bluetooth address to be null for keypad {}", serialNumber);
            this.bluetoothAddress = null;
        }
    }

    public void setHandshakeKey(@NonNull byte[] handshakeKey) {
        // Keys pass through the loggable helper instead of being printed raw. The caller's array
        // is stored without a copy, so later changes to that array show up here.
        LOG.debug(    "Changing handshake key for keypad {} from {} to {}",
                serialNumber,
                AugustEncryption.Companion.getLoggableHandshakeKey(this.handshakeKey),
                AugustEncryption.Companion.getLoggableHandshakeKey(handshakeKey));
        this.handshakeKey = handshakeKey;
    }

    @Nullable
    public byte[] getHandshakeKey() {
        return handshakeKey;
    }

    protected void setLockId(@NonNull String lockId) {
        this.lockId = lockId.toUpperCase(Locale.ROOT);

        LOG.debug("Keypad {} is now associated with lockId {}", serialNumber, this.lockId);
    }

    @Nullable
    public String getLockId() {
        return lockId;
    }

    public void setLockHandshakeKey(@NonNull byte[] lockHandshakeKey) {
        LOG.debug(    "Changing lockHandshakeKey for keypad {} from {} to {}",
                serialNumber,
                AugustEncryption.Companion.getLoggableHandshakeKey(this.lockHandshakeKey),
                AugustEncryption.Companion.getLoggableHandshakeKey(lockHandshakeKey));
        this.lockHandshakeKey = lockHandshakeKey;
    }

    @Nullable
    public byte[] getLockHandshakeKey() {
        return lockHandshakeKey;
    }

    @Nullable
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * toJson does not write this value, so it must be set again after an instance is rebuilt from
     * JSON.
     */
    protected void setFirmwareVersion(@Nullable String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        LOG.info("Keypad {} is running firmware version {}", serialNumber, firmwareVersion);
    }
}
