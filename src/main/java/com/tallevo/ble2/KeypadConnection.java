/*
 * Runs a Bluetooth Low Energy session with a keypad by wrapping a native state machine that
 * performs the handshake, packet encryption, keypad setup and firmware update. Callers move it
 * forward in order: startAuthorization first, then startSetup or startFirmwareInstall once the
 * state reads authenticated, each on the main thread. Every call feeds an event into the native
 * layer, which calls back into the inner HAL class to write characteristics, draw random numbers
 * and run AES, while packets from the keypad enter through onCharacteristicChanged. After each
 * step and callback, the Java copies of the connection and OTA states are re-read from native
 * memory, and changes are posted to listeners on the main thread. When the Bluetooth manager
 * leaves its connected states, the connection tears itself down and reports an error state.
 */
package com.tallevo.ble2;

import com.bradalia.ble2.exceptions.BluetoothMessagingException;
import com.bradalia.ble2.proto.keypad.KeypadCentral;
import com.bradalia.ble2.proto.keypad.KeypadCentral.AslCryptoState;
import com.bradalia.ble2.proto.keypad.KeypadConstants;
import com.bradalia.ble2.proto.keypad.KeypadConstants.AkOtaState;
import com.bradalia.ble2.proto.keypad.KeypadConstants.AkParam;
import com.bradalia.ble2.proto.keypad.KeypadConstants.AkState;
import com.bradalia.ble2.proto.keypad.KeypadConstants.AslError;
import com.bradalia.ble2.proto.keypad.KeypadConstants.AslEvent;
import com.bradalia.ble2.proto.keypad.KeypadHAL;
import com.bradalia.ble2.proto.keypad.KeypadOTA;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.ble2.ServiceUUID.ServicePair;
import com.tallevo.ble2.ServiceUUID.ServiceType;
import com.tallevo.util.Data;
import com.tallevo.util.Random;
import com.tallevo.util.ThreadUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Represents a Bluetooth Low Energy connection to a Mercury keypad
 */
