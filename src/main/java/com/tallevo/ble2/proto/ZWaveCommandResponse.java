/*
 * Parses a ZWave command response JSON into a state bitmask, a success flag and a firmware
 * version. The query methods test the state against the ZWaveState bit flags.
 */
package com.tallevo.ble2.proto;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

/**
 * A parsed ZWave command response.
 */
public class ZWaveCommandResponse {
    private static final Logger LOG = LoggerFactory.getLogger(ZWaveCommandResponse.class);
    private int state = ZWaveState.DISABLED;
    private boolean success = false;
    private String firmwareVersion = null;

    /**
     * A null response keeps the defaults: DISABLED state, not successful and a null version. A
     * missing result counts as failure because only 0 means success, and a missing state reads as
     * 0, which is DISABLED.
     */
    public ZWaveCommandResponse(JSONObject zWaveResponse) {
        if (zWaveResponse == null) {
            return;
        }

        firmwareVersion = zWaveResponse.optString("version", "0.0.0");

        success = zWaveResponse.optInt("result", 1) == 0;

        state = zWaveResponse.optInt("state");
        if (isFlagSet(state, ZWaveState.ENABLED)) {
            LOG.debug("ZWave chip enabled!");
        } else {
            LOG.debug("ZWave chip disabled!");
        }
    }

    public boolean isIncluded() {
        // True when any of the three inclusion bits is set; for example, state 0x09 (ENABLED |
        // INCLUDED_S2) counts as both included and secure-included.
        return isFlagSet(state, ZWaveState.INCLUDED_S0 | ZWaveState.INCLUDED_S2 | ZWaveState.INCLUDED_UNSECURE);
    }

    public boolean isSecureIncluded() {
        return isFlagSet(state, ZWaveState.INCLUDED_S2);
    }

    public int getState() {
        return state;
    }

    public boolean isZWaveEnabled() {
        return isFlagSet(state, ZWaveState.ENABLED);
    }

    public boolean isOTAInProgress() {
        return isFlagSet(state, ZWaveState.OTA_IN_PROGRESS);
    }

    public boolean isSuccessful() {
        return success;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public String toString() {
        return "ZWaveCommandResponse{" +
                "state=" + state +
                ", success=" + success +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                '}';
    }

    /**
     * True when flags shares at least one bit with the mask, so a combined mask tests for any one
     * of its flags.
     */
    private static boolean isFlagSet(int flags, int stateToCheck) {
        return (flags & stateToCheck) != 0;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ZWaveState {
        int DISABLED = 0x00;
        int ENABLED = 0x01;
        int INCLUDED_UNSECURE = 0x02;
        int INCLUDED_S2 = 0x08;
        int INCLUDED_S0 = 0x04;
        int OTA_IN_PROGRESS = 0x10;
    }
}
