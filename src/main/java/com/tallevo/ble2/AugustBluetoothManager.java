/*
 * Runs a single-instance state machine that drives a Bluetooth LE link to one lock or keypad at a
 * time: it scans or uses a cached address, connects, runs a background initialization task that
 * reads device information, subscribes and authorizes, and then hands the finished connection to
 * the waiting GetConnectionCallbacks. Mutable fields are guarded by the instance monitor, and
 * state changes made through setState are posted to the registered Listeners, which the manager
 * itself also uses to start a queued connection or scan once Disconnecting ends. Clients hold a
 * connection by reference: each getConnection callback is recorded in connectionKeeper and is
 * matched by releaseConnection, and the last release schedules the disconnect. Teardown and
 * failures funnel through onDisconnected and onGetConnectionFailed, which choose a
 * GetConnectionError from the state the link was in and answer the recorded callbacks with a null
 * connection. createInstance has to run before getInstance.
 */
package com.tallevo.ble2;

import android.content.Context;
import android.os.Build;

import com.bradalia.ble2.exceptions.BluetoothException;
import com.bradalia.ble2.exceptions.BluetoothMessagingException;
import com.bradalia.ble2.proto.BluetoothUUIDs;
import com.bradalia.ble2.proto.keypad.KeypadConstants;
import com.tallevo.BuildConfig;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.ble.AugustBleScanner;
import com.tallevo.ble.AugustBleScannerBase;
import com.tallevo.ble.AugustScanResult;
import com.tallevo.ble.OnScanResult;
import com.tallevo.ble.ScanFinishedCallback;
import com.tallevo.ble2.callbacks.ConnectCallback;
import com.tallevo.ble2.callbacks.DataCallback;
import com.tallevo.ble2.exceptions.BluetoothConnectionException;
import com.tallevo.ble2.exceptions.GetConnectionException;
import com.tallevo.util.ThreadUtil;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages everything that has to do with Bluetooth.
 */
public class AugustBluetoothManager {
    private static final Logger LOG = LoggerFactory.getLogger(AugustBluetoothManager.class);
    /**
     * Delay used by the two-argument releaseConnection, so dropping the last reference schedules
     * the disconnect with no wait.
     */
    private static final int DEFAULT_DISCONNECT_DELAY_MS = 0;
    /**
     * In this class the value is only read for the log message in onAugustScanTimeout.
     */
    private static final int SCAN_DURATION_MS = 10000;
    /**
     * Copied into both GetConnectionOptions constants as their connectAttemptMs.
     */
    private static final int CONNECT_ATTEMPT_MS = 20000;
    /**
     * Written once under the class lock in createInstance and read without a lock in getInstance.
     */
    private static AugustBluetoothManager instance;
    /**
     * The underlying BLE manager taken from AugustBleManagerV2 in the constructor; scanning,
     * connecting, reads, writes, MTU requests and turning Bluetooth on or off are all delegated to
     * it.
     */
    AugustBleManager augustBluetoothManager;
    private final ConnectionKeeper connectionKeeper = new ConnectionKeeper(); // Callbacks of the clients that hold the current connection
    /**
     * Starts as Uninitialized; the constructor's resetState moves it to Idle_BluetoothEnabled or
     * BluetoothDisabled depending on whether Bluetooth is on.
     */
    private State state = State.Uninitialized;
    private String currentPeripheralId; // lockId for the connected (or about to be connected) lock
    /**
     * Options of the current getConnection attempt, set when an attempt starts from
     * Idle_BluetoothEnabled. Its peripheral type chooses the initialization task, the way
     * disconnect tears the link down and which connection receives characteristic notifications.
     */
    private ConnectionOptions getConnectionOptions;
    /**
     * Options of the scan in progress; the scan result, failure and timeout handlers branch on its
     * concrete subtype.
     */
    private ScanOptions scanOptions;
    /**
     * Replaced with an empty set at every scanUnchecked and filled only for AllDevices scans;
     * duplicates are dropped by equals.
     */
    private Set<AugustScanResult> scanResults;
    /**
     * Pending 500 ms rescan used while a lock advertises that it is in use. While it is non-null,
     * further results for a ConnectToBluetoothAddress scan are treated as late and ignored;
     * cancelScanUnchecked cancels it and sets it back to null.
     */
    private Runnable scanLaterRunnable;
    private Runnable initializationTask;
    private Runnable connectGattRunnable;
    private Runnable connectTimeout;
    /**
     * The 500 ms completion step scheduled by disconnectByDroppingConnection; onDisconnected
     * cancels it when the teardown finishes earlier.
     */
    private Runnable disconnectingRunnable;
    /**
     * Scheduled by releaseConnection when the last reference is dropped; getConnection and
     * disconnect cancel it because they either keep the link or tear it down themselves.
     */
    private Runnable disconnectTimeout;
    private Runnable disconnectCommandFailedRunnable;
    /**
     * Set by disconnect and onGetConnectionFailed and cleared when a new attempt starts from idle;
     * if it is still null during onDisconnected, an error is derived from
     * stateBeforeDisconnecting.
     */
    private GetConnectionError getConnectionError; // Specifies why the connection was terminated.
    /**
     * Recorded when entering Disconnecting (not overwritten by a second disconnect call) or when
     * Android reports a DISCONNECTED event; onDisconnected uses it to choose the error and the
     * cleanup. Cleared when CONNECTED arrives while Connecting.
     */
    private State stateBeforeDisconnecting;
    /**
     * Insertion-ordered and free of duplicates; setState schedules one callback per listener in
     * registration order.
     */
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private String nextPeripheralId; // Will be null unless we're switching connections. This is lockId for the lock we'll connect to after we're done disconnecting from currentPeripheralId
    private ConnectionOptions nextGetConnectionOptions; // Will be null unless we're switching connections
    private Listener nextConnectionListener; // Will be null unless we're switching connections
    private final ConnectionKeeper nextConnectionKeeper = new ConnectionKeeper(); // Callbacks whose connections will be extended to nextPeripheralId; Will be empty unless we're switching connections
    private Listener nextScanListener;  // Will be null unless we're waiting to kick off a scan for devices
    /**
     * endProhibition compares against this with equals; since prohibitConnections creates a fresh
     * Object each time, only the handle from the latest call matches.
     */
    private Object prohibitConnectionsHandle; // Will be null unless prohibitConnections() is in effect
    private AugustBluetoothAgent augustAgent; // Will be null unless we're connected to a lock
    private KeypadConnection keypadConnection; // Will be null unless we're connected to a keypad

    /**
     * Sets the state to Idle_BluetoothEnabled and turns on Bluetooth.
     */
    public void enable() {
        setState(State.Idle_BluetoothEnabled);
        augustBluetoothManager.enable();
    }
    /**
     * Tears down any scan or connection and moves to BluetoothDisabled while holding the monitor,
     * and only then switches the underlying manager off. For the three Connected_ states in which
     * the initialization task may still be running, disconnect() only interrupts the task and
     * leaves the state unchanged, so the connection is dropped explicitly here as well.
     */
    public void disable() {
        synchronized (this) {
            disconnect(GetConnectionError.BluetoothManagerState);
            switch (getState()) {
                case Connected_ReadingDeviceInfo:
                case Connected_Subscribing:
                case Connected_Authorizing:
                    disconnectByDroppingConnection();
                    break;
                default:
                    break;
            }
            // A teardown under way is finished here too: in BluetoothDisabled the 500 ms
            // runnable and the DISCONNECTED event are ignored.
            if (getState() == State.Disconnecting) {
                onDisconnected();
            }
            setState(State.BluetoothDisabled);
        }
            // Called after leaving the monitor, once the state is already BluetoothDisabled.
            augustBluetoothManager.disable();

    }
    /**
     * Set by LockInitializationTask once services are available; writeCharacteristic forwards
     * write completions to it and lock notifications are delivered to it.
     */
    private AugustBluetoothConnection augustConnection; // Will be null unless we're connected or initializing
    /**
     * Added to the requested MTU and subtracted from the reported one in setMTUAndWait.
     */
    public static final int ATT_MTU_SIZE = 3;

    /**
     * The four notification kinds are handled identically: each is passed to
     * onCharacteristicChangedMainThread, which routes it by peripheral type. This object is handed
     * to every augustBluetoothManager.connect call.
     */
    private final DataCallback dataCallback = new DataCallback() {
        @Override
        public void onOtaData(ServiceUUID.ServicePair servicePair, byte[] value) {
           onCharacteristicChangedMainThread(servicePair,value);
        }

        @Override
        public void onOtaComm(ServiceUUID.ServicePair servicePair, byte[] value) {
            onCharacteristicChangedMainThread(servicePair,value);
        }

        @Override
        public void onSecurityReadData(ServiceUUID.ServicePair servicePair, byte[] value) {
            onCharacteristicChangedMainThread(servicePair,value);
        }

        @Override
        public void onReadData(ServiceUUID.ServicePair servicePair, byte[] value) {
            onCharacteristicChangedMainThread(servicePair,value);
        }
    };
    private AugustBluetoothManager(Context context, boolean isTestCenter) {
        if (context == null) {
            throw new IllegalArgumentException("Can't initialize AugustBluetoothManager because application is null.");
        }
        // The companion has to be initialized before getInstance is read on the next line.
        AugustBleManagerV2.Companion.init(context,isTestCenter);
        augustBluetoothManager = AugustBleManagerV2.Companion.getInstance();

        // Picks Idle_BluetoothEnabled or BluetoothDisabled from whether Bluetooth is currently on.
        resetState();
    }

    public static AugustBluetoothManager createInstance(Context context) {
        // Defaults isTestCenter to true.
        return createInstance(context, true);
    }

    /**
     * Creates the singleton.  Later calls only log a warning and return the existing instance.
     */
    public static AugustBluetoothManager createInstance(Context context, boolean isTestCenter) {
        // The class-level lock makes the null check and the assignment one step, so two concurrent
        // first calls still create a single manager. The application context is passed on instead
        // of the caller's context.
        synchronized (AugustBluetoothManager.class) {
            if (instance == null) {
                instance = new AugustBluetoothManager(context.getApplicationContext(), isTestCenter);
            } else {
                LOG.warn("Duplicate call to AugustBluetoothManager.createInstance().  You only need to call this function once.  Afterwards, use getInstance()");
            }
            return instance;
        }
    }

    public static AugustBluetoothManager getInstance() {
        // The field is read once into a local; an uncreated singleton raises IllegalStateException
        // rather than returning null.
        AugustBluetoothManager manager = instance;
        if (manager == null) {
            throw new IllegalStateException("Can't getInstance for AugustBluetoothManager because singleton has not yet been created.You need to call createInstance first");
        }
        return manager;
    }

    /**
     * Represents the state of the Bluetooth Manager
     */
    public enum State {
        Uninitialized,                          // AugustBluetoothManager has not been initialized yet
        BluetoothDisabled,                      // Bluetooth has been disabled.  Call Enable()
        Idle_BluetoothEnabled,                  // Idle.  Bluetooth is on (but we're not necessarily scanning)
        Scanning_AllLocks,                      // We're scanning for all locks. Only IDLE state will permit another scan to be started.
        Scanning_AllKeypads,                    // We're scanning for keypads. Only IDLE state will permit another scan to be started.
        Scanning_ForLockId,                     // We're scanning for devices so that we can find the Bluetooth address that corresponds to lockId
        Scanning_ForKeypadSerial,               // We're scanning for keypads so that we can find the Bluetooth address that corresponds to a keypad serial number
        Scanning_ForBluetoothAddress,           // We're scanning for devices so that we can look up a scan record
        Scanning_LockInUse,                     // We found the peripheral, but its scan record shows that it's in use by another phone. We'll scan again shortly.
        Connecting,                             // Android is trying to connect to the peripheral at the Bluetooth address.
        Connected_StartingInitializationTask,   // Android has connected.  Waiting to run initializationTask
        Connected_ReadingDeviceInfo,            // initializationTask is running on a background thread.  Getting firmware revision and serial number
        Connected_Subscribing,                  // initializationTask is running on a background thread.  Subscribing to notifications
        Connected_Authorizing,                  // initializationTask is running on a background thread.  Security handshake in progress
        Connected_Authorized,                   // The connection is authorized and ready to use
        Disconnecting,                          // The client is disconnecting from the peripheral.
        ProhibitingConnections,                 // App has called prohibitConnections(and has not yet called endProhibition). AugustBluetoothManager is idle.
    }

