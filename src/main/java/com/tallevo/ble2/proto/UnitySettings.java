/*
 * Holds a lock's settings (volume, language, shutdown timing, wrong-code limit, operating mode,
 * indicator light and one-touch lock) and records in activeIndices which of them have been set.
 * Values arrive either as a map of short lock values through the map constructor or from another
 * instance through mergeFrom. Both paths go through the setters, which store the value and mark
 * its index active. toMap turns the requested, active parameters back into short lock values, so
 * parameters that were never loaded or set are left out. The nested enums translate each setting
 * to and from its short lock value.
 */
package com.tallevo.ble2.proto;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class UnitySettings {

    /**
     * Sentinel meaning no value yet for the int settings; the int checkValue treats it as absent,
     * so it never replaces a stored value.
     */
    private static final int UNINITIALIZED = -129;
    static final Logger LOG = LoggerFactory.getLogger(UnitySettings.class);

    /**
     * Gains an index each time a setter runs; toMap and containsIndex consult this set rather than
     * the fields, because the fields start with defaults that look like real settings.
     */
    private final Set<UnityParameterIndex> activeIndices = EnumSet.noneOf(UnityParameterIndex.class);
    private UnityVolume volume = UnityVolume.SILENT;
    private UnityLanguage language = UnityLanguage.ENGLISH;
    private int shutdownTiming = UNINITIALIZED;
    private int wrongCodeLimit = UNINITIALIZED;
    private UnityOperatingMode operatingMode = UnityOperatingMode.NORMAL;
    /**
     * Null until set; the is...Enabled getters report false while these are null.
     */
    private Boolean indicatorLight = null;
    private Boolean oneTouchLock = null;

    public UnitySettings() {
    }

    /**
     * Each entry goes through its matching setter, so every handled key present in the map becomes
     * active, and keys with no case are ignored. Enum values out of range fall back to that enum's
     * default: volume 7, for example, becomes SILENT.
     */
    public UnitySettings(Map<UnityParameterIndex, Short> paramMap) {
        for (Map.Entry<UnityParameterIndex, Short> entry : paramMap.entrySet()) {
            final short value = entry.getValue();
            switch (entry.getKey()) {
                case VOLUME:
                    setVolume(UnityVolume.from(value));
                    break;
                case LANGUAGE:
                    setLanguage(UnityLanguage.from(value));
                    break;
                case SHUTDOWN_TIMER:
                    setShutdownTiming(value);
                    break;
                case WRONG_CODE:
                    setWrongCodeLimit(value);
                    break;
                case OPERATING_MODE:
                    setOperatingMode(UnityOperatingMode.from(value));
                    break;
                case INDICATOR_LIGHT:
                    setIndicatorLight(fromLockCommValue(value));
                    break;
                case ONE_TOUCH_LOCK:
                    setOneTouchLock(fromLockCommValue(value));
                    break;
            }
        }
    }

    /**
     * Copies only the parameters active in other and leaves the rest of this instance as it is;
     * the setters also mark those parameters active here.
     */
    public void mergeFrom(UnitySettings other) {
        for (UnityParameterIndex index : other.activeIndices ) {
            switch (index) {
                case VOLUME:
                    setVolume(other.getVolume());
                    break;
                case LANGUAGE:
                    setLanguage(other.getLanguage());
                    break;
                case SHUTDOWN_TIMER:
                    setShutdownTiming(other.getShutdownTiming());
                    break;
                case WRONG_CODE:
                    setWrongCodeLimit(other.getWrongCodeLimit());
                    break;
                case OPERATING_MODE:
                    setOperatingMode(other.getOperatingMode());
                    break;
                case INDICATOR_LIGHT:
                    setIndicatorLight(other.isIndicatorLightEnabled());
                    break;
                case ONE_TOUCH_LOCK:
                    setOneTouchLock(other.isOneTouchLockEnabled());
                    break;
            }
        }
    }

    /**
     * Returns the live set rather than a copy, so changes the caller makes alter which parameters
     * toMap will write.
     */
    public Set<UnityParameterIndex> getLoadedIndices() {
        return activeIndices;
    }

    public boolean containsIndex(UnityParameterIndex index) {
        return this.activeIndices != null && this.activeIndices.contains(index);
    }

    /**
     * True only if every given index is active; an empty set gives true.
     */
    public boolean containsIndex(Set<UnityParameterIndex> indices) {
        return this.activeIndices != null && this.activeIndices.containsAll(indices);
    }

    public UnityVolume getVolume() {
        return volume;
    }

    public void setVolume(UnityVolume volume) {
        // checkValue keeps the current volume when null is passed, yet VOLUME is still marked
        // active.
        this.volume = checkValue(this.volume, volume);
        activeIndices.add(UnityParameterIndex.VOLUME);
    }

    public UnityLanguage getLanguage() {
        return language;
    }

    public void setLanguage(UnityLanguage language) {
        this.language = checkValue(this.language, language);
        activeIndices.add(UnityParameterIndex.LANGUAGE);
    }

    public UnityOperatingMode getOperatingMode() {
        return operatingMode;
    }

    public void setOperatingMode(UnityOperatingMode operatingMode) {
        this.operatingMode = checkValue(this.operatingMode, operatingMode);
        activeIndices.add(UnityParameterIndex.OPERATING_MODE);
    }

    public boolean isIndicatorLightEnabled() {
        return this.indicatorLight != null && indicatorLight;
    }

    public void setIndicatorLight(boolean indicatorLight) {
        this.indicatorLight = indicatorLight;
        activeIndices.add(UnityParameterIndex.INDICATOR_LIGHT);
    }

    public boolean isOneTouchLockEnabled() {
        return this.oneTouchLock != null && oneTouchLock;
    }

    public void setOneTouchLock(boolean oneTouchLock) {
        this.oneTouchLock = oneTouchLock;
        activeIndices.add(UnityParameterIndex.ONE_TOUCH_LOCK);
    }

    public int getWrongCodeLimit() {
        return wrongCodeLimit;
    }

    public void setWrongCodeLimit(int wrongCodeLimit) {
        // Passing UNINITIALIZED keeps the current limit: with 5 stored, setWrongCodeLimit(-129)
        // leaves 5 but still marks WRONG_CODE active.
        this.wrongCodeLimit = checkValue(this.wrongCodeLimit, wrongCodeLimit);
        activeIndices.add(UnityParameterIndex.WRONG_CODE);
    }

    public int getShutdownTiming() {
        return shutdownTiming;
    }

    public void setShutdownTiming(int shutdownTiming) {
        this.shutdownTiming = checkValue(this.shutdownTiming, shutdownTiming);
        activeIndices.add(UnityParameterIndex.SHUTDOWN_TIMER);
    }

    /**
     * Map UnitySettings object back to its constituent byte parameters.
     * @param writeRequests the parameters for which we intend to make writes
     * @return a map of byte parameters to lock's expectation of how they should be mapped
     */
    @SuppressWarnings("Duplicates")
    public Map<UnityParameterIndex, Short> toMap(Set<UnityParameterIndex> writeRequests){
        // EnumMap orders the result by the enum's declaration order, whatever the iteration order
        // of writeRequests.
        Map<UnityParameterIndex, Short> map = new EnumMap<>(UnityParameterIndex.class);
        for (UnityParameterIndex key : writeRequests) {
            // Requested parameters that were never set are logged and skipped, so the result can
            // hold fewer entries than writeRequests.
            if (!activeIndices.contains(key)) {
                LOG.warn("Error toMap()- requested key {} but it hasn't been loaded!", key);
                continue;
            }
            short value;
            switch (key) {
                case VOLUME:
                    value = volume.getLockCommValue();
                    break;
                case LANGUAGE:
                    value = language.getLockCommValue();
                    break;
                case SHUTDOWN_TIMER:
                    // The int is narrowed to short, so values outside the short range lose their
                    // high bits.
                    value = (short) shutdownTiming;
                    break;
                case WRONG_CODE:
                    value = (short) wrongCodeLimit;
                    break;
                case OPERATING_MODE:
                    value = operatingMode.getLockCommValue();
                    break;
                case INDICATOR_LIGHT:
                    // Booleans go out as 255 for true and 0 for false, matching fromLockCommValue.
                    value = toLockCommValue(indicatorLight);
                    break;
                case ONE_TOUCH_LOCK:
                    value = toLockCommValue(oneTouchLock);
                    break;
                // Any index without a case here is dropped without a warning.
                default:
                    continue;
            }
            map.put(key, value);
        }
        return map;
    }

    @Override
    public String toString() {
        return "UnitySettings{" +
                "activeIndices=" + activeIndices +
                ", volume=" + volume +
                ", language=" + language +
                ", shutdownTiming=" + shutdownTiming +
                ", wrongCodeLimit=" + wrongCodeLimit +
                ", operatingMode=" + operatingMode +
                ", indicatorLight=" + indicatorLight +
                ", oneTouchLock=" + oneTouchLock +
                '}';
    }

    /**
     * Prefers the new value, but a null on either side yields the other: old SILENT with new null
     * returns SILENT, and old null with new LOW returns LOW.
     */
    private static <T extends Enum<T>> T checkValue(Enum<T> oldError, Enum<T> newError) {
        if (oldError == null || newError == null) {
            return (oldError != null) ? (T)oldError : (T)newError;
        }

        return (T)newError;
    }

    /**
     * Same rule for ints, with UNINITIALIZED as the absent marker: old 30 with new -129 gives 30,
     * old -129 with new 10 gives 10, and old 30 with new 10 gives 10.
     */
    private static int checkValue(int oldError, int newError) {
        if (oldError == UNINITIALIZED || newError == UNINITIALIZED) {
            return (oldError != UNINITIALIZED) ? oldError : newError;
        }

        return newError;
    }

    private static short toLockCommValue(boolean value){
        return (short) (value ? 255 : 0);
    }

    /**
     * Only 255 reads as true; any other value, such as 1, reads as false.
     */
    private static boolean fromLockCommValue(short value){
        return value == 255;
    }

    public interface UnitySettingValue {
        short getLockCommValue();
    }

    /**
     * Each constant's byte is the value exchanged with the lock, and from maps it back, so HIGH
     * round-trips through 1.
     */
    public enum UnityVolume implements UnitySettingValue {
        HIGH((byte) 1),
        LOW((byte) 2),
        SILENT((byte) 3);

        private final byte lockCommValue;

        UnityVolume(byte lockCommValue) {
            this.lockCommValue = lockCommValue;
        }

        @Override
        public short getLockCommValue() {
            return (short) lockCommValue;
        }

        @Override
        public String toString() {
            return "{name=" + name() +
                    ", lockCommValue=" + lockCommValue +
                    '}';
        }

        /**
         * Case 3 shares the default, so any unknown value, such as 0, maps to SILENT.
         */
        public static UnityVolume from(short value) {
            switch (value) {
                case 1:
                    return HIGH;
                case 2:
                    return LOW;
                case 3:
                default:
                    return SILENT;
            }
        }
    }

    public enum UnityLanguage implements UnitySettingValue {
        ENGLISH((byte) 1),
        SPANISH((byte) 2),
        FRENCH((byte) 3);

        private final byte lockCommValue;

        UnityLanguage(byte lockCommValue) {
            this.lockCommValue = lockCommValue;
        }

        @Override
        public short getLockCommValue() {
            return (short) lockCommValue;
        }

        /**
         * Unknown values, including 0, map to ENGLISH.
         */
        public static UnityLanguage from(short value) {
            switch (value) {
                case 2:
                    return SPANISH;
                case 3:
                    return FRENCH;
                case 1:
                default:
                    return ENGLISH;
            }
        }
    }

    public enum UnityOperatingMode implements UnitySettingValue {
        NORMAL((byte) 0),
        VACATION((byte) 1),
        PRIVACY((byte) 2);

        private final byte lockCommValue;

        UnityOperatingMode(byte lockCommValue) {
            this.lockCommValue = lockCommValue;
        }

        @Override
        public final short getLockCommValue() {
            return (short) lockCommValue;
        }

        /**
         * Here 0 is a real value (NORMAL), and NORMAL is also the fallback for anything other than
         * 1 or 2.
         */
        public static UnityOperatingMode from(short value) {
            switch (value) {
                case 1:
                    return VACATION;
                case 2:
                    return PRIVACY;
                default: // fall-through
                case 0:
                    return NORMAL;
            }
        }

        @Override
        public String toString() {
            switch (this) {
                case NORMAL:
                    return "NORMAL";
                case VACATION:
                    return "VACATION";
                case PRIVACY:
                    return "PRIVACY";
                default:
                    return "Unknown";
            }
        }
    }
}
