/*
 * Enumerates door positions and converts between three forms: the capitalised strings read by
 * fromString, the byte from toMagCalByte, and a display name. Only CLOSED and OPEN count as valid
 * states.
 */
package com.tallevo.ble2.proto;

import android.text.TextUtils;

import java.util.Locale;

public enum DoorState {
    INIT,
    CLOSED,
    AJAR,
    OPEN,
    UNKNOWN;

    public byte toMagCalByte() {
        switch (this) {
            case INIT:
                return 0;
            case CLOSED:
                return 1;
            case AJAR:
                return 2;
            case OPEN:
                return 3;
            default:
                // Reached only by UNKNOWN.
                return 4;
        }
    }

    public String toHumanString() {
        String nameStr = this.name();
        // For example, AJAR becomes "Ajar". The outputs for INIT, CLOSED, AJAR and OPEN match the
        // strings fromString accepts, so those four round-trip.
        return Character.toUpperCase(nameStr.charAt(0)) + nameStr.substring(1).toLowerCase(Locale.ROOT);
    }

    public boolean isStateValid() {
        switch (this) {
            case CLOSED:
            case OPEN:
                return true;
            default:
                return false;
        }
    }

    public static DoorState fromString(String state) {
        // Both null and "" map to UNKNOWN.
        if (TextUtils.isEmpty(state)) {
            return UNKNOWN;
        }
        // Matching is exact and case-sensitive, so "open" or "OPEN" falls through to UNKNOWN.
        switch (state) {
            case "Open":
                return OPEN;
            case "Ajar":
                return AJAR;
            case "Closed":
                return CLOSED;
            case "Init":
                return INIT;
        }
        return UNKNOWN;
    }


}