    /**
     * Turns the callback-based getConnection into a blocking call. Each getConnectionAndWait
     * creates its own latch, so one instance serves one wait at a time, and it identifies itself
     * as the callback so releaseConnection can match the reference it registered.
     */
    static class BlockingGetConnection implements GetConnectionCallback {
        CountDownLatch doneGettingConnection;
        GenericBluetoothConnection bluetoothConnection;
        GetConnectionError getConnectionError;

        @Override
        public void onGetConnectionFinished(GenericBluetoothConnection bluetoothConnection, GetConnectionError getConnectionError) {
            this.bluetoothConnection = bluetoothConnection;
            this.getConnectionError = getConnectionError;
            doneGettingConnection.countDown();
        }

        public GenericBluetoothConnection getConnectionAndWait(String peripheralId, ConnectionOptions connectionOptions) throws GetConnectionException {
            try {
                doneGettingConnection = new CountDownLatch(1);
                AugustBluetoothManager.getInstance().getConnection(peripheralId, connectionOptions, this);
                doneGettingConnection.await();
                // A null connection means the attempt failed. The reference is released first so
                // it doesn't keep the connection count raised; releaseConnection just logs and
                // ignores the call if the failure path already cleared it.
                if (bluetoothConnection == null) {
                    AugustBluetoothManager.getInstance().releaseConnection(peripheralId, this);
                    throw new GetConnectionException(getConnectionError);
                }
                return bluetoothConnection;
            } catch (InterruptedException e) {
                AugustBluetoothManager.getInstance().releaseConnection(peripheralId, this);
                throw new GetConnectionException(GetConnectionError.Canceled);
            }
        }
    }

    /**
     * Options passed in to {@link #getConnection(String, ConnectionOptions, GetConnectionCallback)}
     * specify the peripheralType that we're trying to connect to
     */
    public static class ConnectionOptions {
        private final GetConnectionOptions getConnectionOptions;
        private final LockInfo.LockType lockType;

        public static final ConnectionOptions KEYPAD = new ConnectionOptions(GetConnectionOptions.KEYPAD);

        public ConnectionOptions(GetConnectionOptions opts) {
            this(opts, null);
        }

        public ConnectionOptions(GetConnectionOptions opts, LockInfo.LockType lockType) {
            this.getConnectionOptions = opts;
            this.lockType = lockType;
            if (opts == GetConnectionOptions.LOCK) {
                if (this.lockType == null && BuildConfig.DEBUG) {
                    throw new IllegalStateException("lock type should be present for locks");
                }
            }
        }
    }

    /**
     * Options used for establishing a Bluetooth connection in {@link #getConnection(String, ConnectionOptions, GetConnectionCallback)}
     */
    public static enum GetConnectionOptions {
        LOCK(CONNECT_ATTEMPT_MS, PeripheralInfo.PeripheralType.Lock),
        KEYPAD(CONNECT_ATTEMPT_MS, PeripheralInfo.PeripheralType.Keypad);

        private final int connectAttemptMs;
        private final PeripheralInfo.PeripheralType peripheralType;

        GetConnectionOptions(int connectAttemptMs, PeripheralInfo.PeripheralType peripheralType) {
            this.connectAttemptMs = connectAttemptMs;
            this.peripheralType = peripheralType;
        }
    }

    /**
     * Callback for monitoring state changes
     */
    public static interface Listener {
        void onBluetoothManagerStateChanged(State oldState, State newState);
    }

    // region BluetoothSdkLite V2
    /**
     * Interface implemented by every Bluetooth connection handed out through
     * {@link GetConnectionCallback}.
     */
    public static interface GenericBluetoothConnection {

    }

    /**
     * Returned in the callback specified in {@link #getConnection(String, ConnectionOptions, GetConnectionCallback)}
     */
    public interface GetConnectionCallback {
        public void onGetConnectionFinished(GenericBluetoothConnection bluetoothConnection, GetConnectionError error);
    }

    /**
     * Reasons why getConnection failed or a connection was terminated
     */
    public enum GetConnectionError {
        BluetoothManagerState,
        ConnectedToOtherPeripheral,
        LogicError,
        OutOfRange,
        BluetoothGattService,
        AuthorizationFailed,
        AndroidSdk,
        Canceled
    }

    /**
     * Synchronized like the writers, so callers on other threads read the latest state.
     */
    public synchronized State getState() {
        return state;
    }

    /**
     * @param newState Updates the state of the AugustBluetoothManager and notifies the listeners
     */
    private synchronized void setState(State newState) {
        if (state.equals(newState)) {
            // Don't set the same state twice in a row.
            return;
        }
        State oldState = state;
        LOG.info("Changing Bluetooth state from {} to {}", oldState, newState);
        state = newState;
        for (Listener listener : listeners) {
            ThreadUtil.runLaterOnMainThread(() -> listener.onBluetoothManagerStateChanged(oldState, newState));
        }
    }

    /**
     * @param newState Updates the state of the AugustBluetoothManager, but only if the current state is in the list allowedOldStates[].
     * @throws BluetoothException
     */
    private synchronized void setState(State newState, State[] allowedOldStates) throws BluetoothException {
        for (State allowedState : allowedOldStates) {
            if (state.equals(allowedState)) {
                setState(newState);
                return;
            }
        }
        throw new BluetoothException("Can't enter state %s when in state %s", newState, state);
    }

    /**
     * Returns the AugustBluetoothManager to an idle state without disconnecting or canceling a scan.  This is generally
     * a bad idea unless you're pretty sure you know what you're doing.  The most common time to use this function is
     * within a callback from {@link #addListener(Listener)}
     */
    synchronized void resetState() {
        if (getState() == State.ProhibitingConnections) {
            // We've called prohibitConnections().  We'll stay in this state until the app
            // calls endProhibition()
        } else {
            if (augustBluetoothManager.getOn()) {
                setState(State.Idle_BluetoothEnabled);
            } else {
                setState(State.BluetoothDisabled);
            }
        }
    }

    /**
     * Adds a listener that gets notified whenever the AugustBluetoothManager changes state.
     * @param listener
     */
    public synchronized void addListener(Listener listener) {
        // Adding a listener that is already registered has no effect because listeners is a set.
        listeners.add(listener);
    }

    /**
     * Removes a listener that was previously added by {@link #addListener(Listener)}
     * @param listener
     */
    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // endregion
    // region August-specific scan functions
    /**
     * Scans for the lock with the given id and reports the results to augustScanListener
     * @param lockId
     * @param augustScanListener
     */
    public synchronized void scanForAuLock(String lockId, OnScanResult augustScanListener) {
        if(!getAugustBleScanner().isScannerEnabled()){
            resetState();
            return;
        }
        if(getAugustBleScanner().isScanning(augustScanListener)){
            cancelScanUnchecked();
        }
        if (state != State.Idle_BluetoothEnabled) {
            // Can't scan
            if(augustScanListener!=null){
                augustScanListener.onScanFailed(-1);
            }
        } else {
            setState(State.Scanning_ForBluetoothAddress);
            getAugustBleScanner().startScan(lockId,augustScanListener);
        }

    }
    /**
     * Accepts only ScanOptions.AllDevices; other option types throw IllegalArgumentException.
     * Every case that cannot scan reports a scan-finished callback with null results, posted with
     * runLaterOnMainThread, instead of throwing.
     */
    public synchronized void scanForDevices(ScanOptions scanOptions) {

        if (scanOptions == null) {
            throw new IllegalArgumentException("scanForDevices requires that scanOptions != null");
        }

        if (!(scanOptions instanceof ScanOptions.AllDevices)) {
            throw new IllegalArgumentException(String.format("scanOptions of type %s are not allowed", scanOptions.getClass()));
        }

        ScanOptions.AllDevices allDevices = (ScanOptions.AllDevices) scanOptions;
        ScanFinishedCallback scanFinishedCallback = allDevices.scanFinishedCallback;

        LOG.info("scanForDevices:state is {}",state);
        switch (state) {

            case BluetoothDisabled:
                // Can't scan because we're in the wrong state
                LOG.error("Can't scan because Bluetooth is Disabled.");
                ThreadUtil.runLaterOnMainThread(getScanFinishedRunnable(scanFinishedCallback, null));
                break;
            case ProhibitingConnections:
                // Can't scan because we're in the wrong state
                LOG.error("Can't scan because prohibitConnections is currently blocking all Bluetooth connections.");
                ThreadUtil.runLaterOnMainThread(getScanFinishedRunnable(scanFinishedCallback, null));
                break;
            case Connecting:
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
            case Connected_StartingInitializationTask:
            case Connected_ReadingDeviceInfo:
            case Connected_Subscribing:
            case Connected_Authorizing:
            case Connected_Authorized:
                // Can't scan because we're connected to a peripheral or trying to connect to a peripheral
                if (connectionKeeper.size() > 0) {
                    LOG.error("Can't scan because Bluetooth is in state {} for peripheralId {} with {} references. You need to call releaseConnection() first.", state, currentPeripheralId, connectionKeeper.size());
                    ThreadUtil.runLaterOnMainThread(getScanFinishedRunnable(scanFinishedCallback, null));
                } else {
                    // Nobody holds the connection, so we can drop it and scan afterwards
                    LOG.info("We want to scanForDevices, but Bluetooth is in state {} for peripheralId {} with {} references. We'll disconnect and then start the scan", state, currentPeripheralId, connectionKeeper.size());
                    // The pending release timer is cancelled because the disconnect starts now.
                    // The scan listener is registered before disconnect() because in the scanning
                    // states disconnect passes through Disconnecting back to idle within this same
                    // call, and setState picks up the listener set at the moment of the change.
                    ThreadUtil.cancel(disconnectTimeout);
                    addListenerToScanAfterDisconnect(scanOptions);
                    disconnect(GetConnectionError.Canceled);
                }
                break;
            case Disconnecting:
                // Only one scan can wait for the disconnect; a second request while one is queued
                // fails right away.
                if (nextScanListener == null) {
                    LOG.info("We want to scanForDevices, but Bluetooth is in state {} for peripheralId {}. We'll start the scan once the disconnect is complete", state, currentPeripheralId);
                    addListenerToScanAfterDisconnect(scanOptions);
                } else {
                    LOG.error("Can't start another scan because there's already a scan scheduled to start after we finish Disconnecting from peripheralId {}. ", currentPeripheralId);
                    ThreadUtil.runLaterOnMainThread(getScanFinishedRunnable(scanFinishedCallback, null));
                }
                break;
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
                // Can't scan because we're are already scanning!
                LOG.error("Can't scan because Bluetooth is already in state {}. You need to call cancelScan() first. Or just wait for the previous scan to finish", state);
                ThreadUtil.runLaterOnMainThread(getScanFinishedRunnable(scanFinishedCallback, null));
                break;
            case Idle_BluetoothEnabled:
                // Start a new scan
                if (scanOptions instanceof ScanOptions.AllLocks) {
                    setState(State.Scanning_AllLocks);
                } else if (scanOptions instanceof ScanOptions.AllKeypads) {
                    setState(State.Scanning_AllKeypads);
                } else {
                    throw new IllegalArgumentException(String.format("scanOptions of type %s are not allowed", scanOptions.getClass()));
                }
                scanUnchecked(scanOptions);
                break;
            default:
                LOG.error("Unhandled state {} inside scanForDevices", state);
                ThreadUtil.runLaterOnMainThread(getScanFinishedRunnable(scanFinishedCallback, null));
        }
    }

