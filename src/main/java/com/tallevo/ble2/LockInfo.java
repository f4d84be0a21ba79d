/*
 * Holds what the app knows about one lock: its id, Bluetooth address, handshake key and slot,
 * serial number and firmware versions. These are saved with toJson and read back through the JSON
 * constructor. refresh starts a RefreshTask in the background, but never a second one while one is
 * running. The task asks the lock for version data according to its LockType, builds the full
 * version string, stamps lastUpdated and stores this object in PeripheralInfoCache.
 * onRefreshTaskFinished then posts each registered Listener to the main thread and clears the
 * task. refreshAndWait wraps this with a latch-based listener so a caller can block until the
 * refresh ends.
 */
package com.tallevo.ble2;

import android.bluetooth.BluetoothAdapter;

import com.bradalia.ble2.exceptions.BluetoothException;
import com.tallevo.BuildConfig;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.ble2.proto.UnityHostLockInfo;
import com.tallevo.util.Data;
import com.tallevo.util.ThreadUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class LockInfo implements PeripheralInfo {
    /**
     * The integer codes come from getIntType: the ordinal for Unknown through Callisto (0 to 4),
     * and an override of 1001 for UnityGen1.
     */
    public enum LockType {
        Unknown,
        Helios,
        Jupiter,
        Europa {
            @Override
            public boolean supportsDoorState() {
                return true;
            }
        },
        Callisto {
            @Override
            public boolean supportsDoorState() {
                return true;
            }
        },
        UnityGen1 {
            @Override
            public boolean isModule() {
                return true;
            }

            @Override
            public boolean supportsDoorState() {
                return true;
            }

            @Override
            public int getIntType() {
                return 1001;
            }
        };

        /**
         * Depends on declaration order, so reordering the constants changes the codes and breaks
         * the round trip through valueOf(int).
         */
        public int getIntType() {
            return ordinal();
        }

        /**
         * Only codes 1 to 4 and 1001 are mapped. Anything else, Unknown's own 0 included, throws
         * in debug builds and yields Unknown in release builds.
         */
        public static LockType valueOf(int type) {
            switch (type) {
                case 1:
                    return Helios;
                case 2:
                    return Jupiter;
                case 3:
                    return Europa;
                case 4:
                    return Callisto;
                case 1001:
                    return UnityGen1;
                default:
                    if (BuildConfig.DEBUG) {
                        throw new IllegalArgumentException("Lock Type must be handled! But " + type + " is not.");
                    } else {
                        return Unknown;
                    }
            }
        }


        /**
         * Compares declaration positions. Example: Europa.isAtLeast(Jupiter) is true because 3 >=
         * 2. UnityGen1 is declared last, so it is at least every type.
         */
        public boolean isAtLeast(LockType other) {
            return this.ordinal() >= other.ordinal();
        }

        @Deprecated
        public boolean isModule() {
            return false;
        }

        @Deprecated
        public boolean supportsDoorState() {
            return false;
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(LockInfo.class);

    private static final String JUPITER_BLUETOOTH_ADDRESS_PREFIX =
            "78:9C:85";

    /**
     * This is used when the lock does not support getting the firmware version
     */
    static final String VERSION_UNKNOWN = "undefined";

    /**
     * RefreshTask uses this class to notify the outer class of when refreshing is finished
     */
    private final Set<Listener> listeners = new HashSet<>();

    /**
     * We need to keep track of refresh tasks, so that we don't try run more than one in parallel
     */
    private Runnable refreshTask;

    /**
     * Stored upper-cased by both constructors and never reassigned.
     */
    private final String lockId;
    /**
     * The Bluetooth address that the lock is using
     */
    private String bluetoothAddress;


    private String serialNumber;

    private String chip1FirmwareVersion;
    private String chip2FirmwareVersion;

    /**
     * The handshake key exchanged in the last connection
     */
    private byte[] handshakeKey;
    /**
     * Only meaningful while handshakeKey is non-null. The JSON constructor sets it to 0 when no
     * key is stored.
     */
    private int handshakeKeyIndex;

    /**
     * A combination of the git hash plus the chip1 and chip2 firmware versions
     */
    private String fullFirmwareVersionString = "unknown";

    /**
     * LockInfo cannot be trusted unless it has been refreshed over a Bluetooth connection before.
     * When lastUpdated == null, this LockInfo should not be trusted.
     */
    private Date lastUpdated;

    public LockInfo(String lockId) {
        if (lockId == null) {
            throw new IllegalArgumentException("LockId cannot be null inside LockInfo constructor");
        }
        this.lockId = lockId.toUpperCase(Locale.getDefault());
    }

    /**
     * Throws JSONException if lockId is missing, or if a handshake key is present without
     * handshakeKeyIndex.
     */
    public LockInfo(JSONObject json) throws JSONException {
        lockId = json.getString("lockId").toUpperCase(Locale.getDefault());
        // optString gives "" for a missing key, so an empty or absent address is stored as null.
        // The value is not upper-cased on this path.
        String bluetoothAddressString = json.optString("bluetoothAddress");
        bluetoothAddress = bluetoothAddressString.isEmpty() ? null : bluetoothAddressString;

        String handshakeKeyHex = json.optString("handshakeKey");
        if (!handshakeKeyHex.isEmpty()) {
            handshakeKey = Data.hexToBytes(handshakeKeyHex);
            handshakeKeyIndex = json.getInt("handshakeKeyIndex");
        } else {
            handshakeKey = null;
            handshakeKeyIndex = 0;
        }

        // optLong returns 0 for a missing key, so 0 means the lock was never refreshed:
        // lastUpdated stays null and isComplete returns false.
        long lastUpdatedMillis = json.optLong("lastUpdatedMillis");
        if (lastUpdatedMillis != 0) {
            lastUpdated = new Date(lastUpdatedMillis);
        } else {
            lastUpdated = null;
        }

        // optString turns missing fields into "" rather than null. fullFirmwareVersionString is
        // not persisted and returns to "unknown" after loading.
        serialNumber = json.optString("serialNumber");

        chip1FirmwareVersion = json.optString("chip1FirmwareVersion");
        chip2FirmwareVersion = json.optString("chip2FirmwareVersion");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("lockId", lockId);
        // org.json put with a null value drops the key, so a null address is omitted here and read
        // back as null by the constructor.
        json.put("bluetoothAddress", bluetoothAddress);

        // Key and index are written together, matching the constructor, which requires the index
        // whenever a key is present.
        if (handshakeKey != null) {
            json.put("handshakeKey", Data.bytesToHex(handshakeKey));
            json.put("handshakeKeyIndex", handshakeKeyIndex);
        }

        if (lastUpdated != null) {
            json.put("lastUpdatedMillis", lastUpdated.getTime());
        }

        json.put("serialNumber", serialNumber);

        json.put("chip1FirmwareVersion", chip1FirmwareVersion);
        json.put("chip2FirmwareVersion", chip2FirmwareVersion);

        return json;
    }

    public boolean isComplete() {
        return lastUpdated != null;
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }


    /**
     * Synchronized together with onRefreshTaskFinished, so checking and setting refreshTask cannot
     * interleave. A call made while a task runs is ignored, including its agent and type, and
     * listeners receive the running task's result.
     */
    public synchronized void refresh(AugustBluetoothAgent bluetoothAgent, LockType type) {
        if (refreshTask == null) {
            LOG.info("Starting background task to get LockInfo from the lock over Bluetooth");
            refreshTask = new RefreshTask(bluetoothAgent, type);
            ThreadUtil.runNowInBackground(refreshTask);
        } else {
            LOG.info("refresh called when we're already running a refreshTask. This call will be ignored");
        }
    }

    public void refreshAndWait(AugustBluetoothAgent bluetoothAgent, LockType type) throws BluetoothException, InterruptedException {
        // Records the exception passed to the callback and opens the latch, so the waiting thread
        // can act on the result after it wakes.
        class BlockingListener implements Listener {
            final CountDownLatch doneGettingLockInfo = new CountDownLatch(1);
            Exception exception;

            @Override
            public void onLockInfoUpdated(LockInfo lockInfo, Exception exception) {
                this.exception = exception;
                doneGettingLockInfo.countDown();
            }
        }

        BlockingListener listener = new BlockingListener();
        addListener(listener);
        try {
            refresh(bluetoothAgent, type);
            // Waits with no timeout until onRefreshTaskFinished delivers the callback.
            listener.doneGettingLockInfo.await();
        } finally {
            // The listener is removed even when the wait is interrupted.
            removeListener(listener);
        }

        // Only BluetoothException and InterruptedException are rethrown. Any other failure, such
        // as a JSONException from the Unity query, is logged and the method returns normally.
        if (listener.exception != null) {
            if (listener.exception instanceof BluetoothException) {
                throw (BluetoothException) listener.exception;
            } else if (listener.exception instanceof InterruptedException) {
                throw (InterruptedException) listener.exception;
            } else {
                LOG.error("Unhandled exception inside LockInfo.refreshAndWait", listener.exception);
            }
        }
    }


    /**
     * Iterates while holding the lock, so addListener and removeListener cannot change the set
     * mid-loop. refreshTask is cleared last, which allows the next refresh to start.
     */
    private synchronized void onRefreshTaskFinished(final Exception e) {
        for (final Listener listener : listeners) {
            ThreadUtil.runLaterOnMainThread(() -> listener.onLockInfoUpdated(LockInfo.this, e));
        }

        refreshTask = null;
    }

    public String getLockId() {
        return lockId;
    }

    @Override
    public String getPeripheralId() {
        return getLockId();
    }

    @Override
    public PeripheralType getPeripheralType() {
        return PeripheralType.Lock;
    }


    /**
     * Set the Bluetooth address of the device.
     *
     * @param bluetoothAddress
     */
    @Override
    public void setBluetoothAddress(String bluetoothAddress) {
        // A null or empty value clears the address. A malformed address only logs a warning and is
        // still stored, upper-cased.
        if (bluetoothAddress != null && (!bluetoothAddress.isEmpty())) {
            if (!BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {
                LOG.warn("Bluetooth address '{}' appears to be incorrect. It might not work", bluetoothAddress);
            }

            // The comparison is made after upper-casing, so "aa:bb:..." replacing a stored
            // "AA:BB:..." logs no change.
            if (!bluetoothAddress.toUpperCase(Locale.getDefault()).equals(this.bluetoothAddress)) {
                LOG.warn("Changing the Bluetooth address for lockId {} from oldAddress = '{}' to newAddress = '{}'", lockId, this.bluetoothAddress, bluetoothAddress.toUpperCase(Locale.getDefault()));
            }

            this.bluetoothAddress = bluetoothAddress.toUpperCase(Locale.getDefault());
        } else {
            LOG.warn("Setting Bluetooth address to be null for lockId {}", lockId);
            this.bluetoothAddress = null;
        }
    }

    @Override
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Set the handshake key to be used next time
     *
     * @param handshakeKeyHex String representation of the handshake key
     */
    public void setHandshakeKey(String handshakeKeyHex, int handshakeKeyIndex) {

        // Both the old and the new key go through getLoggableHandshakeKey before logging.
        LOG.debug("Changing handshake key at slot {} from {} to {}",
                handshakeKeyIndex,
                AugustEncryption.Companion.getLoggableHandshakeKey(handshakeKey),
                AugustEncryption.Companion.getLoggableHandshakeKey(handshakeKey(handshakeKeyHex)));

        this.handshakeKey = handshakeKey(handshakeKeyHex);
        this.handshakeKeyIndex = handshakeKeyIndex;
    }

    /**
     * Accepts exactly 32 hex characters and returns 16 bytes. Each pair becomes high nibble times
     * 16 plus low nibble, for example "3F" gives 3<<4 + 15 = 63. Any other length throws
     * AssertionError, which is an Error rather than an Exception.
     */
    public static byte[] handshakeKey(String handshakeKeyHex) {
        int len = handshakeKeyHex.length();
        if (len == 32) {
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(handshakeKeyHex.charAt(i), 16) << 4)
                        + Character.digit(handshakeKeyHex.charAt(i + 1), 16));
            }
            return data;
        } else {
            throw new AssertionError("Key is not 16 bit!");
        }
    }

    public byte[] getHandshakeKey() {
        return this.handshakeKey;
    }

    public int getHandshakeKeyIndex() {
        return this.handshakeKeyIndex;
    }


    /**
     * Returns something like "877264e1829c-4.4.0-T0276"
     */
    public String getFullFirmwareVersion() {
        return fullFirmwareVersionString;
    }

    /**
     * we don't have separate arm and zwave versions yet
     */
    public String getArmFirmwareVersion() {
        return chip1FirmwareVersion;
    }

    /**
     * we don't have separate arm and zwave versions yet
     */
    public String getZwaveFirmwareVersion() {
        return chip1FirmwareVersion;
    }


    public String getBluetoothFirmwareVersion() {
        return chip2FirmwareVersion;
    }

    /**
     * chip2FirmwareVersion is never queried by RefreshTask, so it must be set here, or loaded from
     * JSON, before a refresh to appear in the full version string.
     */
    public void setBluetoothFirmwareVersion(String bluetoothFirmwareVersion) {
        this.chip2FirmwareVersion = bluetoothFirmwareVersion;
        LOG.info("LockId {} is running Bluetooth firmware version {}", lockId, bluetoothFirmwareVersion);
    }


    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        LOG.info("LockId {} has serial number {}", lockId, serialNumber);
    }

    /**
     * This task goes and actively gets LockInfos over a Bluetooth connection.
     */
    protected class RefreshTask implements Runnable {

        final AugustBluetoothAgent bluetoothAgent;

        /**
         * Fills gitHash, chip1 and chip2 in that order.
         */
        private static final String FORMAT_VERSION = "%s-%s-%s";
        private final LockType type;

        public RefreshTask(AugustBluetoothAgent bluetoothAgent, LockType type) {
            this.bluetoothAgent = bluetoothAgent;
            this.type = type;
        }

        /**
         * The version is loaded before lastUpdated is stamped, so a failed query leaves
         * lastUpdated and the cache as they were. Both paths end in onRefreshTaskFinished, which
         * clears refreshTask.
         */
        @Override
        public void run() {
            try {
                LOG.info("Refreshing LockInfo over Bluetooth for lock {}", lockId);
                fullFirmwareVersionString = loadVersionString();
                lastUpdated = new Date();
                PeripheralInfoCache.getInstance().putPeripheralInfo(LockInfo.this);
                LOG.info("Finished refreshing LockInfo over Bluetooth for lock {}", lockId);
                onRefreshTaskFinished(null);
            } catch (Exception e) {
                onRefreshTaskFinished(e);
            }
        }

        /**
         * gitHash stays VERSION_UNKNOWN for every type except Jupiter and Helios. For Unknown no
         * case matches, so chip1FirmwareVersion keeps its previous value. A null
         * chip2FirmwareVersion is formatted as "null".
         */
        private String loadVersionString() throws BluetoothException, InterruptedException, JSONException {
            String gitHash = VERSION_UNKNOWN;

            switch (type) {
                case Jupiter:
                case Helios:
                    gitHash = (String) bluetoothAgent.sendGetStatusAndWait("GIT_HASH");
                    chip1FirmwareVersion = (String) bluetoothAgent.sendGetStatusAndWait("ARM_VERSION");
                    break;
                case Europa:
                    // Europa is asked for ZWAVE_VERSION only after it reports Z-Wave enabled.
                    if (bluetoothAgent.sendGetZWaveEnabledAndWait()) {
                        chip1FirmwareVersion = (String) bluetoothAgent.sendGetStatusAndWait("ZWAVE_VERSION");
                    } else {
                        chip1FirmwareVersion = VERSION_UNKNOWN;
                    }
                    break;
                case Callisto:
                    // TODO - how to get the gitHash for Callisto?
                    chip1FirmwareVersion = VERSION_UNKNOWN;
                    break;
                case UnityGen1:
                    JSONObject unityHostLockInfo = bluetoothAgent.sendGetUnityHostLockInfoAndWait();
                    // The host firmware version arrives as a raw long, which UnityHostLockInfo
                    // converts into the version string kept in chip1FirmwareVersion.
                    long hostVersionRaw = unityHostLockInfo.getLong("hostFirmwareVersion");
                    chip1FirmwareVersion = UnityHostLockInfo.getYaleFirmwareSemver(hostVersionRaw);
            }
            return String.format(FORMAT_VERSION, gitHash, chip1FirmwareVersion, LockInfo.this.chip2FirmwareVersion);
        }
    }


    /**
     * The exception argument is null when the refresh succeeded.
     */
    public interface Listener {
        public void onLockInfoUpdated(LockInfo lockInfo, Exception e);
    }
}
