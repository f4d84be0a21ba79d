/*
 * Enumerates lock bolt states, parsed from a string or from a JSON message, and maps each state to
 * a byte for toMagCalByte. fromString separates null input, which gives UNKNOWN, from a non-null
 * string it does not know, which gives Unrecognized and logs an error. fromJson also returns
 * Unrecognized when the payload object is missing.
 */
package com.tallevo.ble2.proto;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import org.json.JSONObject;

public enum LockState {
    Unrecognized,
    Init,
    Calibrating,
    Unlocking,
    Unlocked,
    Locking,
    Locked,
    Unlatching,
    Unlatched,
    UnknownStaticPosition,
    UNKNOWN;

    private static final Logger LOG = LoggerFactory.getLogger(LockState.class);

    /**
     * Each moving state shares a byte with its settled state; for example, Locking and Locked both
     * give 5. Init, Calibrating, UnknownStaticPosition, Unrecognized and UNKNOWN all give 0.
     */
    public byte toMagCalByte() {
        switch (this) {
            case Unlocking:
            case Unlocked:
                return 3;
            case Locking:
            case Locked:
                return 5;
            case Unlatching:
            case Unlatched:
                return 10;
            default:
                return 0;
        }
    }

    public static LockState fromString(String lockState) {
        if (lockState == null) {
            return UNKNOWN;
        }
        // The names "UNKNOWN" and "Unrecognized" have no case here, so passing either string ends
        // as Unrecognized with a logged error.
        switch (lockState) {
            case "Init":
                return Init;
            case "Calibrating":
                return Calibrating;
            case "Unlocking":
                return Unlocking;
            case "Unlocked":
                return Unlocked;
            case "Locking":
                return Locking;
            case "Locked":
                return Locked;
            case "Unlatching":
                return Unlatching;
            case "Unlatched":
                return Unlatched;
            case "UnknownStaticPosition":
                return UnknownStaticPosition;
        }
        LOG.error("Lock state {} is not recognized by enum LockState.fromString", lockState);
        return Unrecognized;
    }

    public static LockState fromJson(JSONObject lockStateJson) {
        // optJSONObject gives null when "payload" is absent or is not an object. A payload without
        // "value" makes optString return "", which reaches fromString as a non-null unknown string
        // and yields Unrecognized.
        JSONObject payload = lockStateJson.optJSONObject("payload");
        if (payload != null) {
            return fromString(payload.optString("value"));
        }
        return Unrecognized;
    }


}
