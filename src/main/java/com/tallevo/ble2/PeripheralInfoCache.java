/*
 * Keeps peripheral info in memory, keyed by the id upper-cased with Locale.ROOT so lookups ignore
 * case. It is a process-wide singleton: createInstance must run once before getInstance is used.
 * The typed getters return an entry only when both its declared type and its runtime class match.
 */
package com.tallevo.ble2;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PeripheralInfoCache {
    private static final Logger LOG = LoggerFactory.getLogger(PeripheralInfoCache.class);

    private static final String SHARED_PREFS_FILE_NAME = "PeripheralInfoCache";

    private final Map<String, PeripheralInfo> map = new HashMap<>();

    /**
     * Set once by createInstance; later calls to createInstance reuse it.
     */
    static PeripheralInfoCache instance;

    /**
     * A repeat call logs a warning and returns the existing instance instead of replacing it.
     */
    public static PeripheralInfoCache createInstance() {
        synchronized (PeripheralInfoCache.class) {
            if (PeripheralInfoCache.instance == null) {
                PeripheralInfoCache.instance = new PeripheralInfoCache();
            } else {
                LOG.warn("Duplicate call to PeripheralInfoCache.createInstance().  You only need to call this function once.  Afterwards, use getInstance()");
            }
            return PeripheralInfoCache.instance;
        }
    }

    /**
     * Throws IllegalStateException if createInstance has not run yet.
     */
    public static PeripheralInfoCache getInstance() {
        PeripheralInfoCache peripheralInfoCache = PeripheralInfoCache.instance;

        if (peripheralInfoCache == null) {
            throw new IllegalStateException("Can't getInstance for PeripheralInfoCache because singleton has not yet been created." +
                    "You need to call createInstance first");
        }

        return peripheralInfoCache;
    }

    /**
     * peripheralId must be non-null, since it is upper-cased. For example, "ab12" and "AB12"
     * return the same entry.
     */
    public PeripheralInfo getPeripheralInfo(String peripheralId) {
        return map.get(peripheralId.toUpperCase(Locale.ROOT));
    }

    public LockInfo getLockInfo(String peripheralId) {
        PeripheralInfo peripheralInfo = getPeripheralInfo(peripheralId);
        // Both checks are needed: an entry that reports Lock but is not a LockInfo gives null
        // instead of a ClassCastException.
        if (peripheralInfo != null && peripheralInfo.getPeripheralType() == PeripheralInfo.PeripheralType.Lock && peripheralInfo instanceof LockInfo) {
            return (LockInfo) peripheralInfo;
        }
        return null;
    }

    public KeypadInfo getKeypadInfo(String peripheralId) {
        PeripheralInfo peripheralInfo = getPeripheralInfo(peripheralId);
        if (peripheralInfo != null && peripheralInfo.getPeripheralType() == PeripheralInfo.PeripheralType.Keypad && peripheralInfo instanceof KeypadInfo) {
            return (KeypadInfo) peripheralInfo;
        }
        return null;
    }

    /**
     * Replaces any existing entry whose id differs only in case.
     */
    public void putPeripheralInfo(PeripheralInfo peripheralInfo) {
        if (peripheralInfo == null) {
            throw new IllegalArgumentException("PeripheralInfo cannot be null inside putPeripheralInfo");
        }
        if (peripheralInfo.getPeripheralId() == null) {
            throw new IllegalArgumentException("peripheralInfo.peripheralId cannot be null inside putPeripheralInfo");
        }

        LOG.debug("Updating PeripheralInfoCache for peripheral {}", peripheralInfo.getPeripheralId());
        map.put(peripheralInfo.getPeripheralId().toUpperCase(Locale.ROOT), peripheralInfo);
    }

    /**
     * Removing an id that is not present does nothing.
     */
    public void removePeripheralId(String peripheralId) {
        if (peripheralId == null) {
            throw new IllegalArgumentException("peripheralId cannot be null inside removePeripheralId");
        }

        LOG.debug("Removing peripheralId {} from PeripheralInfoCache", peripheralId);
        map.remove(peripheralId.toUpperCase(Locale.ROOT));
    }

    public void clear() {
        LOG.info("Clearing all saved data from the PeripheralInfoCache");
        map.clear();
    }
}