public class KeypadConnection implements
        AugustBluetoothManager.GenericBluetoothConnection,
        AugustBluetoothManager.Listener {

    private final static Logger LOG = LoggerFactory.getLogger(KeypadConnection.class);

    /**
     * Maps each service type to its characteristic pair, so it decides where outgoing writes go
     * and how incoming packets are routed in onCharacteristicChanged.
     */
    private final ServiceUUID serviceUUID;
    /**
     * Never null after construction; the constructor also requires a serial number and a handshake
     * key on it.
     */
    private final KeypadInfo keypadInfo;
    /**
     * Holds the direct buffers the native central state machine uses as its working memory; they
     * are allocated once in the constructor and passed by reference into every native call.
     */
    private final KeypadCentral.StateMachineHolder stateMachineHolder;

    /**
     * Java copy of the native connection state; it changes only through setState, and listeners
     * are told only about real transitions.
     */
    private KeypadConstants.AkState state = KeypadConstants.AkState.AK_STATE_INIT;
    /**
     * Stays null until startFirmwareInstall runs, and fetchStateMachineStates skips OTA syncing
     * while it is null.
     */
    private KeypadOTA.StateMachineHolder otaStateMachineHolder;
    /**
     * Java copy of the native OTA state; it changes only through setOtaState.
     */
    private KeypadConstants.AkOtaState otaState = KeypadConstants.AkOtaState.AK_OTA_STATE_IDLE;

    /**
     * A LinkedHashSet keeps listeners in registration order and ignores duplicate registrations;
     * every access is guarded by this object's monitor.
     */
    private final Set<Listener> listeners = new LinkedHashSet<>();
    /**
     * Null until startAuthorization creates it, and replaced on each later authorization so the
     * native layer always calls into a fresh set of callbacks.
     */
    private KeypadHALCallbacks halCallbacks;
    /**
     * Created on the first CBC callback in each direction and then reused for every later packet
     * on this connection.
     */
    private Cipher encryptCipherCBC;
    private Cipher decryptCipherCBC;

    /**
     * Byte length of the firmware being sent; startFirmwareInstall rejects empty firmware, so it
     * is never zero while progress is computed.
     */
    private long otaAssetSize;
    /**
     * Running count of firmware bytes written to the OTA data characteristic; it is reset to zero
     * at each install start.
     */
    private long otaNumBytesSent;

    /**
     * Validates the keypad info, sizes each native buffer from the native sizeof functions, loads
     * the keypad handshake key, initialises the native machine and registers for Bluetooth manager
     * state changes. Null keypad info, serial number or handshake key throw
     * IllegalArgumentException, and a failed native init throws BluetoothMessagingException before
     * the listener is registered.
     */
    protected KeypadConnection(
            ServiceUUID serviceUUID,
            KeypadInfo keypadInfo) throws BluetoothMessagingException {

        this.serviceUUID = serviceUUID;
        if (keypadInfo != null) {
            this.keypadInfo = keypadInfo;
        } else {
            throw new IllegalArgumentException("keypadInfo is null inside KeypadConnection constructor");
        }
        if (keypadInfo.getSerialNumber() == null) {
            throw new IllegalArgumentException("keypadInfo.serialNumber is null inside KeypadConnection constructor");
        }
        byte[] keypadHandshakeKey = keypadInfo.getHandshakeKey();
        if (keypadHandshakeKey == null) {
            throw new IllegalArgumentException("keypadInfo.handshakeKey is null inside KeypadConnection constructor");
        }

        LOG.info("Initializing KeypadConnection");
        stateMachineHolder = new KeypadCentral.StateMachineHolder();
        // Direct buffers give the native layer a fixed block of memory to work in, unlike heap
        // arrays that the JVM may move.
        stateMachineHolder.asl_state_machine = ByteBuffer.allocateDirect(KeypadConstants.sizeof_asl_state_machine());

        stateMachineHolder.asl_key = ByteBuffer.allocateDirect(KeypadConstants.sizeof_asl_key());
        // ByteBuffer.put copies the key bytes from position zero; a key longer than sizeof_asl_key
        // throws BufferOverflowException out of the constructor.
        stateMachineHolder.asl_key.put(keypadHandshakeKey);

        stateMachineHolder.asl_crypto_state = ByteBuffer.allocateDirect(KeypadConstants.sizeof_asl_crypto_state());
        stateMachineHolder.ak_command_queue = ByteBuffer.allocateDirect(KeypadConstants.sizeof_ak_command_queue());

        KeypadConstants.AslError aslError = KeypadCentral.asl_state_machine_init(
                stateMachineHolder.asl_state_machine,
                stateMachineHolder.asl_key,
                stateMachineHolder.asl_crypto_state,
                stateMachineHolder.ak_command_queue);
        if (aslError != KeypadConstants.AslError.ASL_SUCCESS) {
            throw new BluetoothMessagingException("AslError %s means that asl_state_machine_init failed", aslError);
        }

        // The fields already start in these values, so both calls return early without notifying
        // anyone; no listener can be registered yet in any case.
        setState(KeypadConstants.AkState.AK_STATE_INIT);
        setOtaState(KeypadConstants.AkOtaState.AK_OTA_STATE_IDLE);
        // Registering here means a later disconnect reaches onBluetoothManagerStateChanged and
        // tears this connection down.
        AugustBluetoothManager.getInstance().addListener(this);
    }

    // <editor-fold desc="Public Methods">

    /**
     * Get the current state of the Mercury state machine.
     * <p>The state machine is responsible for handshake from Android to keypad, encrypting/decrypting packets on behalf
     * of the stack, and performing keypad setup</p>
     *
     * @return the current Mercury state machine state
     */
    public KeypadConstants.AkState getState() {
        return state;
    }

    /**
     * Get keypad metadata (serial number, handshake key, etc.).
     *
     * @return An object containing keypad metadata
     */
    public KeypadInfo getKeypadInfo() {
        return keypadInfo;
    }

    /**
     * Get the current firmware update state
     *
     * @return AkOtaState describing the firmware update state
     */
    public KeypadConstants.AkOtaState getOtaState() {
        return otaState;
    }

    /**
     * Add a listener for Keypad callbacks
     *
     * @param listener the listener to add
     */
    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Remove a registered listener
     *
     * @param listener the listener to remove
     */
    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    //</editor-fold>

    //<editor-fold desc="Connection startup">

    /**
     * Begin a handshake between the Android device and Mercury keypad.
     * <p /><br />
     * Note that this method will return before the handshake completion.  The caller will need to add a listener in order to know when the connection is ready
     * <br />
     *
     * @throws BluetoothMessagingException if the connection is not in the AK_STATE_INIT state or the call is not made on the main thread
     */
    public synchronized void startAuthorization() throws BluetoothMessagingException {
        // Authorization may start only from the initial state; once the native machine has moved
        // on, a second call throws instead of restarting the handshake.
        final AkState currentState = getState();
        final AkState expectedState = AkState.AK_STATE_INIT;
        if (currentState != expectedState) {
            throw new BluetoothMessagingException("Can't start Keypad authorization when connection state is %s",
                    currentState);
        }
        // Checked after the state check, so a wrong state is reported before a wrong thread.
        if (!ThreadUtil.isThisTheMainThread()) {
            throw new BluetoothMessagingException("startAuthorization was called from a background thread. In order for JNI callbacks to work correctly, it should needs to be called from the main thread.");
        }

        // Note: Our JNI call backs can only be initialized in the context of the main thread.
        if (this.halCallbacks != null) {
            // On a repeat call, the previous callback pointers are released before new ones are
            // created, so the native layer never holds two sets at once.
            LOG.warn("Re-initializing HALCallback pointers");
            this.halCallbacks.cleanupCallbackPointers();
        }
        this.halCallbacks = new KeypadHALCallbacks();
        // The connection step below can call straight back into the HAL, for example to write the
        // first packet, so the callbacks must be registered before it runs.
        this.halCallbacks.initCallbackPointers();

        // The connection event carries no payload, hence the null buffer; it starts the handshake
        // inside the native machine.
        AslError aslError = KeypadCentral.ak_central_step(
                stateMachineHolder.asl_state_machine,
                AslEvent.ASL_EVENT_CONNECTION,
                null);
        if (aslError != AslError.ASL_SUCCESS) {
            // Unlike the setup calls, a failed step here is only logged; the state sync below
            // still publishes whatever state the native machine reached.
            LOG.error("AslError {} means that ak_central_step failed", aslError);
        }
        // Publishes any state change the step caused, so listeners learn of handshake progress
        // without polling.
        fetchStateMachineStates();
    }

    /**
     * Send configuration parameters to the keypad.  This step is a prerequisite before using the keypad.
     * <p /><br />
     * Note that this method will return before the handshake completion.  The caller will need to add a listener in order to know when the connection is ready
     * <br />
     *
     * @param lockId             - the ID of the lock for which the keypad is being set up
     * @param lockHandshakeKey   - the handshake key for the lock
     * @param keypadHandshakeKey - a NEW handshake key for the keypad.
     *                           <p>Re-using the existing keypad handshake key is possible for testing, but only logs a warning.</p>
     * @param keypadParameters   - Keypad parameters (otherwise known as SystemAttributes); null values are skipped
     * @throws BluetoothMessagingException if the connection is not in the right state to begin keypad setup, the call is not made
     *                                     on the main thread, or the state machine rejects the setup
     */
    public synchronized void startSetup(
            String lockId,
            byte[] lockHandshakeKey,
            byte[] keypadHandshakeKey,
            Map<AkParam, Integer> keypadParameters) throws IllegalArgumentException, BluetoothMessagingException {
        // Logged before validation, so the lock id appears in the log even when the checks below
        // reject the call.
        LOG.debug("Starting to setup the keypad to work with lock {}", lockId);
        if (lockId == null) {
            throw new IllegalArgumentException("LockId is null inside startSetup. You need to indicate which lock the keypad should talk to");
        }
        if (lockHandshakeKey == null) {
            throw new IllegalArgumentException("lockHandshakeKey is null inside startSetup. The keypad needs this handshakeKey to connect to the lock");
        }
        if (keypadHandshakeKey == null) {
            throw new IllegalArgumentException("newKeypadHandshakeKey is null inside startSetup. For security reasons, you must rotate the keypad handshake key as part of keypad setup. For testing purposes, it's possible to re-use the existing keypad handshake key.");
        }

        // Reusing the current key is allowed and only warned about; the comparison is by content,
        // not by reference.
        if (Arrays.equals(keypadHandshakeKey, keypadInfo.getHandshakeKey())) {
            LOG.warn("The new keypad handshake key is the same as the existing keypad handshake key");
        }

        final AkState currentState = getState();
        final AkState expectedState = AkState.AK_STATE_AUTHENTICATED;
        // Setup needs a completed handshake; any other state throws before any value is written
        // into the native machine.
        if (currentState != expectedState) {
            throw new BluetoothMessagingException("Can't start Keypad setup when connection state is %s",
                    currentState);
        }
        if (!ThreadUtil.isThisTheMainThread()) {
            throw new BluetoothMessagingException("startSetup was called from a background thread. In order for JNI callbacks to work correctly, it should needs to be called from the main thread.");
        }

        // The hex lock id is converted to bytes and copied into a buffer sized by the native
        // layer; more bytes than it holds throw BufferOverflowException out of this method.
        ByteBuffer lockUuidBuffer = ByteBuffer.allocateDirect(KeypadConstants.sizeof_lock_uuid());
        lockUuidBuffer.put(Data.hexToBytes(lockId));
        // Values go in as lock UUID, lock key, keypad key and then parameters; a failure part-way
        // throws but leaves the values already set inside the native machine.
        AslError aslError = KeypadCentral.ak_central_set_lock_uuid(
                stateMachineHolder.asl_state_machine,
                lockUuidBuffer);
        if (aslError != AslError.ASL_SUCCESS) {
            throw new BluetoothMessagingException("AslError %s means that ak_central_set_lock_uuid failed", aslError);
        }

        // Each key gets its own freshly allocated buffer of the native key size instead of reusing
        // the constructor's key buffer.
        ByteBuffer lockHandshakeKeyBuffer = ByteBuffer.allocateDirect(KeypadConstants.sizeof_asl_key());
        lockHandshakeKeyBuffer.put(lockHandshakeKey);
        aslError = KeypadCentral.ak_central_set_lock_handshake_key(
                stateMachineHolder.asl_state_machine,
                lockHandshakeKeyBuffer);
        if (aslError != AslError.ASL_SUCCESS) {
            throw new BluetoothMessagingException("AslError %s means that ak_central_set_lock_handshake_key failed", aslError);
        }

        ByteBuffer keypadHandshakeKeyBuffer = ByteBuffer.allocateDirect(KeypadConstants.sizeof_asl_key());
        keypadHandshakeKeyBuffer.put(keypadHandshakeKey);
        aslError = KeypadCentral.ak_central_set_keypad_handshake_key(
                stateMachineHolder.asl_state_machine,
                keypadHandshakeKeyBuffer);
        if (aslError != AslError.ASL_SUCCESS) {
            throw new BluetoothMessagingException("AslError %s means that ak_central_set_keypad_handshake_key failed", aslError);
        }

        if (keypadParameters != null) {
            // Each non-null entry is set on its own, in the map's iteration order; a null value is
            // skipped with a warning and the others still go through.
            for (Map.Entry<AkParam, Integer> param : keypadParameters.entrySet()) {
                if (param.getValue() == null) {
                    LOG.warn("Parameter value is null for {}. The parameter will not be updated on the keypad.", param.getKey());
                } else {
                    LOG.debug("Setting parameter {} to be {}", param.getKey(), param.getValue());
                    aslError = KeypadCentral.ak_central_set_params(
                            stateMachineHolder.asl_state_machine,
                            param.getKey(),
                            param.getValue());
                    // A rejected parameter is logged and setup carries on, so one bad parameter
                    // does not block the lock configuration.
                    if (aslError != AslError.ASL_SUCCESS) {
                        LOG.error("AslError {} means that ak_central_set_params failed for parameter {}", aslError, param.getKey());
                    }
                }
            }
        }

        // Queued after all the settings above, so it follows them in the native command queue.
        aslError = KeypadCentral.ak_central_queue_hangup(
                stateMachineHolder.asl_state_machine);
        if (aslError != AslError.ASL_SUCCESS) {
            throw new BluetoothMessagingException("AslError %s means that ak_central_queue_hangup failed", aslError);
        }

        // The write event starts the native machine sending what was queued; the packets leave
        // through ak_hal_write_char during or after this call.
        aslError = KeypadCentral.ak_central_step(
                stateMachineHolder.asl_state_machine,
                AslEvent.ASL_EVENT_WRITE_SEC,
                null);
        if (aslError != AslError.ASL_SUCCESS) {
            throw new BluetoothMessagingException("AslError %s means that ak_central_step failed", aslError);
        }

        // Listeners learn the resulting state here; completion is signalled later through
        // callbacks and further state changes.
        fetchStateMachineStates();
    }

    /**
     * Start the firmware install onto the keypad.
     *
     * @param firmwareAsset the firmware (.dat file) to flash onto the keypad
     * @throws BluetoothMessagingException if the call is not made on the main thread or the OTA state machine fails to start
     */
    public synchronized void startFirmwareInstall(byte[] firmwareAsset) throws BluetoothMessagingException {
        LOG.info("Starting to install firmware (OTA) on keypad");

        // An empty asset throws before any state changes, which also keeps otaAssetSize above zero
        // for the progress division.
        if (firmwareAsset == null || firmwareAsset.length == 0) {
            throw new IllegalArgumentException("Firmware asset is empty (null or length=0)");
        }

        final AkState currentState = getState();
        final AkState expectedState = AkState.AK_STATE_AUTHENTICATED;
        if (currentState != expectedState) {
            // This start method throws IllegalStateException for a wrong state, unlike the
            // BluetoothMessagingException thrown by the other two.
            throw new IllegalStateException(String.format("Can't start keypad firmware update in state %s.  The keypad state needs to be AK_STATE_AUTHENTICATED in order to start firmware install",
                    currentState));
        }

        if (!ThreadUtil.isThisTheMainThread()) {
            throw new BluetoothMessagingException("startFirmwareInstall was called from a background thread. In order for JNI callbacks to work correctly, it should needs to be called from the main thread.");
        }

        if (otaStateMachineHolder != null) {
            // A repeat install only warns; the holder below replaces the old one, and the previous
            // native OTA buffers are no longer referenced.
            LOG.warn("Keypad OTA state machine is not null inside startFirmwareInstall. It appears that you're re-running OTA on the same connection? Existing OTA state = {}", getOtaState());
        }

        otaStateMachineHolder = new KeypadOTA.StateMachineHolder();
        otaStateMachineHolder.ak_ota_state_machine =
                ByteBuffer.allocateDirect(KeypadConstants.sizeof_ak_ota_state_machine());
        // The asset is copied into a direct buffer of exactly its length for the native OTA
        // machine.
        otaStateMachineHolder.asset = ByteBuffer.allocateDirect(firmwareAsset.length);
        otaStateMachineHolder.asset.put(firmwareAsset);
        // Both counters reset here so progress starts at 0 for this asset; for example, a
        // 10000-byte asset reports 0.5 once 5000 bytes have been written.
        otaAssetSize = firmwareAsset.length;
        otaNumBytesSent = 0;

        // Init must run before the connection step, which starts the transfer against the buffers
        // set up here.
        AslError aslError = KeypadOTA.ak_ota_init(otaStateMachineHolder.ak_ota_state_machine, otaStateMachineHolder.asset);
        if (aslError != AslError.ASL_SUCCESS) {
            throw new BluetoothMessagingException("AslError %s means that ak_ota_init failed", aslError);
        }

        aslError = KeypadOTA.ak_ota_step(otaStateMachineHolder.ak_ota_state_machine, AslEvent.ASL_EVENT_CONNECTION, null);
        if (aslError != AslError.ASL_SUCCESS) {
            throw new BluetoothMessagingException("AslError %s means that ak_ota_step failed", aslError);
        }

        // otaStateMachineHolder is non-null from here on, so the sync now reads the OTA state as
        // well.
        fetchStateMachineStates();
    }
    //</editor-fold>

    //<editor-fold desc="Bluetooth interaction">
    /**
     * Any incoming messages from the keypad are passed to the message processor for cryptographic processing
     *
     * @param servicePair The characteristic UUID from which the Bluetooth indication originated
     * @param data        Raw bytes received from the Mercury keypad
     */
    public synchronized void onCharacteristicChanged(ServicePair servicePair, byte[] data) {
        // The incoming bytes are copied into a direct buffer because the native step functions
        // take direct buffers.
        ByteBuffer buf = ByteBuffer.allocateDirect(data.length);
        buf.put(data);
        // Routes by the characteristic the indication came from: the read characteristic feeds the
        // central machine, and the two OTA characteristics feed the OTA machine.
        if (servicePair.equals(serviceUUID.getService(ServiceType.READ))) {
            LOG.debug("onCharacteristicChanged - received packet {} from the keypad via the Read characteristic",
                    Data.bytesToHex(data));
            AslError aslError = KeypadCentral.ak_central_step(
                    stateMachineHolder.asl_state_machine,
                    AslEvent.ASL_EVENT_INDICATE_SEC,
                    buf);

            switch (aslError) {
                case ASL_SUCCESS:
                    // Nothing to log
                    break;
                case ASL_ERR_NO_MESSAGES:
                    // An empty native queue is expected and only noted; other errors are logged
                    // but do not change state here.
                    LOG.info("There are no messages remaining in the Keypad State Machine queue");
                    break;
                default:
                    LOG.error("AslError {} means that ak_central_step failed", aslError);
                    break;
            }
        } else if (servicePair.equals(serviceUUID.getService(ServiceType.OTA_COMM))) {
            LOG.debug("onCharacteristicChanged - received packet {} from the keypad via the OTA Command characteristic",
                    Data.bytesToHex(data));
            AslError aslError = KeypadOTA.ak_ota_step(
                    otaStateMachineHolder.ak_ota_state_machine,
                    AslEvent.ASL_EVENT_INDICATE_SEC,
                    buf);
            if (!aslError.equals(AslError.ASL_SUCCESS)) {
                LOG.error("AslError {} means that ak_ota_step failed", aslError);
                // Any OTA step error marks the update aborted locally; the sync at the end then
                // re-reads the native OTA state and replaces this value if it differs.
                setOtaState(AkOtaState.AK_OTA_STATE_ABORT);
            }
        } else if (servicePair.equals(serviceUUID.getService(ServiceType.OTA_DATA))) {
            LOG.debug("onCharacteristicChanged - received packet {} from the keypad via the OTA Data characteristic",
                    Data.bytesToHex(data));
            AslError aslError = KeypadOTA.ak_ota_step(
                    otaStateMachineHolder.ak_ota_state_machine,
                    AslEvent.ASL_EVENT_INDICATE_SEC,
                    buf);
            if (!aslError.equals(AslError.ASL_SUCCESS)) {
                LOG.error("AslError {} means that ak_ota_step failed", aslError);
                setOtaState(AkOtaState.AK_OTA_STATE_ABORT);
            }
        } else {
            // Packets from an unknown characteristic return before the state sync, so they have no
            // effect on either state machine.
            LOG.error("Unexpected characteristic {} when trying to process incoming packet {}. This packet will be ignored", servicePair, Data.bytesToHex(data));
            return;
        }
        // Each routed packet ends with a state sync, so transitions caused by incoming data reach
        // listeners.
        fetchStateMachineStates();
    }

    @Override
    public synchronized void onBluetoothManagerStateChanged(
            AugustBluetoothManager.State oldState,
            AugustBluetoothManager.State newState) {
        // Every state outside the connected group tears this connection down; the connected states
        // are left alone, and any state not listed is only warned about.
        switch (newState) {
            case Uninitialized:
            case BluetoothDisabled:
            case Idle_BluetoothEnabled:
            case Scanning_AllLocks:
            case Scanning_AllKeypads:
            case Scanning_ForLockId:
            case Scanning_ForKeypadSerial:
            case Scanning_ForBluetoothAddress:
            case Scanning_LockInUse:
            case Connecting:
            case Disconnecting:
                // Also unregisters this object, so later manager state changes no longer reach
                // this method.
                disableConnection();
                break;
            case Connected_StartingInitializationTask:
            case Connected_ReadingDeviceInfo:
            case Connected_Subscribing:
            case Connected_Authorizing:
            case Connected_Authorized:
                // Intermediate expected states while the connection is being set up
                break;
            default:
                LOG.warn("KeypadConnection doesn't know what to do in AugustBluetoothManager.State = {}", newState);
                break;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Internal State Handling">

    private synchronized void setState(AkState newState) {
        // A null state is rejected with IllegalArgumentException; fetchStateMachineStates catches
        // it and logs it.
        if (newState == null) {
            throw new IllegalArgumentException("The new AkState cannot be null");
        }
        // Repeated syncs report the same state many times, and this early return keeps listeners
        // from seeing anything but real transitions.
        if (state.equals(newState)) {
            return;
        }

        final AkState previousState = state;
        LOG.debug("Changing Connection state from {} to {}", previousState, newState);
        state = newState;

        // Both values are copied into final locals, so each posted task reports exactly this
        // transition even if the state changes again before the task runs on the main thread.
        for (Listener listener : listeners) {
            ThreadUtil.runLaterOnMainThread(() ->
                    listener.onKeypadStateChanged(previousState, newState));
        }
    }


    /**
     * Helper method to sync the state machine states from the native layer.
     */
    private synchronized void fetchStateMachineStates() {
        try {
            // Copies the native connection state into the Java field, notifying listeners when it
            // changed.
            setState(KeypadCentral.getAkState(stateMachineHolder.asl_state_machine));
            if (otaStateMachineHolder != null) {
                // OTA state is synced only after startFirmwareInstall has created the OTA holder.
                setOtaState(KeypadOTA.getAkOtaState(otaStateMachineHolder.ak_ota_state_machine));
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed, so the HAL callbacks that call this never
            // fail because of a sync.
            LOG.warn("Failed to update state machine states", e);
        }
    }

    /**
     * Same rules as setState: null is rejected, an unchanged value is ignored, and each real
     * transition is posted to every listener on the main thread.
     */
    private synchronized void setOtaState(AkOtaState newOtaState) {
        if (newOtaState == null) {
            throw new IllegalArgumentException("The new AkOtaState cannot be null");
        }
        if (otaState.equals(newOtaState)) {
            return;
        }

        final AkOtaState previousOtaState = otaState;

        LOG.debug("Changing OTA state from {} to {}", previousOtaState, newOtaState);
        otaState = newOtaState;

        for (Listener listener : listeners) {
            ThreadUtil.runLaterOnMainThread(() ->
                    listener.onKeypadOtaStateChanged(previousOtaState, newOtaState));
        }
    }

    /**
     * Not synchronized itself; it is reached from the synchronized state-change listener, which
     * already holds the lock.
     */
    private void disableConnection() {
        // The HAL callbacks only exist once startAuthorization has run
        if (halCallbacks != null) {
            // Calls this class's own override, which syncs states and releases the callback
            // pointers.
            halCallbacks.ak_hal_terminate_connection();
        }
        AugustBluetoothManager.getInstance().removeListener(this);
        // Marks the connection failed, so a later startAuthorization or startSetup call throws
        // because of the state check.
        setState(AkState.AK_STATE_ERROR);
        // A completed update stays completed, so the disconnect that follows a finished install is
        // not reported as an abort.
        if (!getOtaState().equals(AkOtaState.AK_OTA_STATE_COMPLETED)) {
            setOtaState(AkOtaState.AK_OTA_STATE_ABORT);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Internal HAL Callbacks">
    private class KeypadHALCallbacks extends KeypadHAL {
        //<editor-fold desc="Bluetooth callbacks">
        @Override
        public int ak_hal_trng() {
            // Gives the native handshake a random int from the shared secure random source; like
            // every callback, it first syncs the Java state copies.
            fetchStateMachineStates();
            return Random.secureRandom.nextInt();
        }

        /**
         * Writes the packet produced by the central machine to the write characteristic; any
         * exception becomes ASL_ERR_GENERIC, so the native side gets an error code instead of a
         * Java exception.
         */
        @Override
        public AslError ak_hal_write_char(ByteBuffer outBuffer) {
            fetchStateMachineStates();
            try {
                byte[] bytesToSend = Data.extractBytes(outBuffer);
                LOG.debug("Sending packet {} to the keypad", Data.bytesToHex(bytesToSend));
                AugustBluetoothManager.getInstance().writeCharacteristic(
                        serviceUUID.getService(ServiceType.WRITE),
                        bytesToSend);
                return AslError.ASL_SUCCESS;
            } catch (Exception e) {
                LOG.error("Could not perform ak_hal_write_char as requested by keypad state machine", e);
                return AslError.ASL_ERR_GENERIC;
            }
        }

        /**
         * Same as ak_hal_write_char but aimed at the OTA command characteristic.
         */
        @Override
        public AslError ak_hal_write_ota_command_char(ByteBuffer outBuffer) {
            fetchStateMachineStates();
            try {
                // Extract data from buffer and send to the Mercury keypad
                byte[] bytesToSend = Data.extractBytes(outBuffer);
                LOG.debug("Sending OTA command packet {} to the keypad", Data.bytesToHex(bytesToSend));
                AugustBluetoothManager.getInstance().writeCharacteristic(
                        serviceUUID.getService(ServiceType.OTA_COMM),
                        bytesToSend);
                return AslError.ASL_SUCCESS;
            } catch (Exception e) {
                LOG.warn("Could not perform ak_hal_write_ota_command_char as requested by keypad state machine");
                return AslError.ASL_ERR_GENERIC;
            }
        }

        /**
         * Writes a firmware data packet to the OTA data characteristic and then reports progress
         * to every listener.
         */
        @Override
        public AslError ak_hal_write_ota_data_char(ByteBuffer outBuffer) {
            fetchStateMachineStates();
            try {
                // Extract data from buffer and send to the Mercury keypad
                byte[] bytesToSend = Data.extractBytes(outBuffer);
                LOG.debug("Sending OTA data packet {} to the keypad", Data.bytesToHex(bytesToSend));
                AugustBluetoothManager.getInstance().writeCharacteristic(
                        serviceUUID.getService(ServiceType.OTA_DATA),
                        bytesToSend);
                // Counted only after the write call returns without throwing, so a failed write
                // does not advance progress.
                otaNumBytesSent += bytesToSend.length;
                // The division runs in double and is then narrowed to float; for example, 3000
                // bytes sent of a 12000-byte asset gives 0.25.
                final float progress = (float) ((double) otaNumBytesSent / (double) otaAssetSize);

                // This method is not a synchronized member of the outer class, so it takes the
                // outer monitor explicitly before reading the listener set.
                synchronized (KeypadConnection.this) {
                    // Notify the listeners of the firmware update progress
                    for (Listener listener : listeners) {
                        ThreadUtil.runLaterOnMainThread(() -> listener.onKeypadOtaProgress(progress));
                    }
                }
                return AslError.ASL_SUCCESS;
            } catch (Exception e) {
                LOG.error("Could not perform ak_hal_write_ota_data_char as requested by keypad state machine", e);
                return AslError.ASL_ERR_GENERIC;
            }
        }

        /**
         * Called when the keypad state machine drops the connection; releases the JNI callback pointers.
         */
        @Override
        public void ak_hal_terminate_connection() {
            // Syncs the states before releasing the callback pointers; disableConnection also
            // comes through here when Bluetooth drops.
            LOG.info("ak_hal_terminate_connection - Keypad state machine wants to drop the current Bluetooth connection");
            fetchStateMachineStates();
            super.cleanupCallbackPointers();
        }
        //</editor-fold>

        //<editor-fold desc="State Machine callbacks">
        @Override
        public void ak_hal_keypad_handshake_key_set() {
            // Reports that the new keypad key reached the keypad; it only logs and syncs, and the
            // native machine sets any resulting state.
            LOG.info("ak_hal_keypad_handshake_key_set - The keypad handshake key has been updated on the Mercury keypad");
            fetchStateMachineStates();
        }

        @Override
        public void ak_hal_lock_handshake_key_set() {
            // Reports that the lock key reached the keypad; state changes surface through the
            // sync.
            LOG.info("ak_hal_lock_handshake_key_set - The lock handshake key has been updated on the Mercury keypad");
            fetchStateMachineStates();
        }

        @Override
        public void ak_hal_lock_uuid_set() {
            // Reports that the lock id reached the keypad; state changes surface through the sync.
            LOG.info("ak_hal_lock_uuid_set - The lock UUID has been updated on the Mercury keypad");
            fetchStateMachineStates();
        }

        @Override
        public void ak_hal_configuration_complete() {
            // Reports that configuration finished; listeners see the resulting state transition
            // through the sync, not through a separate event.
            LOG.info("ak_hal_configuration_complete - The Mercury keypad has been configured successfully");
            fetchStateMachineStates();
        }
        //</editor-fold>

        //<editor-fold desc="AES128 ECB Handshake Encryption operations">
        @Override
        public AslError asl_hal_aes128_ecb_encrypt(ByteBuffer key, ByteBuffer plaintext, ByteBuffer ciphertext) {
            // Single-block AES-ECB with the key the native layer supplies on each call; a new
            // Cipher is built every time, so nothing carries over between calls.
            LOG.debug("asl_hal_aes128_ecb_encrypt with handshakeKey.hash = {}", AugustEncryption.Companion.getLoggableHandshakeKey(Data.extractBytes(key)));
            fetchStateMachineStates();
            try {
                byte rawKey[] = Data.extractBytes(key);
                final SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, "AES");
                // NoPadding means the native side must supply whole 16-byte blocks.
                final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
                byte[] input = Data.extractBytes(plaintext);
                byte[] encrypted = AugustEncryption.Companion.encrypt(cipher, input);
                // Rewinding writes the result from the start of the output buffer whatever its
                // position was; a result larger than the buffer's capacity throws, and that
                // becomes ASL_ERR_GENERIC.
                ciphertext.rewind();
                ciphertext.put(encrypted);
                return AslError.ASL_SUCCESS;
            } catch (Exception e) {
                LOG.error("Failed to encrypt packet", e);
                return AslError.ASL_ERR_GENERIC;
            }
        }

        @Override
        public AslError asl_hal_aes128_ecb_decrypt(ByteBuffer key, ByteBuffer ciphertext, ByteBuffer plaintext) {
            // Mirrors the encrypt callback with DECRYPT_MODE, reading ciphertext and writing
            // plaintext from position zero.
            LOG.debug("asl_hal_aes128_ecb_decrypt with handshakeKey = {}", AugustEncryption.Companion.getLoggableHandshakeKey(Data.extractBytes(key)));
            fetchStateMachineStates();
            try {
                byte rawKey[] = Data.extractBytes(key);
                final SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, "AES");
                final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                byte[] input = Data.extractBytes(ciphertext);
                byte[] encrypted = AugustEncryption.Companion.decrypt(cipher, input);
                plaintext.rewind();
                plaintext.put(encrypted);
                return AslError.ASL_SUCCESS;
            } catch (Exception e) {
                LOG.error("Failed to decrypt packet", e);
                return AslError.ASL_ERR_GENERIC;
            }
        }
        //</editor-fold>

        //<editor-fold desc="AES128 CBC Encryption operations">
        @Override
        public AslError asl_hal_aes128_cbc_encrypt(ByteBuffer cryptoStateInput, ByteBuffer plaintext, ByteBuffer ciphertext) {
            LOG.debug("asl_hal_aes128_cbc_encrypt - Callback from the Mercury state machine");
            fetchStateMachineStates();
            try {
                // The key and encrypt IV are read from the native crypto state only on the first
                // call; later calls reuse this cipher and never re-read that state.
                if (encryptCipherCBC == null) {
                    LOG.debug("Initializing the CBC encrypt cipher");
                    AslCryptoState cryptoState = new AslCryptoState(cryptoStateInput);
                    final SecretKeySpec keySpec = new SecretKeySpec(cryptoState.key, "AES");
                    // Encryption uses encrypt_iv and decryption uses decrypt_iv, so each direction
                    // has its own cipher and IV.
                    final IvParameterSpec ivSpec = new IvParameterSpec(cryptoState.encrypt_iv);

                    encryptCipherCBC = Cipher.getInstance("AES/CBC/NoPadding");
                    encryptCipherCBC.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
                }
                byte[] input = Data.extractBytes(plaintext);
                byte[] encrypted = AugustEncryption.Companion.encrypt(encryptCipherCBC, input);
                // Output is written from position zero, as in the ECB callbacks; any failure in
                // setup, cipher work or the write returns ASL_ERR_GENERIC.
                ciphertext.rewind();
                ciphertext.put(encrypted);
                return AslError.ASL_SUCCESS;
            } catch (Exception e) {
                LOG.error("Failed to encrypt packet", e);
                return AslError.ASL_ERR_GENERIC;
            }
        }

        @Override
        public AslError asl_hal_aes128_cbc_decrypt(ByteBuffer cryptoStateInput, ByteBuffer ciphertext, ByteBuffer plaintext) {
            LOG.debug("asl_hal_aes128_cbc_decrypt - Callback from the Mercury state machine");
            fetchStateMachineStates();
            try {
                // Built once per connection object from the key and decrypt IV, then reused for
                // every later incoming packet.
                if (decryptCipherCBC == null) {
                    LOG.debug("Initializing the CBC decrypt cipher");
                    AslCryptoState cryptoState = new AslCryptoState(cryptoStateInput);
                    final SecretKeySpec keySpec = new SecretKeySpec(cryptoState.key, "AES");
                    final IvParameterSpec ivSpec = new IvParameterSpec(cryptoState.decrypt_iv);

                    decryptCipherCBC = Cipher.getInstance("AES/CBC/NoPadding");
                    decryptCipherCBC.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                }
                byte[] input = Data.extractBytes(ciphertext);
                byte[] decrypted = AugustEncryption.Companion.decrypt(decryptCipherCBC, input);
                // Plaintext is written from the start of the native buffer, and an oversized
                // result throws and is reported as a generic error.
                plaintext.rewind();
                plaintext.put(decrypted);
                return AslError.ASL_SUCCESS;
            } catch (Exception e) {
                LOG.error("Failed to decrypt packet", e);
                return AslError.ASL_ERR_GENERIC;
            }
        }
        //</editor-fold>
    }
    //</editor-fold>

    /**
     * Callbacks for the Keypad
     */
    public interface Listener {
        /**
         * Fired when the Keypad state changes
         *
         * @param oldState Previous state that preceded this state change
         * @param newState The state we are transitioning to
         */
        void onKeypadStateChanged(AkState oldState, AkState newState);

        /**
         * Fired when the keypad OTA state changes
         *
         * @param oldOtaState The previous OTA state
         * @param newOtaState The new OTA state
         */
        void onKeypadOtaStateChanged(AkOtaState oldOtaState, AkOtaState newOtaState);

        /**
         * Fired as the keypad OTA update progresses
         *
         * @param progress Firmware update progress represented by value between 0 and 1
         */
        void onKeypadOtaProgress(float progress);
    }
}