    /**
     * Precondition: the caller has already entered one of the scanning states listed below;
     * otherwise IllegalStateException. The options and a fresh result set are stored before
     * starting, so results of an earlier scan don't mix in.
     */
    private synchronized void scanUnchecked(ScanOptions scanOptions) {

        switch (state) {
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
                // Good state. Do Nothing.
                break;
            default:
                throw new IllegalStateException(String.format("scanUnchecked can't be called in state = %s", state));
        }

        LOG.info("Starting scan with options {}", scanOptions);

        this.scanOptions = scanOptions;
        scanResults = new HashSet<>();

        LOG.info("Android SDK version = {}.  Scanning with BluetoothLeScanner", Build.VERSION.SDK_INT);
        // An unavailable scanner goes straight to the failure handler, still inside the caller's
        // lock and with scanOptions already set so the failure can be reported to the right kind
        // of caller.
        if(!getAugustBleScanner().isScannerEnabled()){
            LOG.warn("scan failed to get BluetoothLeScanner");
            onAugustScanFailed();
            return;
        }
        // The scanner calls back from outside this class, so the result and failure handlers
        // re-enter the manager's monitor; onAugustScanTimeout is itself synchronized. On failure
        // or timeout the scan is stopped for this listener before the state is reset.
        OnScanResult scanListener = new OnScanResult() {
            @Override
            public void onScanResult(AugustScanResult result) {
                synchronized (AugustBluetoothManager.this) {
                    onAugustScanFound(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                synchronized (AugustBluetoothManager.this) {
                    LOG.warn("Scan failed with errorCode = {}", AugustBleScannerBase.getStringScanErrorCode(errorCode));
                    getAugustBleScanner().stopScan(this);
                    onAugustScanFailed();
                }
            }

            @Override
            public void onScanTimeout() {
                getAugustBleScanner().stopScan(this);
                onAugustScanTimeout();
            }
        };
        // The UUID filter comes from the scan options.
        getAugustBleScanner().startScan(scanOptions.toUuids(),scanListener);
    }

    /**
     * Fetched from the underlying manager on every call rather than cached.
     */
    AugustBleScanner getAugustBleScanner() {
        return augustBluetoothManager.getAugustBleScanner();
    }

    /**
     * Called when the scanner reports a Bluetooth device.
     * @param scanResult
     */
    private synchronized void onAugustScanFound(AugustScanResult scanResult) {
        LOG.debug(scanResult.toString());

        switch (this.state) {
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
                // We're probably scanning.  We'll do something
                break;
            default:
             /**
             * This typically occurs when we've already called cancelScan(), but something is still
             * in the queue to be processed.  It can also occur if we call cancelScanUnchecked(), but
             * Android takes a while to comply.
              */
                LOG.debug("onScanFoundAugustDevice called in state {}. This typically occurs when we have a bunch of " +
                        "scan results queued up to be processed or if Android fails to honor" +
                        " our request to cancel the scan. The scan result will be ignored", state);
                return;
        }
        if (scanOptions instanceof ScanOptions.AllDevices) {
            // Keep track of it so that it can be reported when the scan finishes
            scanResults.add(scanResult);
        } else if (scanOptions instanceof ScanOptions.ConnectToLockId) {
            ScanOptions.ConnectToLockId scanOptions = (ScanOptions.ConnectToLockId) this.scanOptions;
            // The address is upper-cased with Locale.ROOT so it matches the upper-cased IDs and
            // addresses used elsewhere. The cache is updated before connecting so a later
            // getConnection for the same lock can skip the scan.
            if (scanOptions.lockId.equals(scanResult.getLockId())) {
                String bluetoothAddress = scanResult.device.getAddress().toUpperCase(Locale.ROOT);
                LOG.info("Scanning found the desired lockId {} at address {}", scanOptions.lockId, bluetoothAddress);

                // Save the bluetooth address in PeripheralInfoCache so that we can just reconnect using
                // the Bluetooth address instead of scanning next time
                LockInfo lockInfo = PeripheralInfoCache.getInstance().getLockInfo(scanOptions.lockId);
                if (lockInfo == null) {
                    lockInfo = new LockInfo(scanOptions.lockId);
                }
                lockInfo.setBluetoothAddress(bluetoothAddress);
                PeripheralInfoCache.getInstance().putPeripheralInfo(lockInfo);

                // The scan is stopped first; the state stays in the scanning group until
                // connectToBluetoothAddress switches to Connecting.
                cancelScanUnchecked();
                connectToBluetoothAddress(scanResult.device.getAddress().toUpperCase(Locale.ROOT), scanOptions);
            }
        } else if (scanOptions instanceof ScanOptions.ConnectToKeypadSerial) {
            ScanOptions.ConnectToKeypadSerial scanOptions = (ScanOptions.ConnectToKeypadSerial) this.scanOptions;
            if (scanOptions.serialNumber.equals(scanResult.getKeypadSerialNumber())) {
                String bluetoothAddress = scanResult.device.getAddress().toUpperCase(Locale.ROOT);
                LOG.info("Scanning found the desired keypad {} at address {}", scanOptions.serialNumber, bluetoothAddress);

                // Save the bluetooth address in PeripheralInfoCache so that we can just reconnect using
                // the Bluetooth address instead of scanning next time
                KeypadInfo keypadInfo = PeripheralInfoCache.getInstance().getKeypadInfo(scanOptions.serialNumber);
                if (keypadInfo == null) {
                    keypadInfo = new KeypadInfo(scanOptions.serialNumber);
                }
                keypadInfo.setBluetoothAddress(bluetoothAddress);
                PeripheralInfoCache.getInstance().putPeripheralInfo(keypadInfo);

                cancelScanUnchecked();
                connectToBluetoothAddress(scanResult.device.getAddress().toUpperCase(Locale.ROOT), scanOptions);
            }
        } else if (scanOptions instanceof ScanOptions.ConnectToBluetoothAddress) {
            // A matching address leads to one of three outcomes: connectable and advertising
            // currentPeripheralId connects; connectable but advertising another lock id means the
            // cached address is stale, so it is removed from the cache and the attempt fails with
            // OutOfRange; not connectable moves to Scanning_LockInUse and rescans after 500 ms.
            if (scanLaterRunnable != null) {
                LOG.debug("Since we already have a scanLaterRunnable, it appears that this was just a late scan result. Ignoring it");
            } else {
                ScanOptions.ConnectToBluetoothAddress scanOptions = (ScanOptions.ConnectToBluetoothAddress) this.scanOptions;
                String bluetoothAddress = scanResult.device.getAddress().toUpperCase(Locale.ROOT);
                if (scanOptions.bluetoothAddress.equals(bluetoothAddress)) {
                    LOG.info("Scanning found the desired bluetooth address {}", scanOptions.bluetoothAddress);
                    cancelScanUnchecked();
                    if (scanResult.isConnectable()) {
                        String expectedLockId = scanResult.getLockId();
                        if (!currentPeripheralId.equals(expectedLockId)) {
                            // The cached Bluetooth address belongs to a different lock
                            LOG.error("The scan shows that Bluetooth address {} corresponds to lockId = {}, but currentPeripheralId = {}. This means that PeripheralInfoCache was incorrect when kicking off the scan", scanOptions.bluetoothAddress, expectedLockId, currentPeripheralId);
                            // The cache entry is dropped and the state returns to idle before the
                            // callbacks are dispatched, so the next getConnection for this lock
                            // scans again.
                            PeripheralInfoCache.getInstance().removePeripheralId(currentPeripheralId);
                            resetState();
                            onGetConnectionFailed(GetConnectionError.OutOfRange);
                        } else {
                            LOG.info("Peripheral with lockId = {} address = {} is now connectable.", expectedLockId, bluetoothAddress);
                            connectToBluetoothAddress(scanResult.device.getAddress().toUpperCase(Locale.ROOT), scanOptions);
                        }
                    } else {
                        LOG.info("The scan record shows that Bluetooth address {} is not connectable (in use by another phone). Waiting a little and then starting another scan.", bluetoothAddress);
                        setState(State.Scanning_LockInUse);
                        // The runnable clears its own field first, then rescans only if the state
                        // is still Scanning_LockInUse; a cancel or disconnect in between leaves it
                        // with nothing to do.
                        scanLaterRunnable = () -> {
                            synchronized (AugustBluetoothManager.this) {
                                scanLaterRunnable = null;
                                if (getState() == State.Scanning_LockInUse) {
                                    LOG.info("Starting scan after short delay");
                                    scanUnchecked(scanOptions);
                                } else {
                                    LOG.warn("ScanLaterRunnable was executed in state {}. This has no effect. It appears that the runnable was not cancelled correctly", getState());
                                }
                            }
                        };
                        ThreadUtil.runLaterOnMainThread(scanLaterRunnable, 500L);
                    }
                }
            }
        } else {
            LOG.warn("Unrecognized scanOptions {} inside onScanFoundAugustDevice", scanOptions);
        }
    }

    /**
     * A null result set is how failure is reported to a ScanFinishedCallback.
     */
    private Runnable getScanFinishedRunnable(ScanFinishedCallback callback, SortedSet<AugustScanResult> scanResults) {
        return () -> callback.onScanFinished(scanResults);
    }

    /**
     * Called when the scan fails
     */
    private synchronized void onAugustScanFailed() {
        LOG.warn("Scan failed with option {}", scanOptions);
        resetState();

        // Scan failed, so we call back with null as the result
        if (scanOptions instanceof ScanOptions.AllDevices) {
            // TODO: Make scanFinishedCallback handle failure similar to onGetConnectionFailure
            ThreadUtil.runNowOnMainThread(getScanFinishedRunnable(((ScanOptions.AllDevices) scanOptions).scanFinishedCallback, null));
        } else if (scanOptions instanceof ScanOptions.ConnectToBluetoothAddress || scanOptions instanceof ScanOptions.ConnectToLockId || scanOptions instanceof ScanOptions.ConnectToKeypadSerial) {
            switch (state) {
                case BluetoothDisabled:
                    onGetConnectionFailed(GetConnectionError.BluetoothManagerState);
                    break;
                case Idle_BluetoothEnabled:
                    onGetConnectionFailed(GetConnectionError.AndroidSdk);
                    break;
                default:
                    LOG.warn("Unexpected state {} inside onScanFailed", state);
                    onGetConnectionFailed(GetConnectionError.BluetoothManagerState);
            }
        } else {
            // Fallback for ScanOptions types that this function doesn't handle
            LOG.error("Unrecognized scanOptions {} inside onScanFailed", scanOptions);
        }
    }

    /**
     * Called when a scan ends after its timeout without having been cancelled.
     */
    private synchronized void onAugustScanTimeout() {
        switch (getState()) {
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
                // We're still scanning, so we need to call back and say "we stopped scanning, but we didn't find the lock"
                break;
            default:
                /**
                 * This typically occurs when we've already called cancelScan(), but something is still
                 * in the queue to be processed.  It can also occur if we call cancelScanUnchecked(), but
                 * Android takes a while to comply.
                 */
                LOG.warn("Ignoring Bluetooth scan timeout because state = {}", getState());
                return;
        }
        LOG.info("Finished Bluetooth scan after timeout = {}ms", SCAN_DURATION_MS);
        resetState();
        if (scanOptions instanceof ScanOptions.AllDevices) {
            ScanOptions.AllDevices scanOptions = (ScanOptions.AllDevices) this.scanOptions;
            // Sort the results before passing to the ScanFinishedCallback
            SortedSet<AugustScanResult> sortedResults = new TreeSet<>(scanResults);
            ThreadUtil.runNowOnMainThread(getScanFinishedRunnable(scanOptions.scanFinishedCallback, sortedResults));
        } else if (scanOptions instanceof ScanOptions.ConnectToLockId) {
            ScanOptions.ConnectToLockId scanOptions = (ScanOptions.ConnectToLockId) this.scanOptions;
            LOG.info("Could not find lockId {} when scanning.  It may be out of range, or it might be in use.", scanOptions.lockId);
            onGetConnectionFailed(GetConnectionError.OutOfRange);
        } else if (scanOptions instanceof ScanOptions.ConnectToBluetoothAddress) {
            ScanOptions.ConnectToBluetoothAddress scanOptions = (ScanOptions.ConnectToBluetoothAddress) this.scanOptions;
            LOG.info("Could not find bluetoothAddress {} when scanning. LockId {} is out of range", scanOptions.bluetoothAddress, currentPeripheralId);
            onGetConnectionFailed(GetConnectionError.OutOfRange);
        } else if (scanOptions instanceof ScanOptions.ConnectToKeypadSerial) {
            ScanOptions.ConnectToKeypadSerial scanOptions = (ScanOptions.ConnectToKeypadSerial) this.scanOptions;
            LOG.info("Could not find keypad with serial {} when scanning. Keypad is out of range", scanOptions.serialNumber);
            onGetConnectionFailed(GetConnectionError.OutOfRange);
        } else {
            // Fallback for ScanOptions types that this function doesn't handle
            LOG.warn("Unrecognized scanOptions {} inside onScanTimeout", scanOptions);
        }
    }

    /**
     * Cancels the current scan, or a scan that is waiting for a disconnect to finish.
     */
    public synchronized void cancelScan() {
        // The scanner and any pending rescan are stopped whatever the state, before deciding what
        // else to do.
        cancelScanUnchecked();
        switch (state) {
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
                resetState();
                break;

            case Scanning_AllLocks:
            case Scanning_AllKeypads:
                resetState();
                break;

            // A scan queued behind a disconnect is cancelled by removing its listener and clearing
            // nextScanListener; the listener also checks that field, in case a state notification
            // was already posted to it.
            case Disconnecting:
                if (nextScanListener != null) {
                    LOG.info("cancelScan called before we even started scanning. The nextScanListener will be removed");
                    removeListener(nextScanListener);
                    nextScanListener = null;
                } else {
                    LOG.warn("cancelScan called when AugustBluetoothManager is in state {} and no scan is pending. This call is ignored", state);
                }
                break;

            default:
                LOG.warn("cancelScan called when AugustBluetoothManager is in state {}.  This call is ignored", state);
        }
    }

    /**
     * Changes no state; callers choose the next state themselves.
     */
    private synchronized void cancelScanUnchecked() {
        getAugustBleScanner().cancelScanUnchecked();
        ThreadUtil.cancel(scanLaterRunnable);
        scanLaterRunnable = null;
    }
    // endregion

    // region BluetoothSdkLite V2 methods

    /**
     * Gets an existing Bluetooth connection to peripheral or creates a new Bluetooth connection if none
     * exists.
     *
     * @param peripheralId
     * @param connectionOptions
     * @param getConnectionCallback
     */
    public synchronized void getConnection(String peripheralId, ConnectionOptions connectionOptions, GetConnectionCallback getConnectionCallback) {

        if (getConnectionCallback == null) {
            throw new IllegalArgumentException("getConnection requires that getConnectionCallback != null");
        }
        if (peripheralId == null) {
            throw new IllegalArgumentException("getConnection requires a peripheralId.  If you don't know what lock you're looking for, then use scanForDevices instead");
        }

        // Scan results come in as all uppercase.
        peripheralId = peripheralId.toUpperCase(Locale.ROOT);

        LOG.info("Starting GetConnection to peripheralId {} with options = {}", peripheralId, connectionOptions);
        LOG.info("getConnection in state:{}",state);
        switch (state) {
            case BluetoothDisabled:
                // Bluetooth can be on while the state still says disabled; the state is moved to
                // idle and the call repeated, which then takes the Idle_BluetoothEnabled branch.
                if(augustBluetoothManager.getOn()){
                    state = State.Idle_BluetoothEnabled;
                    getConnection(peripheralId,connectionOptions,getConnectionCallback);
                }
                else {
                    // Can't getConnection because we're in the wrong state
                    LOG.warn("Can't getConnection because Bluetooth is Disabled.");
                    ThreadUtil.runLaterOnMainThread(()->getConnectionCallback.onGetConnectionFinished(null,GetConnectionError.BluetoothManagerState));
                }
                break;
            case ProhibitingConnections:
                // Can't getConnection because we're in the wrong state
                LOG.warn("Can't getConnection because prohibitConnections is currently blocking all Bluetooth activity.");
                ThreadUtil.runLaterOnMainThread(()->getConnectionCallback.onGetConnectionFinished(null,GetConnectionError.BluetoothManagerState));
                break;
            case Connecting:
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
            case Connected_StartingInitializationTask:
            case Connected_ReadingDeviceInfo:
            case Connected_Subscribing:
            case Connected_Authorizing:
            case Connected_Authorized:
                // The same peripheral adds one more reference and stops a pending release timer,
                // which keeps the link alive.
                if (peripheralId.equals(currentPeripheralId)) {
                    // Add to our ConnectionKeeper for clients who want to keep this peripheral "alive"
                    connectionKeeper.add(getConnectionCallback);
                    LOG.info("getConnection to peripheralId {} called while we're already in state {} for peripheralId {}. Adding callback to list (There are now {} references to this connection)", peripheralId, state, currentPeripheralId, connectionKeeper.size());
                    ThreadUtil.cancel(disconnectTimeout);
                    // Callbacks joining before authorization are not answered here; the
                    // initialization task answers every callback in connectionKeeper when it
                    // succeeds, and onGetConnectionFailed answers them on failure.
                    if (state.equals(State.Connected_Authorized)) {
                        AugustBluetoothAgent agent = augustAgent;
                        ThreadUtil.runLaterOnMainThread(() -> getConnectionCallback.onGetConnectionFinished(agent, null));
                    }
                } else if (connectionKeeper.size() > 0) {
                    // Can't getConnection because we're already connected to a different peripheral!
                    ThreadUtil.runLaterOnMainThread(() -> getConnectionCallback.onGetConnectionFinished(null, GetConnectionError.ConnectedToOtherPeripheral));
                    LOG.error("getConnection to peripheralId {} called while we're already in state {} for peripheralId {} with {} references. Can't break the existing connection.  Maybe you forgot to call releaseConnection?", peripheralId, state, currentPeripheralId, connectionKeeper.size());
                } else if (nextPeripheralId == null) {
                    LOG.warn("getConnection for peripheralId {}, but we're in state {} for peripheralId {} with {} references. Disconnecting from old peripheral and connecting to new one", peripheralId, state, currentPeripheralId, connectionKeeper.size());
                    ThreadUtil.cancel(disconnectTimeout);
                    LOG.info("We'll try to connect to peripheralId {} once the disconnect is complete", peripheralId);
                    addListenerToConnectAfterDisconnect(peripheralId, connectionOptions, getConnectionCallback);
                    disconnect(GetConnectionError.Canceled);
                } else {
                    LOG.warn("getConnection for peripheralId {} while we're in state {} for peripheralId {} and nextPeripheralId = {}. It's unclear how we ended up in this state, but it's not supported", peripheralId, state, currentPeripheralId, nextPeripheralId);
                    ThreadUtil.runLaterOnMainThread(() -> getConnectionCallback.onGetConnectionFinished(null, GetConnectionError.ConnectedToOtherPeripheral));
                }
                break;
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
                // Can't getConnection because we're in the wrong state
                LOG.warn("Can't getConnection because scanForDevices is already in progress. Wait for the previous scan to finish or call cancelScan");
                ThreadUtil.runLaterOnMainThread(() -> getConnectionCallback.onGetConnectionFinished(null, GetConnectionError.BluetoothManagerState));
                break;
            case Disconnecting:
                LOG.info("getConnection for peripheralId {} while disconnect is in progress from peripheralId {}.", peripheralId, currentPeripheralId);
                if (nextPeripheralId == null) {
                    LOG.info("We'll try to connect to peripheralId {} once the disconnect is complete", peripheralId);
                    // First request for a peripheral after the ongoing disconnect; later requests
                    // for the same id join nextConnectionKeeper below, and requests for a third id
                    // fail.
                    addListenerToConnectAfterDisconnect(peripheralId, connectionOptions, getConnectionCallback);
                } else {
                    LOG.info("We are already planning to connect to {} once the disconnect is complete", nextPeripheralId);
                    if (peripheralId.equals(nextPeripheralId)) {
                        LOG.info("getConnection is for the same nextPeripheralId. Adding it to the list of callbacks");
                        nextConnectionKeeper.add(getConnectionCallback);
                    } else {
                        LOG.error(String.format("Can't getConnection to %1$s because we're already disconnecting from %2$s and " +
                                "scheduled to getConnection to %3$s. In order to getConnection to %1$s, you first need to cancel the getConnection" +
                                " to %3$s", peripheralId, currentPeripheralId, nextPeripheralId));
                        ThreadUtil.runLaterOnMainThread(() -> getConnectionCallback.onGetConnectionFinished(null, GetConnectionError.ConnectedToOtherPeripheral));
                    }
                }
                break;
            case Idle_BluetoothEnabled:

                // Leftover references and the previous error are cleared so this attempt starts
                // clean and onDisconnected can later derive an error if none is set.
                connectionKeeper.clear();
                String bluetoothAddress = null;
                getConnectionError = null;
                getConnectionOptions = connectionOptions;

                // Add getConnectionCallback to our list of clients who are interested in connected
                // to this peripheral.
                connectionKeeper.add(getConnectionCallback);

                currentPeripheralId = peripheralId;

                // An empty address, or the text "null" in any letter case, counts as unknown just
                // like a missing cache entry.
                PeripheralInfo peripheralInfo = PeripheralInfoCache.getInstance().getPeripheralInfo(peripheralId);
                if (peripheralInfo != null) {
                    bluetoothAddress = peripheralInfo.getBluetoothAddress();
                }
                if (bluetoothAddress == null || bluetoothAddress.isEmpty() || bluetoothAddress.equalsIgnoreCase("null")) {
                    LOG.warn("This phone does not know the Bluetooth address for peripheral {}.  We'll need to scan for it.", peripheralId);
                    // The local device (phone/tablet) doesn't know the bluetooth address of the
                    // peripheral, so we'll need to find it via a scan
                    connectToPeripheral(connectionOptions.getConnectionOptions.peripheralType, peripheralId);
                } else {
                    LOG.info("Found cached Bluetooth address {} for peripheralId {}", bluetoothAddress, peripheralId);
                    // With a known address no scan is made. The ScanOptions object is passed only
                    // so connectToBluetoothAddress can take its service UUIDs; a lock uses
                    // ConnectToBluetoothAddress and a keypad uses ConnectToKeypadSerial with its
                    // serial.
                    connectToBluetoothAddress(bluetoothAddress,
                            getConnectionOptions.getConnectionOptions.peripheralType == PeripheralInfo.PeripheralType.Lock ?
                                    new ScanOptions.ConnectToBluetoothAddress(bluetoothAddress)
                                    : new ScanOptions.ConnectToKeypadSerial(currentPeripheralId));
                }
                break;
            default:
                LOG.error("Unhandled state {} inside getConnection", state);
                ThreadUtil.runLaterOnMainThread(() -> getConnectionCallback.onGetConnectionFinished(null, GetConnectionError.BluetoothManagerState));
        }
    }

    /**
     * Returns an existing connection that is in the Connected_Authorized state, or null if no
     * such connection exists.
     */
    public synchronized AugustBluetoothAgent getWeakConnection() {
        if (state == State.Connected_Authorized) {
            return augustAgent;
        } else {
            return null;
        }
    }

    /**
     * Returns an existing connection that is in the Connected_Authorized state AND pertains to
     * the specified lockId, or null if no such connection exists.
     *
     * @param lockId
     * @return
     */
    public synchronized AugustBluetoothAgent getWeakConnection(String lockId) {

        AugustBluetoothAgent augustAgent = getWeakConnection();

        if (augustAgent == null) {
            return null;
        }

        String connectedLockId = augustAgent.getLockInfo().getLockId();
        // The lock id is compared ignoring case.
        if (!lockId.equalsIgnoreCase(connectedLockId)) {
            LOG.debug("GetWeakConnection for lockId '{}' failed because we're connected to lockId '{}'", lockId, connectedLockId);
            return null;
        }
        return augustAgent;
    }

    /**
     * Provides an indicator that you're done with a Bluetooth connection that was previously obtained
     * from getConnection(). Disconnects without any delay once the last reference is released.
     *
     * @param peripheralId
     * @param getConnectionCallback the same callback that was passed into getConnection()
     */
    public synchronized void releaseConnection(String peripheralId, GetConnectionCallback getConnectionCallback) {

        releaseConnection(peripheralId, getConnectionCallback, DEFAULT_DISCONNECT_DELAY_MS);
    }

    /**
     * Provides an indicator that you're done with a Bluetooth connection that was previously obtained
     * from getConnection().
     *
     * @param peripheralId
     * @param getConnectionCallback the same callback that was passed into getConnection()
     * @param disconnectDelayMs     Delay before disconnecting once the last reference is released.
     */
    public synchronized void releaseConnection(String peripheralId, GetConnectionCallback getConnectionCallback, int disconnectDelayMs) {

        if (peripheralId == null) {
            throw new IllegalArgumentException("releaseConnection requires that peripheralId != null");
        }
        if (getConnectionCallback == null) {
            throw new IllegalArgumentException("releaseConnection requires that getConnectionCallback != null. Perhaps you forgot to save your GetConnectionCallback?");
        }

        // Scan results come in as all uppercase.
        peripheralId = peripheralId.toUpperCase(Locale.ROOT);

        LOG.info("releaseConnection called for peripheral {}", peripheralId);

        LOG.info("state:{}", state);
        switch (state) {
            case Connecting:
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
            case Connected_StartingInitializationTask:
            case Connected_ReadingDeviceInfo:
            case Connected_Subscribing:
            case Connected_Authorizing:
            case Connected_Authorized:
                // A release for a different peripheral than the current one is ignored, as is a
                // callback that isn't registered, so releasing twice is harmless.
                if (!peripheralId.equals(currentPeripheralId)) {
                    LOG.warn("releaseConnection for peripheral {} called while we're in state {} for peripheral {}. This call will be ignored because it's not the right peripheralId", peripheralId, state, currentPeripheralId);
                    return;
                }
                if (!connectionKeeper.remove(getConnectionCallback)) {
                    LOG.warn("releaseConnection called with a GetConnectionCallback is not currently registered. This is probably a sign that you're calling releaseConnection multiple times, which is unnecessary.");
                    return;
                }
                // On the last reference the disconnect is delayed by disconnectDelayMs. The timer
                // re-checks the keeper when it fires, so if getConnection adds a reference first
                // (it also cancels the timer) the link stays. For example, release with 5000 ms
                // and getConnection again at 2000 ms keeps the connection open.
                if (connectionKeeper.size() == 0) {
                    LOG.info("This was the last reference to this connection. Disconnect will occur in {}ms if getConnection is not called before then.", disconnectDelayMs);
                    LOG.info("create disconnectTimeout, current value is {}", disconnectTimeout);
                    disconnectTimeout = new Runnable() {
                        @Override
                        public void run() {
                            synchronized (AugustBluetoothManager.this) {
                                LOG.info("inside disconnectTimeout, the object is {} an delay was {}", this, disconnectDelayMs);
                                disconnectTimeout = null;
                                LOG.info("inside disconnectTimeout, connectionCallbacks size is " + connectionKeeper.size());
                                if (connectionKeeper.isEmpty()) {
                                    LOG.info("It's been {} ms since the last connection was released. Disconnecting the BluetoothDevice", disconnectDelayMs);
                                    LOG.info("inside disconnectTimeout, state is {}", state);
                                    disconnect(GetConnectionError.Canceled);
                                } else {
                                    LOG.debug("Connection reference count = {} inside disconnectTimeout.  No need to disconnect anymore", connectionKeeper.size());
                                }
                            }
                        }
                    };
                    LOG.info("runLaterOnMainThread  disconnectTimeout({}) with {} delay", disconnectTimeout, disconnectDelayMs);
                    ThreadUtil.runLaterOnMainThread(disconnectTimeout, disconnectDelayMs);
                }
                break;
            case ProhibitingConnections:
            case BluetoothDisabled:
            case Idle_BluetoothEnabled:
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
            case Uninitialized:
            default:
                LOG.warn("releaseConnection called when AugustBluetoothManager is in state {}.  This call is ignored", state);
                break;
            // While disconnecting, a release refers to the peripheral queued next. Removing its
            // last reference drops the plan and the listener that would have connected it; the
            // peripheral being torn down is not affected.
            case Disconnecting:
                if (peripheralId.equals(nextPeripheralId)) {

                    if (!nextConnectionKeeper.remove(getConnectionCallback)) {
                        LOG.warn("releaseConnection for peripheral {} called with a GetConnectionCallback is not currently registered. This is probably a sign that you're calling releaseConnection multiple times, which is unnecessary.", peripheralId);
                        return;
                    }
                    if (nextConnectionKeeper.size() == 0) {
                        LOG.info("This was the last reference to this connection. We no longer need to connect to {} when the disconnect from {} finishes.", nextPeripheralId, currentPeripheralId);
                        nextPeripheralId = null;
                        nextGetConnectionOptions = null;
                        removeListener(nextConnectionListener);
                        nextConnectionListener = null;
                    }
                } else {
                    LOG.warn("releaseConnection for peripheral {} called when there is no connection in progress for this peripheral. This is probably a sign that you're calling releaseConnection multiple times, which is unnecessary.", peripheralId);
                }
        }
    }

    /**
     * Helper function for getConnection that scans for the peripheral.
     *
     * @param peripheralType
     * @param peripheralId
     */
    private synchronized void connectToPeripheral(PeripheralInfo.PeripheralType peripheralType, String peripheralId) {

        // The scanning state is entered before scanUnchecked because scanUnchecked rejects any
        // other state.
        switch (peripheralType) {
            case Lock:
                setState(State.Scanning_ForLockId);
                scanUnchecked(new ScanOptions.ConnectToLockId(peripheralId));
                break;
            case Keypad:
                setState(State.Scanning_ForKeypadSerial);
                scanUnchecked(new ScanOptions.ConnectToKeypadSerial(peripheralId));
                break;
            default:
                LOG.error("Unrecognized peripheralType {} inside connectToPeripheral", peripheralType);
                onGetConnectionFailed(GetConnectionError.LogicError);
        }
    }

    /**
     * Helper function for {@link #getConnection(String, ConnectionOptions, GetConnectionCallback)}.
     *
     * @param bluetoothAddress The address of a Bluetooth peripheral
     */
    private synchronized void connectToBluetoothAddress(String bluetoothAddress, ScanOptions scanOptions) {
        LOG.info("Connecting to Bluetooth device address = {}", bluetoothAddress);
        setState(State.Connecting);
        augustConnection = null;
        augustAgent = null;
        ConnectCallback callback = new ConnectCallback() {
            @Override
            public void disconnected() {
                onConnectionStateChangeMainThread(AugustBleManager.State.DISCONNECTED);
            }

            @Override
            public void fail() {
                disconnect(GetConnectionError.OutOfRange);
            }

            @Override
            public void connected() {
                // Entering Connected_StartingInitializationTask before starting the task lets
                // disconnect() cancel the task before it begins; the task's first guarded setState
                // requires exactly this state.
                setState(State.Connected_StartingInitializationTask);
                switch (getConnectionOptions.getConnectionOptions.peripheralType) {
                    case Lock:
                        initializationTask = new LockInitializationTask(getConnectionOptions.lockType);
                        break;
                    case Keypad:
                        initializationTask = new KeypadInitializationTask();
                        break;
                    default:
                        LOG.error("Unrecognized peripheralType {} inside onServicesDiscovered", getConnectionOptions.getConnectionOptions.peripheralType);
                        onGetConnectionFailed(GetConnectionError.LogicError);
                        return;
                }
                ThreadUtil.runNowInBackground(initializationTask);
            }
        };
        // The service UUIDs used for this connection come from the passed scan options.
        augustBluetoothManager.connect(bluetoothAddress,scanOptions.toServiceUuids(),callback,dataCallback);
    }

    /**
     * Adds a listener that notifies us when AugustBluetoothManager transitions out of Disconnecting, and then
     * calls getConnection for the next peripheral. Internal state used when transitioning from one peripheral to another.
     *
     * @param desiredPeripheralId
     * @param connectionOptions
     * @param getConnectionCallback
     */
    private void addListenerToConnectAfterDisconnect(final String desiredPeripheralId, ConnectionOptions connectionOptions, final GetConnectionCallback getConnectionCallback) {

        if (nextPeripheralId != null) {
            LOG.warn("Changing nextPeripheralId from {} to {}. There's probably a logic error in getConnection.", nextPeripheralId, desiredPeripheralId);
        }
        nextPeripheralId = desiredPeripheralId;
        nextGetConnectionOptions = connectionOptions;

        nextConnectionKeeper.clear();
        nextConnectionKeeper.add(getConnectionCallback);

        nextConnectionListener = new Listener() {
            @Override
            public void onBluetoothManagerStateChanged(State oldState, State newState) {
                synchronized (AugustBluetoothManager.this) {
                    if (oldState == State.Disconnecting) {

                        removeListener(this);
                        if (newState == State.Idle_BluetoothEnabled) {
                            // The plan may have been dropped or replaced by a release or a failure
                            // while waiting; then nothing is replayed.
                            if (desiredPeripheralId.equals(nextPeripheralId)) {
                                LOG.info("Disconnect is complete. Now attempting to connect to peripheral {}. There are {} callbacks; we'll call getConnection for each of them", nextPeripheralId, nextConnectionKeeper.size());
                                for (GetConnectionCallback callback : nextConnectionKeeper.getConnection()) {
                                    getConnection(nextPeripheralId, nextGetConnectionOptions, callback);
                                }
                                // The plan is cleared only after the loop, because the loop reads
                                // nextPeripheralId and nextGetConnectionOptions.
                                nextPeripheralId = null;
                                nextGetConnectionOptions = null;
                                nextConnectionListener = null;
                                nextConnectionKeeper.clear();
                            } else {
                                LOG.warn("There's no longer a need to connect to peripheral {} because nextPeripheralId = {} with {} references", desiredPeripheralId, nextPeripheralId, nextConnectionKeeper.size());
                            }
                        } else {
                            LOG.warn("Unexpected state change from {} to {} inside addListenerToConnectAfterDisconnect when switching from one peripheral to another. getConnection has failed", oldState, newState);
                            onGetConnectionFailed(desiredPeripheralId, GetConnectionError.ConnectedToOtherPeripheral);
                        }
                    } else {
                        switch (newState) {
                            case BluetoothDisabled:
                            case ProhibitingConnections:
                            case Scanning_AllLocks:
                            case Scanning_AllKeypads:
                            case Uninitialized:
                                LOG.warn("Unexpected state change from {} to {} inside addListenerToConnectAfterDisconnect when switching from one peripheral to another. getConnection has failed", oldState, newState);
                                removeListener(this);
                                onGetConnectionFailed(desiredPeripheralId, GetConnectionError.ConnectedToOtherPeripheral);
                                break;
                        }
                    }
                }
            }
        };
        addListener(nextConnectionListener);
    }

    /**
     * Adds a listener that notifies us when AugustBluetoothManager transitions out of Disconnecting, and then
     * starts the scan for devices.
     *
     * @param scanOptions
     */
    private void addListenerToScanAfterDisconnect(ScanOptions scanOptions) {
        if (nextScanListener != null) {
            LOG.warn("nextScanListener should be null at start of addListenerToScanAfterDisconnect. This will likely result in one or both of the scans failing");
        }
        ScanOptions.AllDevices allDevices = (ScanOptions.AllDevices) scanOptions;
        final ScanFinishedCallback scanFinishedCallback = allDevices.scanFinishedCallback;

        nextScanListener = new Listener() {
            @Override
            public void onBluetoothManagerStateChanged(State oldState, State newState) {
                synchronized (AugustBluetoothManager.this) {
                    // Set to null by cancelScan, or by this listener itself once it has acted,
                    // while a notification was already posted.
                    if (nextScanListener == null) {
                        LOG.warn("nextScanListener = null, which means that the scan was cancelled before we could start it");
                        removeListener(this);
                        return;
                    }
                    if (oldState == State.Disconnecting) {

                        removeListener(this);
                        nextScanListener = null;
                        if (newState == State.Idle_BluetoothEnabled) {
                            scanForDevices(scanOptions);
                        } else {
                            LOG.warn("Unexpected state change from {} to {} inside addListenerToScanAfterDisconnect. The scan has failed", oldState, newState);
                            scanFinishedCallback.onScanFinished(null);
                        }
                    } else {
                        switch (newState) {
                            case BluetoothDisabled:
                            case ProhibitingConnections:
                            case Scanning_AllLocks:
                            case Scanning_AllKeypads:
                            case Uninitialized:
                                LOG.warn("Unexpected state change from {} to {} inside addListenerToScanAfterDisconnect. The scan has failed", oldState, newState);
                                removeListener(this);
                                nextScanListener = null;
                                scanFinishedCallback.onScanFinished(null);
                                break;
                        }
                    }
                }
            }
        };
        addListener(nextScanListener);
    }

    /**
     * Handles exceptions that occurred inside {@link #initializationTask}.  Picks a
     * GetConnectionError based on the state the task failed in and disconnects.
     *
     * @param exception
     */
    private synchronized void onInitializationTaskFailed(Exception exception) {
        State previousState = getState();
        if (exception instanceof InterruptedException) {
            LOG.warn("InitializationTask was interrupted. This typically occurs when canceling a getConnection attempt or if we had to stop initialization and re-run discovery");
        } else {
            LOG.error("Failed to initialize/secure AugustBluetoothConnection.  state = {}", previousState, exception);
        }

        switch (previousState) {
            case BluetoothDisabled:
            case Idle_BluetoothEnabled:
                // Do nothing. The failure is only logged.
                break;
            case ProhibitingConnections:
                // prohibitConnections interrupted the task, so the link is dropped here and the
                // waiting callers are answered.
                close();
                augustConnection = null;
                keypadConnection = null;
                onGetConnectionFailed(getConnectionError);
                break;
            case Connected_StartingInitializationTask:
                disconnectByDroppingConnection();
                break;
            case Connected_ReadingDeviceInfo:
            case Connected_Subscribing:
                if (getConnectionError == null) {
                    getConnectionError = GetConnectionError.BluetoothGattService;
                }
                disconnectByDroppingConnection();
                break;
            case Connected_Authorizing:
                if (getConnectionError == null) {
                    if (exception instanceof BluetoothConnectionException) {
                        getConnectionError = GetConnectionError.OutOfRange;
                    } else {
                        getConnectionError = GetConnectionError.AuthorizationFailed;
                    }
                }
                disconnect(getConnectionError);
                break;
            default:
                LOG.warn("Unhandled state {} inside InitializationTask exception handler", previousState);
                disconnect(getConnectionError);
        }
    }

    /**
     * Start to disconnect from the peripheral, e.g. when the last connection was released,
     * when switching to another peripheral or when prohibitConnections() is called.
     * Calls in an idle, disabled, prohibiting or disconnecting state are ignored.
     */
     synchronized void disconnect(GetConnectionError reason) {

        LOG.info("inside disconnect, state is {}",state);

        switch (state) {
            case BluetoothDisabled:
            case ProhibitingConnections:
            case Disconnecting:
            case Idle_BluetoothEnabled:
            case Uninitialized:
                LOG.warn("Disconnect called while AugustBluetoothManager is already in state {}. This duplicate call will be ignored", state);
                return;
            default:
                // We're in a valid state to disconnect
        }
        getConnectionError = reason;

        LOG.info("Disconnect called while in state {} with reason = {}", state, reason);

        LOG.info("inside disconnect, cancel disconnectTimeout for object: {}", disconnectTimeout);
        ThreadUtil.cancel(disconnectTimeout);
        disconnectTimeout = null;

        switch (state) {
            case Connecting:
                LOG.debug("The connection attempt to lockId '{}' will be cancelled", currentPeripheralId);
                ThreadUtil.cancel(connectGattRunnable);
                ThreadUtil.cancel(connectTimeout);
                disconnectByDroppingConnection();
                break;
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
                // A scan for a connection is stopped synchronously: the state passes through
                // Disconnecting back to idle, which triggers listeners waiting for the end of
                // Disconnecting, and then the callbacks are answered with the reason.
                stateBeforeDisconnecting = getState();
                setState(State.Disconnecting);
                cancelScanUnchecked();
                resetState();
                onGetConnectionFailed(reason);
                break;
            case Connected_StartingInitializationTask:
                disconnectByDroppingConnection();
                LOG.debug("The initializationTask for lockId '{}' will be cancelled before it starts", currentPeripheralId);
                // The link is dropped first; the task is then cancelled before it can start.
                ThreadUtil.cancel(initializationTask);
                break;
            case Connected_ReadingDeviceInfo:
            case Connected_Subscribing:
            case Connected_Authorizing:
                // While the task runs, the state is left unchanged here; if cancelling makes the
                // task fail, its catch block calls onInitializationTaskFailed, which finishes the
                // teardown. Without a task the link is dropped directly.
                if (initializationTask != null) {
                    LOG.debug("The initializationTask for lockId '{}' will be interrupted", currentPeripheralId);
                    ThreadUtil.cancel(initializationTask);
                } else {
                    disconnectByDroppingConnection();
                }
                break;
            case Connected_Authorized:
                LOG.info("inside disconnect, getConnectionOptions.peripheralType: {}",getConnectionOptions.getConnectionOptions.peripheralType);
                // A lock goes through disconnectBySendingCommand and a keypad drops the link
                // directly.
                switch (getConnectionOptions.getConnectionOptions.peripheralType) {
                    case Lock:
                        disconnectBySendingCommand();
                        break;
                    case Keypad:
                        disconnectByDroppingConnection();
                        break;
                    default:
                        LOG.warn("Unrecognized peripheralType {} inside onCharacteristicChanged", getConnectionOptions.getConnectionOptions.peripheralType);
                        disconnectByDroppingConnection();
                }
                break;
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
            default:
                LOG.error("Unhandled state {} inside disconnect", state);
        }
    }

    /**
     * Disconnects without sending a command to the remote peripheral, and completes the
     * disconnect after a short delay.
     */
    private synchronized void disconnectByDroppingConnection() {
        if (getState() != State.Disconnecting) {
            stateBeforeDisconnecting = getState();
        }
        setState(State.Disconnecting);
        LOG.info("Dropping the connection to lockId '{}'", currentPeripheralId);
        close();
        ThreadUtil.runLaterOnMainThread(disconnectingRunnable = () -> {
            synchronized (AugustBluetoothManager.this) {
                if (getState() == State.Disconnecting) {
                    LOG.info("It's been {}ms since we tried to disconnect using BluetoothGatt. Now completing the disconnect", 500);
                    onDisconnected();   //절단 완료!
                } else {
                    LOG.warn("Unexpected state {} inside disconnectingRunnable. This call will be ignored", getState());
                }
            }
        }, 500L);
    }

    /**
     * Not synchronized; it only asks the underlying manager to disconnect.
     */
    private void close() {
        augustBluetoothManager.disconnect();
    }

    /**
     * Meant to send a disconnect command to the lock; no command is sent yet, so this always
     * falls back to dropping the connection.
     */
    private synchronized void disconnectBySendingCommand() {
        if (getState() != State.Disconnecting) {
            stateBeforeDisconnecting = getState();
        }
        setState(State.Disconnecting);
        LOG.debug("Sending disconnect command to peripheral '{}'", currentPeripheralId);
        try {
            switch (getConnectionOptions.getConnectionOptions.peripheralType) {
                case Lock:
                    LOG.info("disconnectBySendingCommand, sendDisconnect");
                    break;
                default:
                    break;
            }
            LOG.warn("Unrecognized peripheralType {} inside disconnectBySendingCommand. Falling back to dropping the connection", getConnectionOptions.getConnectionOptions.peripheralType);
            disconnectByDroppingConnection();
        } catch (Exception e) {
            LOG.warn("Failed to send disconnect command.  Falling back to BluetoothGatt.disconnect()", e);
            ThreadUtil.cancel(disconnectCommandFailedRunnable);
            disconnectByDroppingConnection();
        }
    }

    /**
     * Cleans up after a disconnect, resets the state and notifies the interested clients.
     */
    private synchronized void onDisconnected() {

        LOG.debug("onDisconnected - cleaning up member variables with state={}, stateBeforeDisconnecting={}", getState(), stateBeforeDisconnecting);

        // Cancel any tasks that are scheduled to run
        switch (getState()) {
            case Connected_StartingInitializationTask:
            case Connected_ReadingDeviceInfo:
            case Connected_Subscribing:
            case Connected_Authorizing:
                ThreadUtil.cancel(initializationTask);
                break;
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
                ThreadUtil.cancel(scanLaterRunnable);
                scanLaterRunnable = null;
                break;

            case Connecting:
                ThreadUtil.cancel(connectGattRunnable);
                ThreadUtil.cancel(connectTimeout);
                break;

            case Connected_Authorized:
                ThreadUtil.cancel(disconnectTimeout);
                break;

            case Disconnecting:
                ThreadUtil.cancel(disconnectCommandFailedRunnable);
                ThreadUtil.cancel(disconnectingRunnable);
        }

        // Get rid of whatever was left of the Bluetooth connection
        close();
        augustConnection = null;
        augustAgent = null;
        keypadConnection = null;


        // Null when CONNECTED cleared it, so the state at this moment is used instead.
        if (stateBeforeDisconnecting == null) {
            stateBeforeDisconnecting = getState();
        }
        // Example: a link lost during Connected_Subscribing with no error set gives
        // BluetoothGattService, during Connected_Authorizing gives AuthorizationFailed, and
        // anything else gives OutOfRange.
        if (getConnectionError == null) {
            switch (stateBeforeDisconnecting) {
                case Connected_ReadingDeviceInfo:
                case Connected_Subscribing:
                    getConnectionError = GetConnectionError.BluetoothGattService;
                    break;
                case Connected_Authorizing:
                    getConnectionError = GetConnectionError.AuthorizationFailed;
                    break;
                default:
                    getConnectionError = GetConnectionError.OutOfRange;
            }
        }

        // Set a new state and handle callbacks/listeners
        switch (stateBeforeDisconnecting) {
            // No resetState here, so the state stays ProhibitingConnections; only the peripheral
            // and its references are forgotten.
            case ProhibitingConnections:
                currentPeripheralId = null;
                connectionKeeper.clear();
                break;
            case Connecting:
            case Connected_StartingInitializationTask:
            case Connected_ReadingDeviceInfo:
            case Connected_Subscribing:
            case Connected_Authorizing:
                // A failure during the connection process answers the callbacks (which also clears
                // the keeper and currentPeripheralId) and then falls through into the
                // Connected_Authorized case, whose resetState and clearing then change nothing.
                LOG.info("State {} is part of the getConnection process.  getConnection has failed", stateBeforeDisconnecting);
                resetState();
                onGetConnectionFailed(getConnectionError);
            // Holders of an authorized connection get no GetConnectionCallback here; the state
            // returns to idle and their references are dropped.
            case Connected_Authorized:
                resetState();
                currentPeripheralId = null;
                connectionKeeper.clear();
                break;
            case Disconnecting:
                // FIXME: Might this happen if bluetooth was disabled while scanning for devices?
                resetState();
                currentPeripheralId = null;
                connectionKeeper.clear();
                break;
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
                // Scans end through the scan failure handler, which resets the state and answers
                // the scan's caller.
                onAugustScanFailed();   // This will reset state
                break;
            default:
                LOG.warn("Unexpected stateBeforeDisconnecting {} inside onDisconnected", stateBeforeDisconnecting);
                resetState();
                currentPeripheralId = null;
                LOG.info("onDisconnected, default but it is {}, connectionCallbacks size is {}",stateBeforeDisconnecting,connectionKeeper.size());
                connectionKeeper.clear();
                break;
        }
    }

    /**
     * Dispatches an "onGetConnectionFailed" callback to the interested clients.
     *
     * @param peripheralId
     * @param getConnectionError
     */
    private synchronized void onGetConnectionFailed(String peripheralId, GetConnectionError getConnectionError) {

        if (getConnectionError != null) {
            this.getConnectionError = getConnectionError;
        }
        GetConnectionError error = this.getConnectionError;

        ConnectionKeeper keeperToNotify;
        if (peripheralId != null && peripheralId.equals(currentPeripheralId)) {
            // This is the most common code path.  The failure concerns the current peripheral
            currentPeripheralId = null;
            LOG.info("onGetConnectionFailed, assign connectionCallbacks to something else which also might be cleared");
            keeperToNotify = connectionKeeper;
        } else if (peripheralId != null && peripheralId.equals(nextPeripheralId)) {
            // There was an error trying to connect to the next peripheral
            nextPeripheralId = null;
            nextGetConnectionOptions = null;
            removeListener(nextConnectionListener);
            nextConnectionListener = null;
            keeperToNotify = nextConnectionKeeper;
        } else {
            // There was an error in maintaining state.  This should not be happening
            LOG.warn("GetConnection finished with error {} for peripheral {}. But we have no callbacks for this lockId.", getConnectionError, peripheralId);
            return;
        }

        currentPeripheralId = null;
        LOG.warn("GetConnection finished with error {} for peripheral {}.  The {} GetConnectionCallbacks will be called", error, peripheralId, keeperToNotify.size());

        // Copy the callbacks so that clearing the keeper doesn't affect the iteration
        Set<GetConnectionCallback> callbacks = new HashSet<GetConnectionCallback>(keeperToNotify.getConnection());
        keeperToNotify.clear();
        for (final GetConnectionCallback callback : callbacks) {
            ThreadUtil.runNowOnMainThread(() -> {
                LOG.debug("Calling back {}.onGetConnectionFinished(null, {})", callback, error);
                callback.onGetConnectionFinished(null, error);
            });
        }

    }

    /**
     * Similar to {@link #onGetConnectionFailed(String, GetConnectionError)}, but uses the current lockId
     *
     * @param getConnectionError
     */
    private synchronized void onGetConnectionFailed(GetConnectionError getConnectionError) {
        onGetConnectionFailed(currentPeripheralId, getConnectionError);
    }

    /**
     * Stops scans and drops connections (and pending connection operations like
     * {@link #scanForDevices(ScanOptions scanOptions)} and
     * {@link #getConnection(String, ConnectionOptions, GetConnectionCallback)}), and blocks
     * new ones until {@link #endProhibition(Object)} is called.
     *
     * @return a handle to pass into {@link #endProhibition(Object)}. Returns null if prohibitConnections()
     * cannot be performed in the current state.
     */
    public synchronized Object prohibitConnections() {
        LOG.warn("prohibitConnections - This will prevent any Bluetooth operations until endProhibition is called");
        switch (state) {
            case BluetoothDisabled:
            case Disconnecting:
            case Idle_BluetoothEnabled:
            case Uninitialized:
                break;
            case Connecting:
            case Connected_StartingInitializationTask:
            case Connected_ReadingDeviceInfo:
            case Connected_Subscribing:
                // disconnect() moves to Disconnecting and the state is then replaced by
                // ProhibitingConnections below, so the 500 ms completion runnable finds another
                // state and does nothing; later cleanup comes from a DISCONNECTED event or from
                // the initialization task's failure handler.
                disconnect(GetConnectionError.Canceled);
                break;
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
                cancelScanUnchecked();
                // The state changes before the callbacks are answered with Canceled, so a
                // getConnection retried from a callback finds ProhibitingConnections and fails.
                setState(State.ProhibitingConnections);
                onGetConnectionFailed(GetConnectionError.Canceled);
                break;
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
                // cancelScan returns the state to idle without calling the scan-finished callback.
                cancelScan();
                break;
            case ProhibitingConnections:
                // prohibitConnections() has already been called
                LOG.warn("Can't prohibitConnections because we're already in state {}", state);
                return null;
            case Connected_Authorizing:
            case Connected_Authorized:
                // A running initialization task is cancelled before disconnecting with
                // BluetoothManagerState.
                if (initializationTask != null) {
                    ThreadUtil.cancel(initializationTask);
                }
                disconnect(GetConnectionError.BluetoothManagerState);
                break;
            default:
                LOG.error("Unhandled state %s inside prohibitConnections", state);
                return null;
        }
        setState(State.ProhibitingConnections);
        return prohibitConnectionsHandle = new Object();
    }

    /**
     * Resumes normal operation of AugustBluetoothManager.  Undoes the work of {@link #prohibitConnections()}.
     * <p>
     * The handle returned by prohibitConnections() must be passed into this function as the
     * prohibitConnectionsHandle argument.
     *
     * @param prohibitConnectionsHandle
     */
    public synchronized void endProhibition(Object prohibitConnectionsHandle) {
        if (state == State.ProhibitingConnections) {
            if (!this.prohibitConnectionsHandle.equals(prohibitConnectionsHandle)) {
                throw new IllegalArgumentException("endProhibition called with the wrong prohibitConnectionsHandle.  You need to use the same handle that was returned by prohibitConnections()");
            }
            LOG.info("endProhibition - Resuming normal Bluetooth operation");
            if (augustBluetoothManager.getOn()) {
                setState(State.Idle_BluetoothEnabled);
            } else {
                setState(State.BluetoothDisabled);
            }
        } else {
            LOG.warn("endProhibition called when in state {}.  This call will be ignored", state);
        }
    }
    // endregion

    /**
     * Requests an MTU size and blocks until the request is answered.  The ATT header size is
     * added to the requested size and subtracted from the answer.
     *
     * @param mtuSize
     * @return the MTU size that will be used
     */
    public synchronized int setMTUAndWait(final int mtuSize) {
        final int mtuSizeWithHeader = mtuSize+ATT_MTU_SIZE;
        LOG.debug("Requesting an MTU size of {}", mtuSize);
        final AtomicBoolean isSet = new AtomicBoolean();
        LOG.error("gatt setMTUAndWait before");
        ThreadUtil.runNowOnBleExecutorBlocking(() -> {
                CountDownLatch refreshCompleteLatch = new CountDownLatch(1);
                augustBluetoothManager.setMtu(mtuSizeWithHeader, i -> {
                    mtuValue.set(i);
                    isSet.set(true);
                    refreshCompleteLatch.countDown();
                });
                try {
                    refreshCompleteLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }, "refreshAndroidBluetoothCache");
        LOG.error("gatt setMTUAndWait after");
        LOG.debug("Requesting an MTU size of {} with response {}, {}", mtuSize, mtuValue.get(), toString());

        return mtuValue.get()-ATT_MTU_SIZE;
    }
    /**
     * The last reported MTU including the header, shared across calls.
     */
    private final AtomicInteger mtuValue = new AtomicInteger();;
    /**
     * Writes are allowed while authorizing (the security handshake), when authorized, and while
     * disconnecting or prohibiting; other states throw BluetoothConnectionException. The write
     * completion is forwarded to augustConnection.
     */
    protected synchronized void writeCharacteristic(ServiceUUID.ServicePair characteristic, byte[] value) throws  BluetoothConnectionException {
        switch (getState()) {
            case ProhibitingConnections:
            case Connected_Authorizing:
            case Connected_Authorized:
            case Disconnecting:
                // Good state
                break;
            default:
                throw new BluetoothConnectionException("Can't writeCharacteristic while in state %s", getState());
        }
        augustBluetoothManager.write(characteristic , value, () -> {
            augustConnection.onCharacteristicWrite();
        });


    }
    private synchronized void onConnectionStateChangeMainThread(AugustBleManager.State newState) {

        // CONNECTED is expected only while Connecting: it cancels the connect timer and clears
        // stateBeforeDisconnecting, so a later teardown records the state current at that time. In
        // the other listed states it is ignored.
        switch (newState) {
            case CONNECTED:
                switch (state) {
                    case Connecting:
                        // This is the most common code path
                        ThreadUtil.cancel(connectTimeout);
                        stateBeforeDisconnecting = null;
                        break;
                    case Scanning_ForLockId:
                    case Scanning_ForKeypadSerial:
                    case Scanning_ForBluetoothAddress:
                    case Scanning_LockInUse:
                    case Connected_StartingInitializationTask:
                    case Connected_ReadingDeviceInfo:
                    case Connected_Subscribing:
                    case Connected_Authorizing:
                    case Connected_Authorized:
                    case Scanning_AllLocks:
                    case Scanning_AllKeypads:
                    case Idle_BluetoothEnabled:
                        LOG.warn("Got BluetoothGatt.STATE_CONNECTED callback when in state {}. Assuming that this is a spurious announcement from Android.  Ignoring it.", state);
                        break;
                    default:
                        // Better to disconnect than to leave a connection open in an unexpected state
                        LOG.warn("Got BluetoothGatt.STATE_CONNECTED callback when in state {}.  Something is wrong with state machine.  Disconnecting", state);
                       disconnect(null);
                }
                break;
            case DISCONNECTED:
                switch (state) {
                    case Idle_BluetoothEnabled:
                    case BluetoothDisabled:
                        // Nothing to clean up
                        break;
                    // Losing the link before it is established is reported as AndroidSdk.
                    case Connecting:
                        getConnectionError = GetConnectionError.AndroidSdk;
                        stateBeforeDisconnecting = state;
                        onDisconnected();
                        break;
                    case Disconnecting:
                        // We asked for the disconnect and it has finished
                        onDisconnected();
                        break;
                    case ProhibitingConnections:
                    case Connected_StartingInitializationTask:
                    case Connected_ReadingDeviceInfo:
                    case Connected_Subscribing:
                    case Connected_Authorizing:
                    case Connected_Authorized:
                    default:
                        // Recording the current state lets onDisconnected pick the error; for
                        // example, a link lost during Connected_Subscribing with no error set
                        // fails the attempt with BluetoothGattService.
                        stateBeforeDisconnecting = state;
                        // May have finished disconnecting or lost range
                        onDisconnected();
                }
                break;
            default:
                // Nothing to do
                break;
        }
    }

    /**
     * Not synchronized; each branch reads its connection field once into a local so the null check
     * and the call use the same object. Notifications arriving before the connection object exists
     * are logged and dropped.
     */
    private void onCharacteristicChangedMainThread(ServiceUUID.ServicePair characteristic, byte[] value) {
        LOG.trace("onCharacteristicChanged - main thread");

        switch (getConnectionOptions.getConnectionOptions.peripheralType) {
            case Lock: {
                AugustBluetoothConnection connection = augustConnection;
                if (connection != null) {
                    connection.onCharacteristicChanged(characteristic, value);
                } else {
                    LOG.warn("Got onCharacteristicChanged for characteristic {} while in state {} (augustConnection = null). This event will be ignored", characteristic, getState());
                }
            }
            break;
            case Keypad: {
                KeypadConnection connection = keypadConnection;
                if (connection != null) {
                    connection.onCharacteristicChanged(characteristic, value);
                } else {
                    LOG.warn("Got onCharacteristicChanged for characteristic {} while in state {} (keypadConnection = null). This event will be ignored", characteristic, getState());
                }
            }
                break;
            default:
                LOG.warn("Unrecognized peripheralType {} inside onCharacteristicChanged", getConnectionOptions.getConnectionOptions.peripheralType);
        }

    }

    /**
     * Runs on a background thread after connecting: read firmware version, read serial number,
     * create the connection, run the security handshake, then publish the agent. Each step is
     * entered with a guarded setState, so a teardown in between makes the next step throw; every
     * exception ends in onInitializationTaskFailed.
     */
    private class LockInitializationTask implements Runnable {

        private final LockInfo.LockType lockType;

        public LockInitializationTask(LockInfo.LockType lockType){
            this.lockType = lockType;
        }
        @Override
        public void run() {

            try {
                LOG.debug("The LockInitializationTask is running");
                setState(State.Connected_ReadingDeviceInfo, new State[]{State.Connected_StartingInitializationTask});

                // Get the firmware version

                final String[] firmware = new String[1];
                final CountDownLatch readFirmwareRevisionLatch = new CountDownLatch(1);
                augustBluetoothManager.read( new ServiceUUID.ServicePair(BluetoothUUIDs.DEVICE_INFORMATION_SERVICE, BluetoothUUIDs.FIRMWARE_VERSION_CHARACTERISTIC, ServiceUUID.ServiceType.READ)
                        , value -> {
                            firmware[0] = value;
                            readFirmwareRevisionLatch.countDown();
                        });
                // Waits without a timeout; a null value is replaced by "unknown".
                readFirmwareRevisionLatch.await();
                if (firmware[0] == null) {
                    LOG.warn("Could not determine the firmware version for peripheral {}", currentPeripheralId);
                    firmware[0] = "unknown";
                }
                // The cache has to hold a LockInfo for currentPeripheralId here, since the result
                // is used without a null check.
                LockInfo lockInfo = PeripheralInfoCache.getInstance().getLockInfo(currentPeripheralId);
                lockInfo.setBluetoothFirmwareVersion(firmware[0]);

                // Get the serial number

                final String[] serialNumber = new String[1];
                final CountDownLatch readSerialNumber = new CountDownLatch(1);
                augustBluetoothManager.read(new ServiceUUID.ServicePair(BluetoothUUIDs.DEVICE_INFORMATION_SERVICE, BluetoothUUIDs.SERIAL_NUMBER_CHARACTERISTIC, ServiceUUID.ServiceType.READ), value -> {
                    serialNumber[0] = value;
                    readSerialNumber.countDown();
                });
                readSerialNumber.await();
                if (serialNumber[0] == null) {
                    LOG.warn("Could not determine the serial number for peripheral {}", currentPeripheralId);
                    serialNumber[0] = "unknown";
                } else {
                    // Scrub special characters
                    String scrubbed = serialNumber[0].replaceAll("[^a-zA-Z0-9]", "");
                    if (scrubbed.length() != serialNumber[0].length()) {
                        LOG.debug("Serial number '{}' was scrubbed to '{}'", serialNumber, scrubbed);
                        serialNumber[0] = scrubbed;
                    }
                }
                lockInfo.setSerialNumber(serialNumber[0]);

                // Subscribe to notifications

                setState(State.Connected_Subscribing, new State[]{State.Connected_ReadingDeviceInfo});
                initializeAugustConnection();

                // Perform the security handshake.  It throws if the handshake fails.

                setState(State.Connected_Authorizing, new State[]{State.Connected_Subscribing});
                // Throws when the handshake fails, which lands in the catch block below.
                augustConnection.encryption.securityHandshake(augustConnection, currentPeripheralId);

                // If we reach this line without an exception being thrown, then the connection is authorized
                synchronized (AugustBluetoothManager.this) {
                    // Checked again under the monitor because a disconnect may have changed the
                    // state during the handshake; a changed state turns into an exception and the
                    // normal failure path.
                    if (getState() == State.Connected_Authorizing) {
                        LOG.info("This is expected; the state hasn't changed since we entered this synchronized block");
                    } else {
                        throw new BluetoothConnectionException("Bluetooth state is %s after the August Security Handshake", getState());
                    }

                    LOG.info("GetConnection finished successfully for lockId {}. The connection is authorized. Clients can now use the BluetoothAgent to operate the peripheral. Other tasks like LockInfo.RefreshTask will continue to run in the background", currentPeripheralId);
                    setState(State.Connected_Authorized);
                    PeripheralInfoCache.getInstance().putPeripheralInfo(lockInfo);
                    // The agent exists before the loop so every callback registered while
                    // initializing receives the same agent.
                    augustAgent = new AugustBluetoothAgent(lockInfo, augustConnection,lockType);
                    // Call back to all the "clients".
                    for (GetConnectionCallback callback : connectionKeeper.getConnection()) {
                        AugustBluetoothAgent agent = augustAgent;
                        ThreadUtil.runLaterOnMainThread(() -> callback.onGetConnectionFinished(agent, null));
                    }
                }
            } catch (Exception e) {
                // Cleared before the handler so disconnect() drops the link instead of trying to
                // cancel this task.
                initializationTask = null;
                onInitializationTaskFailed(e);
            }
        }

        private void initializeAugustConnection() {
            augustConnection = new AugustBluetoothConnection(augustBluetoothManager.getServices());
        }

    }

    /**
     * Same sequence as the lock task, but authorization is asynchronous: the task listens for
     * keypad state changes and waits on authorizationDoneLatch, which opens on INIT, ERROR or
     * AUTHENTICATED, or when startAuthorization throws. Only AUTHENTICATED counts as success.
     */
    private class KeypadInitializationTask implements Runnable, KeypadConnection.Listener {
        private final CountDownLatch authorizationDoneLatch = new CountDownLatch(1);

        public void run() {
            try {
                LOG.debug("The KeypadInitializationTask is running");
                setState(State.Connected_ReadingDeviceInfo, new State[]{State.Connected_StartingInitializationTask});

                // Get the firmware version

                final String[] firmware = new String[1];
                final CountDownLatch readFirmwareRevisionLatch = new CountDownLatch(1);
                augustBluetoothManager.read(new ServiceUUID.ServicePair(BluetoothUUIDs.DEVICE_INFORMATION_SERVICE, BluetoothUUIDs.FIRMWARE_VERSION_CHARACTERISTIC, ServiceUUID.ServiceType.READ), value -> {
                    firmware[0] = value;
                    readFirmwareRevisionLatch.countDown();
                });
                readFirmwareRevisionLatch.await();
                KeypadInfo keypadInfo = PeripheralInfoCache.getInstance().getKeypadInfo(currentPeripheralId);
                // Unlike the lock task, a null firmware value is stored unchanged.
                keypadInfo.setFirmwareVersion(firmware[0]);

                // Subscribe to notifications

                setState(State.Connected_Subscribing, new State[]{State.Connected_ReadingDeviceInfo});
                initializeKeypadConnection(keypadInfo);

                // Perform the authorization.

                keypadConnection.addListener(this); // We get the result of the authorization request via state change notification
                setState(State.Connected_Authorizing, new State[]{State.Connected_Subscribing});

                // Authorization is started on the main thread while this task waits on the latch.
                ThreadUtil.runNowOnMainThread(() -> {
                    try {
                        keypadConnection.startAuthorization();
                    } catch (BluetoothMessagingException e) {
                        LOG.error("Failed to start keypad authorization", e);
                        authorizationDoneLatch.countDown();
                    }
                });
                authorizationDoneLatch.await();
                keypadConnection.removeListener(this);

                // Any state other than AUTHENTICATED after the latch opens, including a failed
                // start, becomes an exception and fails the connection.
                if (keypadConnection.getState() != KeypadConstants.AkState.AK_STATE_AUTHENTICATED) {
                    throw new BluetoothMessagingException("AkState %s after authorization means that authorization failed", keypadConnection.getState());
                }

                // If we reach this line without an exception being thrown, then the connection is authorized
                synchronized (AugustBluetoothManager.this) {
                    if (getState() == State.Connected_Authorizing) {
                        LOG.info("This is expected; the state hasn't changed since we entered this synchronized block");
                    } else {
                        throw new BluetoothConnectionException("Bluetooth state is %s after authorization", getState());
                    }

                    LOG.info("GetConnection finished successfully for keypad {}. The connection is authorized. Clients can now use the KeypadConnection to operate the peripheral. ", currentPeripheralId);
                    setState(State.Connected_Authorized);
                    PeripheralInfoCache.getInstance().putPeripheralInfo(keypadInfo);
                    // Call back to all the "clients".
                    for (GetConnectionCallback callback : connectionKeeper.getConnection()) {
                        KeypadConnection connection = keypadConnection;
                        ThreadUtil.runLaterOnMainThread(() -> callback.onGetConnectionFinished(connection, null));

                    }
                }
            } catch (Exception e) {
                initializationTask = null;
                onInitializationTaskFailed(e);
            }
        }

        private void initializeKeypadConnection(KeypadInfo keypadInfo) throws BluetoothException {
            LOG.debug("Subscribing to the characteristics of the August Keypad Service");

            keypadConnection = new KeypadConnection(augustBluetoothManager.getServices(), keypadInfo);
        }

        @Override
        public void onKeypadStateChanged(KeypadConstants.AkState oldState, KeypadConstants.AkState newState) {
            // Other keypad states leave the task waiting.
            switch (newState) {
                case AK_STATE_INIT:
                case AK_STATE_ERROR:
                case AK_STATE_AUTHENTICATED:
                    authorizationDoneLatch.countDown();
            }
        }

        @Override
        public void onKeypadOtaStateChanged(KeypadConstants.AkOtaState oldState, KeypadConstants.AkOtaState newState) {
        }



        @Override
        public void onKeypadOtaProgress(float percentComplete) {
        }
    }

    /**
     * Not synchronized; it returns the value left by the last teardown, or null after a CONNECTED
     * event cleared it.
     */
    public State getStateBeforeDisconnecting()
    {
        return stateBeforeDisconnecting;
    }
}
