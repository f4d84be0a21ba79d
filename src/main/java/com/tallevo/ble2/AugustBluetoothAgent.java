/*
 * Turns lock requests into protocol command buffers, queues them on one AugustBluetoothConnection,
 * and caches the lock and door state the lock reports back. Each send method follows the same
 * path: AugustLockProtocol fills a buffer, validateResult checks the builder's result byte, and
 * the buffer goes to the connection, either wrapped in a PendingCommand with a watcher and
 * callback or through a wait-style enqueue. Methods ending in AndWait block the caller until a
 * reply JSON arrives, then check echoed fields such as status, param, value or command. GetStatus
 * packets arriving through the connection listener update the cached states, and each change is
 * posted to this agent's own listeners on the main thread.
 */
package com.tallevo.ble2;

import android.text.TextUtils;
import android.util.Log;

import com.bradalia.ble2.exceptions.BluetoothException;
import com.bradalia.ble2.exceptions.BluetoothMessagingException;
import com.bradalia.ble2.proto.AugustLockProtocol;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.ble2.AugustBluetoothConnection.ResponseCallback;
import com.tallevo.ble2.AugustBluetoothConnection.State;
import com.tallevo.ble2.AugustBluetoothConnection.TransmitChannel;
import com.tallevo.ble2.ResponseWatcher.AnyResponse;
import com.tallevo.ble2.ResponseWatcher.NoResponse;
import com.tallevo.ble2.ResponseWatcher.OneResponse;
import com.tallevo.ble2.ResponseWatcher.StatusResponse;
import com.tallevo.ble2.exceptions.BluetoothConnectionException;
import com.tallevo.ble2.exceptions.BluetoothTimeoutException;
import com.tallevo.ble2.proto.DoorState;
import com.tallevo.ble2.proto.LockState;
import com.tallevo.ble2.proto.OtaStatusResponse;
import com.tallevo.ble2.proto.UnityParameterIndex;
import com.tallevo.model.credentials.Credential;
import com.tallevo.proto.JovianOtaProtocol;
import com.tallevo.util.Data;
import com.tallevo.util.ThreadUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener of its connection and as the generic connection object the manager works
 * with. Its mutable state is the listener set and the two cached states, lockState and doorState.
 * Listener changes and the notifying callbacks all synchronize on this instance.
 */
public class AugustBluetoothAgent implements AugustBluetoothConnection.Listener,
    AugustBluetoothManager.GenericBluetoothConnection {
  /**
   * The same sixty seconds in two units: milliseconds for PendingCommand.setTimeout and seconds
   * for CountDownLatch.await. sendWifiCredentials uses both for its final packet.
   */
  public static final long SIXTY_SEC_TIMEOUT_MS = 60 * 1000L;
  public static final long SIXTY_SEC_TIMEOUT_SEC = 60L;

  /**
   * Tag for android.util.Log debug output from the credential-slot commands, which log the hex of
   * each transmitted packet; the other methods log through LOG.
   */
  private final String TAG = "SDKAugBleAgent";

  /**
   * The objects that receive notifications about this {@link AugustBluetoothAgent}
   *
   * @see Listener
   */
  private final Set<Listener> listeners = Collections.newSetFromMap(new IdentityHashMap<Listener, Boolean>());

  /* A reference to the Logger for this class */
  private static final Logger LOG = LoggerFactory.getLogger(AugustBluetoothAgent.class);
  /**
   * Read only for the lock id in the disabled log message, and returned by getLockInfo.
   */
  private final LockInfo lockInfo;
  private final AugustBluetoothConnection connection;
  /**
   * lockType.isModule() decides whether several commands use DEFAULT_UNITY_TIMEOUT_RESPONSE_MS in
   * place of the PendingCommand default.
   */
  private final LockInfo.LockType lockType;

  /*List of values that can be passed to ZWaveCommand*/
  @Retention(RetentionPolicy.SOURCE)
  public @interface ZWaveCommand {
    /**
     * Source retention means the annotation is dropped after compilation. The members are
     * implicitly public static final ints that callers pass to sendZWaveCommand, which narrows
     * them to a byte.
     */
    int DISABLE = 0;
    int ENABLE = 1;
    int LEARN_MODE = 3;
    int HARD_RESET = 5;
    int ZWAVE_STATUS_QUERY = 9;
  }

  @Retention(RetentionPolicy.SOURCE)
  public @interface PinAccessTypes {
    /**
     * Two access-type codes kept as implicitly static final ints; the annotation is discarded
     * after compilation, so nothing at run time limits a value to this list.
     */
    int ALWAYS = 0x80;
    int TEMPORARY = 0x81;
  }

  /**
   * Stores the collaborators and registers this agent with the connection. From then on the
   * connection can deliver state changes and received packets to onConnectionStateChanged and
   * onReceivedPacket.
   */
  public AugustBluetoothAgent(LockInfo lockInfo, AugustBluetoothConnection connection, LockInfo.LockType lockType) {
    this.lockInfo = lockInfo;
    this.connection = connection;
    this.lockType = lockType;

    connection.addListener(this);
  }

  public AugustBluetoothConnection connection() {
    return connection;
  }

  /**
   * Allow code to stop/start receiving information about General lock events
   * This is done via the Listener interface
   */
  public synchronized void addListener(Listener listener) {
    // The set uses identity, so adding the same instance twice keeps one entry, while two distinct
    // objects that are equal() are both kept. The lock is the one the notifying callbacks hold
    // while they iterate, so a change cannot interleave with a notification loop.
    listeners.add(listener);
  }

  /**
   * Removing an absent listener does nothing. Notifications already posted to the main thread
   * still reach the removed listener, because each runnable captured it.
   */
  public synchronized void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /**
   * The most recent LockState that this lock has reported for itself
   */
  private LockState lockState;

  /* @return the most recent LockState that this Lock has reported */
  public LockState getRecentLockState() {
    // Null until the lock first reports a state or sendLockAction sets an in-progress value. It
    // can hold a transitional state such as Locking while a lock action is in flight, and it keeps
    // that value if the lock answers FAILED.
    return lockState;
  }

  /* The most recent DoorState that this lock has reported for itself */
  private DoorState doorState;

  /* @return the most recent DoorState that this Lock has reported */
  public DoorState getRecentDoorState() {
    // Null until onReceivedPacket parses a DOOR_STATE or DOOR_LOCK_STATE status; no send method
    // writes it.
    return doorState;
  }

  public LockInfo getLockInfo() {
    return lockInfo;
  }

  /**
   * Gives commands to an {@link AugustBluetoothAgent} to change its lockState
   */
  public void sendLockAction(
      final LockAction action,
      final LockActionResult.ResultCallback callback
  ) throws BluetoothException {
    // Each branch fills the command buffer, sets lockState to the in-progress value at once, and
    // names the reply the command expects. For example, UNLOCK sets Unlocking and expects Unlock,
    // and UNLATCH sets Unlatching but also expects Unlock.
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    final String command;
    final String[] expectedResponse;
    switch (action) {
      case LOCK:
        lockState = LockState.Locking;
        result = AugustLockProtocol.augLockCmdLock(commandBuffer);
        expectedResponse = new String[]{"Lock"};
        command = "Lock";
        break;
      case UNLOCK:
        lockState = LockState.Unlocking;
        result = AugustLockProtocol.augLockCmdUnlock(commandBuffer);
        command = "Unlock";
        expectedResponse = new String[]{"Unlock"};
        break;
      case UNLATCH:
        lockState = LockState.Unlatching;
        result = AugustLockProtocol.augLockCmdUnlatch(commandBuffer);
        command = "Unlatch";
        expectedResponse = new String[]{"Unlock"};
        break;
      default:
        // Any action other than the three handled here is rejected before anything is queued,
        // which also keeps the final locals definitely assigned on every path that continues.
        throw new IllegalArgumentException(String.format("LockAction %s is not recognized by sendLockAction", action));
    }

    // If validateResult throws here, nothing is queued, but lockState keeps the in-progress value
    // set in the switch.
    AugustLockProtocol.validateResult(result);

    // We only accept certain responses from the lock for sendLockAction
    final OperateLockResponseListener watcher = new OperateLockResponseListener(this, action, (lockAction, response) -> {
      // Only the two SUCCESS results move lockState to the action's final value. FAILED leaves the
      // in-progress value in place, and any other result string is logged and otherwise treated
      // like FAILED.
      switch (response.result) {
        case "SUCCESS_NO_ISSUES":
        case "SUCCESS_NEEDS_CALIBRATION":
          switch (lockAction) {
            case LOCK:
              lockState = LockState.Locked;
              break;
            case UNLOCK:
              lockState = LockState.Unlocked;
              break;
            case UNLATCH:
              lockState = LockState.Unlatched;
              break;
            default:
              LOG.error("Unrecognized lockAction {} inside sendLockAction callback", action);
              break;
          }
          break;
        case "FAILED":
          break;
        default:
          LOG.error("Unrecognized lockAction.AuResult {} inside sendLockAction callback", response);
      }
      // callback may be null; the lockState update above happens either way, and when present the
      // callback sees every result, failures included.
      if (callback != null)
        callback.onLockActionResult(lockAction, response);
    });

    // The action's own getLockOperationTimeoutMs replaces the default timeout, and the expected
    // reply names chosen in the switch travel with the command.
    final PendingCommand pendingCommand = new PendingCommand(command, commandBuffer, TransmitChannel.DATA_CHANNEL, watcher, expectedResponse);
    pendingCommand.setTimeout(action.getLockOperationTimeoutMs());

    connection.enqueueCommand(pendingCommand, true);
  }

  /**
   * Tell the BLE lock (asynchronously) to return the current LockState.
   */
  public void sendGetLockState(ResponseCallback responseCallback) throws BluetoothException {
    // Only queues the query; the reply goes to responseCallback. onReceivedPacket is what updates
    // lockState when a LOCK_STATE status packet is delivered to it.
    LOG.info("Getting Status {}", "LOCK_STATE");

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    final String command = "LOCK_STATE";
    result = AugustLockProtocol.augLockCmdGetStatus(commandBuffer, command);

    AugustLockProtocol.validateResult(result);

    // The watcher is built with the same status name that was written into the request.
    final StatusResponse watcher = new StatusResponse(command);

    // Queued under the label GetStatus, while the door queries below use their status names as
    // labels.
    final PendingCommand pendingCommand =
        new PendingCommand("GetStatus", commandBuffer, TransmitChannel.DATA_CHANNEL, watcher, responseCallback);

    connection.enqueueCommand(pendingCommand, true);
  }

  /**
   * Same steps as sendGetLockState for DOOR_STATE, except that module lock types get
   * DEFAULT_UNITY_TIMEOUT_RESPONSE_MS instead of the default timeout.
   */
  public void sendGetDoorState(ResponseCallback responseCallback) throws BluetoothException {
    LOG.info("Getting Status {}", "DOOR_STATE");

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    final String command = "DOOR_STATE";
    result = AugustLockProtocol.augLockCmdGetStatus(commandBuffer, command);

    AugustLockProtocol.validateResult(result);

    final StatusResponse watcher = new StatusResponse(command);

    final PendingCommand pendingCommand =
        new PendingCommand("DOOR_STATE", commandBuffer, TransmitChannel.DATA_CHANNEL, watcher, responseCallback);

    if (lockType.isModule()) {
      pendingCommand.setTimeout(PendingCommand.DEFAULT_UNITY_TIMEOUT_RESPONSE_MS);
    }

    connection.enqueueCommand(pendingCommand, true);
  }

  /**
   * Asks for both states in one query. The reply carries separate lockState and doorState fields,
   * which onReceivedPacket reads to update both caches and fire onDoorAndLockStateChanged once.
   */
  public void sendGetDoorAndLockState(ResponseCallback responseCallback) throws BluetoothException {
    LOG.info("Getting Status {}", "DOOR_LOCK_STATE");

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    final String command = "DOOR_LOCK_STATE";
    result = AugustLockProtocol.augLockCmdGetStatus(commandBuffer, command);

    AugustLockProtocol.validateResult(result);

    final StatusResponse watcher = new StatusResponse(command);

    final PendingCommand pendingCommand =
        new PendingCommand("DOOR_LOCK_STATE", commandBuffer, TransmitChannel.DATA_CHANNEL, watcher, responseCallback);

    if (lockType.isModule()) {
      pendingCommand.setTimeout(PendingCommand.DEFAULT_UNITY_TIMEOUT_RESPONSE_MS);
    }

    connection.enqueueCommand(pendingCommand, true);
  }


  // ===== GetStatus Command =====

  public PendingCommand sendGetStatus(String status, ResponseCallback responseCallback) throws BluetoothException {
    // Generic status query that returns the queued PendingCommand. It passes false where the fixed
    // lock and door queries pass true, and it never applies the module timeout.
    LOG.info("Getting status {}", status);

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockCmdGetStatus(commandBuffer, status);
    AugustLockProtocol.validateResult(result);

    final StatusResponse watcher = new StatusResponse(status);

    final PendingCommand pendingCommand = new PendingCommand("GetStatus", commandBuffer, TransmitChannel.DATA_CHANNEL, watcher, responseCallback);
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  /**
   * Query the lock for a given status, and return the value contained in its response
   *
   * @param status The status to request from the lock
   * @return The requested value returned by the lock
   * @throws BluetoothException
   * @throws InterruptedException
   */
  public Object sendGetStatusAndWait(String status) throws BluetoothException, InterruptedException {
    // Blocks until the connection returns a reply, then rejects a reply whose payload.status
    // differs from the request; asking for LOCK_STATE and getting DOOR_STATE throws
    // BluetoothMessagingException. The value is returned as whatever JSON type the lock sent, and
    // missing payload or fields surface as a wrapped JSONException.
    LOG.info("Getting status {}", status);

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockCmdGetStatus(commandBuffer, status);
    AugustLockProtocol.validateResult(result);

    final StatusResponse watcher = new StatusResponse(status);

    final JSONObject response = connection.enqueueCommandAndWait("GetStatus", commandBuffer, TransmitChannel.DATA_CHANNEL, false, watcher);

    // Verify that the response is for the requested status
    try {
      final String returnedStatus = response.getJSONObject("payload").getString("status");
      if (!status.equals(returnedStatus)) {
        throw new BluetoothMessagingException("Got response for status = '%s' in response to command to get status '%s'", returnedStatus, status);
      }
      return response.getJSONObject("payload").get("value");
    } catch (JSONException e) {
      throw new BluetoothMessagingException(e);
    }
  }


  // ===== GetParameter and SetParameter Commands =====

  public PendingCommand sendGetParameter(String parameter, ResponseCallback responseCallback) throws BluetoothException {
    // Built with the PendingCommand constructor that takes no watcher, unlike the status queries.
    // The returned command lets callers such as sendGetAutoLockDuration and sendGetZWaveEnabled
    // reuse it.
    LOG.info("Getting parameter {}", parameter);

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockCmdGetParameter(commandBuffer, parameter);
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("GetParameter", commandBuffer, TransmitChannel.DATA_CHANNEL, responseCallback);
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  /**
   * Query the lock for a given parameter, and return the value contained in its response
   *
   * @param parameter The parameter to request from the lock
   * @return The requested value returned by the lock
   * @throws BluetoothException
   * @throws InterruptedException
   */
  public int sendGetParameterAndWait(String parameter) throws BluetoothException, InterruptedException {
    // Checks that payload.param echoes the requested name, then reads payload.value with getInt,
    // so a non-numeric value fails as a JSONException wrapped in BluetoothMessagingException.
    // disableHomeKitAdvertisingAndWait and sendGetZWaveEnabledAndWait are built on this.
    LOG.info("Getting parameter {}", parameter);

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockCmdGetParameter(commandBuffer, parameter);
    AugustLockProtocol.validateResult(result);

    final JSONObject response = connection.enqueueCommandAndWait("GetParameter", commandBuffer, TransmitChannel.DATA_CHANNEL, false);

    // Verify that the response is for the requested parameter
    try {
      final String returnedParameter = response.getJSONObject("payload").getString("param");
      if (!parameter.equals(returnedParameter)) {
        throw new BluetoothMessagingException("Got response for param = '%s' in response to command to get param '%s'", returnedParameter, parameter);
      }
      return response.getJSONObject("payload").getInt("value");
    } catch (JSONException e) {
      throw new BluetoothMessagingException(e);
    }
  }


  /**
   * Asynchronous form: the echoed value is not checked here as sendSetParameterAndWait does, and
   * the callback sees the raw reply. Module lock types get the unity timeout, which also covers
   * sendSetAutoLockDuration because it routes through this method.
   */
  public PendingCommand sendSetParameter(String parameter, int value, ResponseCallback responseCallback) throws BluetoothException {
    LOG.info("Setting parameter {}", parameter);

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockCmdSetParameter(commandBuffer, parameter, value);
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("SetParameter", commandBuffer, TransmitChannel.DATA_CHANNEL, responseCallback);

    if (lockType.isModule()) {
      pendingCommand.setTimeout(PendingCommand.DEFAULT_UNITY_TIMEOUT_RESPONSE_MS);
    }

    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }


  /**
   * Two round trips in order: read HOMEKIT_PAIRING_STATE, then write HOMEKIT_ADVT_ENABLED as 0
   * only when that read returned 0. Any nonzero pairing state leaves the lock unchanged, and an
   * exception from the read skips the write.
   */
  public void disableHomeKitAdvertisingAndWait() throws BluetoothException, InterruptedException {
    // If paired with home kit, leave advertising enabled
    if (sendGetParameterAndWait("HOMEKIT_PAIRING_STATE") == 0) {
      // If unpaired, disable advertising
      sendSetParameterAndWait("HOMEKIT_ADVT_ENABLED", 0);
    }
  }

  /**
   * Set a given parameter on the lock
   *
   * @param parameter The parameter to set
   * @param value     The value to set parameter to
   * @throws BluetoothException
   * @throws InterruptedException
   */
  public void sendSetParameterAndWait(String parameter, int value) throws BluetoothException, InterruptedException {
    // After the write, the reply must echo the same number in payload.value. For example, setting
    // 5 and getting 7 back throws BluetoothMessagingException showing both values in hex.
    LOG.info("Setting parameter {}", parameter);

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockCmdSetParameter(commandBuffer, parameter, value);
    AugustLockProtocol.validateResult(result);

    final JSONObject response = connection.enqueueCommandAndWait("SetParameter", commandBuffer, TransmitChannel.DATA_CHANNEL, false);

    // Verify that the lock reports the value that was set
    try {
      final int returnedValue = response.getJSONObject("payload").getInt("value");
      if (value != returnedValue) {
        throw new BluetoothMessagingException("Tried to set parameter %s to be 0x%X, but response indicates value 0x%X", parameter, value, returnedValue);
      }
    } catch (JSONException e) {
      throw new BluetoothMessagingException(e);
    }
  }


  // ===== Utility Methods for the RelockSec Command =====

  /**
   * Set a lock to relock itself automatically after unlocking it
   *
   * @param lockSeconds    0 => don't lock the door. Legal values 0-65535
   * @param lockInstantly if true, immediately lock on unlock.
   * @throws BluetoothException
   */
  public PendingCommand sendSetAutoLockDuration(int lockSeconds, boolean lockInstantly,
                                                ResponseCallback callback) throws BluetoothException {
    // 0xFFFF is 65535, the largest value a 16-bit half can hold, so anything outside 0..65535 is
    // rejected before a command is built.
    if (lockSeconds < 0 || lockSeconds > 0xFFFF) {
      throw new IllegalArgumentException(String.format(
          "Auto-Lock duration autoLockSeconds = %d is not allowed. Legal values are 0 (don't lock the door) to 65536 seconds",
          lockSeconds));
    }

    LOG.info("Setting Auto-Lock durations to be: autoLockSeconds = {}, shouldInstantLock = {}", lockSeconds, lockInstantly);

    // Packs the setting into one int: the low 16 bits hold the delay, and the high 16 bits repeat
    // it unless instant lock is wanted. For example, 30 s without instant lock gives (30 << 16) |
    // 30 = 0x001E001E, and 30 s with instant lock gives 0x0000001E. A delay of 0 encodes as 0
    // either way.
    int parameterValue = 0;

    // high 16 bits: the delay is repeated unless locking instantly
    if (!lockInstantly) parameterValue = lockSeconds << 16;

    // low 16 bits: delay (in sec) to lock state
    parameterValue |= lockSeconds & 0xFFFF;
    return sendSetParameter("RELOCK_SEC", parameterValue, callback);
  }

  public PendingCommand sendGetAutoLockDuration(ResponseCallback callback) throws BluetoothException {

    // Wraps the caller's callback so that the RELOCK_SEC reply gains two decoded fields,
    // secondsAfterUnlock and instantEnabled. They are written into the reply's own payload object
    // before the callback sees it.
    return sendGetParameter("RELOCK_SEC", (response, error) -> {

      if (response != null) {
        try {
          final JSONObject payload = response.getJSONObject("payload");
          final int value = payload.getInt("value");
          // Decoding mirrors sendSetAutoLockDuration: 0x001E001E gives delay 30 with
          // instantEnabled false, 0x0000001E gives delay 30 with instantEnabled true, and 0 gives
          // delay 0 with instantEnabled false. The unsigned shift keeps a set top bit from
          // producing a negative high half.
          final int delay = value == 0 ? 0 : value & 0xFFFF;
          // Instant lock is set when a non-zero value has its high 16 bits cleared
          final boolean instantLock = value != 0 && (value >>> 16) == 0;
          LOG.info("Got AutoLock Settings: delay = {}, instantAutoLock = {}", delay, instantLock);
          payload.put("secondsAfterUnlock", delay);
          payload.put("instantEnabled", instantLock);

          // callback is reached on every path: with the enriched reply, with null and a
          // BluetoothMessagingException when parsing fails, or with null and the original error.
          callback.onResponse(response, error);
        } catch (JSONException e) {
          callback.onResponse(null, new BluetoothMessagingException("JSONException when parsing Auto-Lock response", e));
        }
      } else {
        callback.onResponse(null, error);
      }
    });
  }


  // ====== SetKeyPadKey and ClearKeyPadKey Command =====


  /**
   * Set a keycode on the lock
   *
   * @throws BluetoothException
   */
  public PendingCommand sendSetKeycode(String keycodeString, ResponseCallback callback) throws BluetoothException {
    // The 7-byte direct buffer receives the packed digits from getKeyCodeBytesForString; an
    // invalid keycode throws IllegalArgumentException before any command is built.
    final ByteBuffer keyCodeBytes = ByteBuffer.allocateDirect(7);
    keyCodeBytes.put(getKeyCodeBytesForString(keycodeString));

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result = AugustLockProtocol.augLockCmdSetKeypadKey(commandBuffer, keyCodeBytes);
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("KeyCode_Set", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  public PendingCommand sendSetKeycodeSchedule(int slot, int start, int end, ResponseCallback callback) throws BluetoothException {
    // An end equal to start is accepted, and only an end strictly before start is rejected. slot
    // is narrowed to a byte, so only its low 8 bits reach the lock; for example, 257 becomes 1.
    if (end < start) {
      throw new IllegalArgumentException("end time occurs before start time");
    }

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result = AugustLockProtocol.augLockCmdSetKeypadSchedule(commandBuffer, (byte) slot, start, end);

    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("KeyCode_Access", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  /**
   * Writes the packed keycode and the slot together. Here slot is passed as an int, while
   * sendSetKeycodeSchedule narrows it to a byte.
   */
  public PendingCommand sendSetCommitKeycode(String keycodeString, int slot, ResponseCallback callback) throws BluetoothException {

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    final ByteBuffer keycodeBuffer = ByteBuffer.allocateDirect(7);
    final byte[] keycodeByte = getKeyCodeBytesForString(keycodeString);
    keycodeBuffer.put(keycodeByte);
    result = AugustLockProtocol.augLockCmdCommitKeypad(commandBuffer, keycodeBuffer, slot);
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("KeyCode_Commit", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  //region Predictive Fingerprint Registration

  public PendingCommand sendSetKeypadKeySlotTwoBytes(String keycodeString, int slot, Credential.Type type, ResponseCallback callback) throws BluetoothException {

    // Only PIN credentials carry digits. For rf, finger, face and unrecognized types the 7 bytes
    // stay zero, since a direct buffer starts zero-filled, and the type byte goes along with the
    // slot.
    ByteBuffer keycodeBuffer = ByteBuffer.allocateDirect(7);
    byte credentialTypeByte = getCredentialTypeByte(type);
    if (credentialTypeByte == 0) {
      keycodeBuffer.put(getKeyCodeBytesForString(keycodeString));
    }

    ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    byte result = AugustLockProtocol.augLockCmdSetKeypadKeySlotTwobytes(commandBuffer, keycodeBuffer, slot, credentialTypeByte);
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("KeyCode_Set", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    // txPacket is read from the PendingCommand after it has been built, so the logged hex matches
    // the packet queued below.
    Log.d(TAG, "KEYCODE_SET");
    Log.d(TAG, Data.bytesToHex(pendingCommand.txPacket));
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  /**
   * Same start/end rule as sendSetKeycodeSchedule, but the slot stays an int, and the credential
   * type and accessLevel are sent with the schedule; accessLevel is passed through as given.
   */
  public PendingCommand sendSetKeycodeScheduleTwoBytes(int slot, Credential.Type type, byte accessLevel, int start, int end, ResponseCallback callback) throws BluetoothException {
    if (end < start) {
      throw new IllegalArgumentException("end time occurs before start time");
    }

    ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    byte result = AugustLockProtocol.augSetAccessScheduleSlotTwobytes(commandBuffer, slot, getCredentialTypeByte(type), accessLevel, start, end);

    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("KeyCode_Access", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    Log.d(TAG, "KEYCODE_ACCESS");
    Log.d(TAG, Data.bytesToHex(pendingCommand.txPacket));
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  public PendingCommand sendSetCommitKeycodeTwoBytes(String keycodeString, int slot, Credential.Type type, ResponseCallback callback) throws BluetoothException {
    ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();

    ByteBuffer keycodeBuffer;
    keycodeBuffer = ByteBuffer.allocateDirect(7);

    byte credentialTypeByte = getCredentialTypeByte(type);
    if (credentialTypeByte == 0) {
      keycodeBuffer.put(getKeyCodeBytesForString(keycodeString));
    }
    byte result = AugustLockProtocol.augLockCmdCommitKeypadSlotTwobytes(commandBuffer, keycodeBuffer, slot, credentialTypeByte);
    AugustLockProtocol.validateResult(result);

    // EXTENDED_FINGERPRINT_REGISTRATION_TIME_MS is 360 s, i.e. 360000 ms, and it applies to every
    // credential type committed here, PIN included.
    final PendingCommand pendingCommand = new PendingCommand("KeyCode_Commit", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    //fingerprint is going to need a longer timeout than default
    pendingCommand.setTimeout(EXTENDED_FINGERPRINT_REGISTRATION_TIME_MS);
    Log.d(TAG, "KEYCODE_COMMIT");
    Log.d(TAG, Data.bytesToHex(pendingCommand.txPacket));
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  private byte getCredentialTypeByte(Credential.Type type) {
    // Maps the type string to the protocol byte: pin 0, rf 1, finger 2, face 4. Any other string
    // leaves -1, which is 0xFF as a byte. Callers compare the result with 0 to decide whether to
    // pack PIN digits, so an unrecognized type is sent with zeroed key bytes.
    byte credentialTypeByte = (byte) -1; //this isn't a valid credentialType

    switch (type.getTypeStr()) {
      case "pin":
        credentialTypeByte = 0;
        break;

      case "face":
        credentialTypeByte = 4;
        break;

      case "finger":
        credentialTypeByte = 2;
        break;

      case "rf":
        credentialTypeByte = 1;
        break;
    }

    return credentialTypeByte;
  }

  /**
   * The key buffer stays zero-filled, so only the slot and the credential type identify what to
   * clear.
   */
  public PendingCommand sendSetKeycodeClearTwoBytes(int slot, Credential.Type type, ResponseCallback callback) throws BluetoothException {

    ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();

    ByteBuffer keycodeBuffer;
    keycodeBuffer = ByteBuffer.allocateDirect(7);

    byte result = AugustLockProtocol.augLockCmdClearKeypadKeySlotTwoBytes(commandBuffer, keycodeBuffer, slot, getCredentialTypeByte(type));
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("KeyCode_Clear", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    Log.d(TAG, "KEYCODE_CLEAR");
    Log.d(TAG, Data.bytesToHex(pendingCommand.txPacket));
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  //endregion

  public PendingCommand sendClearKeyCode(String keycodeString, int slot, ResponseCallback callback) throws BluetoothException {
    // This clear also sends the packed keycode with the slot, so the keycode has to pass the
    // 4-to-8 character and digit checks even when clearing.
    final ByteBuffer keyCodeBytes = ByteBuffer.allocateDirect(7);
    keyCodeBytes.put(getKeyCodeBytesForString(keycodeString));

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result = AugustLockProtocol.augLockCmdClearKeypadKey(commandBuffer, keyCodeBytes, slot);
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("KeyCode_Clear", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  /**
   * Takes nothing but the callback; module lock types get the unity timeout.
   */
  public PendingCommand sendClearAllKeyCodes(ResponseCallback callback) throws BluetoothException {
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result = AugustLockProtocol.augLockCmdClearAllKeypadKeys(commandBuffer);
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("KeyCode_ClearAll", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);

    if (lockType.isModule()) {
      pendingCommand.setTimeout(PendingCommand.DEFAULT_UNITY_TIMEOUT_RESPONSE_MS);
    }

    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  /**
   * Uses the connection overload that builds the PendingCommand itself and passes true, as
   * sendLockAction does. Unlike sendLockAction, it does not change lockState.
   */
  public PendingCommand sendUnlockUsingKeyCode(String keycodeString, ResponseCallback callback) throws BluetoothException {
    final ByteBuffer keyCodeBytes = ByteBuffer.allocateDirect(7);
    keyCodeBytes.put(getKeyCodeBytesForString(keycodeString));

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result = AugustLockProtocol.augLockCmdUnlockKey(commandBuffer, keyCodeBytes);
    AugustLockProtocol.validateResult(result);

    return connection.enqueueCommand("KeyCode_Unlock", commandBuffer, TransmitChannel.DATA_CHANNEL, true, callback);
  }

  /**
   * Verify that a keycode is within an appropriate range, and return an appropriately padded
   * 7-byte array representing the keycode string
   *
   * @param keycodeString the keycode
   * @return 7-byte array representing the keycode
   */
  private static byte[] getKeyCodeBytesForString(String keycodeString) {
    // Null is rejected first, then lengths below 4 or above 8; the longest accepted code, 8
    // digits, fills exactly 4 of the 7 bytes.
    if (keycodeString == null) {
      throw new IllegalArgumentException("The keycode is null. This is not allowed");
    } else if (keycodeString.length() < 4 ||
        keycodeString.length() > 8) {
      throw new IllegalArgumentException(
          String.format("The keycode '%s' has %d characters. It should have 4-6 characters.",
              keycodeString, keycodeString.length()));
    }

    try {
      // Packs decimal digits two per byte, with the first digit in the high nibble, and leaves
      // every unused nibble at 0xF. For example, "1234" yields 12 34 FF FF FF FF FF, and "12345"
      // yields 12 34 5F FF FF FF FF. Each step first clears the target nibble from its 0xF fill,
      // then ORs in the digit.
      final byte[] passcodeString = new byte[7];
      Arrays.fill(passcodeString, (byte) 0xFF);
      for (int i = 0; i < keycodeString.length(); i++) {
        final String oneChar = keycodeString.substring(i, i + 1);
        // Integer.parseInt on one character throws for anything but a digit, as in "12a4" or
        // "12-4". The catch below turns that into an IllegalArgumentException that quotes the
        // keycode.
        final int value = Integer.parseInt(oneChar);
        final int index = i / 2;
        if (i % 2 == 0) {
          passcodeString[index] &= (byte) 0x0F;
          passcodeString[index] |= (byte) (value << 4);
        } else {
          passcodeString[index] &= (byte) 0xF0;
          passcodeString[index] |= value;
        }
      }
      return passcodeString;
    } catch (Exception e) {
      throw new IllegalArgumentException(String.format("Could not convert keycode '%s' to a byte array\n%s", keycodeString, e));
    }
  }

  // ===== SetRTC Command =====

  /**
   * Sets time/date in the lock
   *
   * @throws BluetoothException
   */
  public void sendSetClockAndWait(long time) throws BluetoothException, InterruptedException {
    // Blocks until the lock replies. setShouldFinishOnAcknowledge(true) lets an acknowledgement
    // alone end the wait, as in sendFactoryReset. The reply is discarded, so success only means
    // that no exception was thrown.
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockCmdSetRTC(commandBuffer, time);
    AugustLockProtocol.validateResult(result);

    final ResponseWatcher.OneResponse responseWatcher = new ResponseWatcher.OneResponse("SetRTC");
    responseWatcher.setShouldFinishOnAcknowledge(true);

    connection.enqueueCommandAndWait("SetRTC", commandBuffer, TransmitChannel.DATA_CHANNEL, false, responseWatcher);
  }


  // ===== GetLockEvent Command =====

  /**
   * Gets the most recent lock event packets
   *
   * @return A Mapping from the type of the packet to the JSON representation of the packet
   * @throws BluetoothException
   */
  @Deprecated
  public JSONObject sendGetLockEventAndWait() throws BluetoothException, InterruptedException {

    // The packet listener is registered before the command is queued, so no reply can arrive
    // unseen. It is removed in the finally block even if building, queueing or waiting throws.
    final LockEventPacketListener responseWatcher = new LockEventPacketListener();
    connection.addListener(responseWatcher);

    final JSONObject response;
    try {
      final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
      final byte result;
      result = AugustLockProtocol.augLockCmdGetLockEvent(commandBuffer);
      AugustLockProtocol.validateResult(result);
      // Queued with a null callback; replies are collected only by the listener registered above.
      connection.enqueueCommand("GetLockEvent", commandBuffer, TransmitChannel.DATA_CHANNEL, false, null);

      // Wait up to 3 seconds to get responses
      response = responseWatcher.waitForResponses(3000);
    } finally {
      connection.removeListener(responseWatcher);
    }

    // The packets that arrived within the 3000 ms wait are returned as long as LockEventPacket0 is
    // among them. Packets that did not arrive in time are absent from the result.
    if (response.optJSONObject("LockEventPacket0") == null) {
      // We didn't even get a LockEventPacket0
      throw new BluetoothMessagingException("GetLockEvent did not return a LockEventPacket0.  " +
          "This incomplete LockEvent data should not be uploaded");
    } else {
      return response;
    }
  }

  // ===== GetLog Command =====
  /**
   * Get the most recent log entry stored on the lock
   *
   * @throws BluetoothException
   */
  public JSONObject sendGetLogAndWait() throws BluetoothException, InterruptedException {
    // Blocks until the GetLog watcher accepts a reply, then returns that reply whole, header and
    // payload included, without further checks.
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockCmdGetLog(commandBuffer);
    AugustLockProtocol.validateResult(result);

    final ResponseWatcher.OneResponse responseWatcher = new ResponseWatcher.OneResponse("GetLog");

    return connection.enqueueCommandAndWait("GetLog", commandBuffer, TransmitChannel.DATA_CHANNEL, false, responseWatcher);
  }

  // ===== Unity parameters

  /**
   * Get the list of values for the requested Unity parameters
   */
  public PendingCommand sendGetUnityParams(
      Set<UnityParameterIndex> values,
      ResponseCallback callback
  )
      throws BluetoothException {

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    // One key byte per requested parameter: the buffer is sized to the set, each parameter adds
    // its getLockCommKey(), and the set's iteration order decides the key order. The count is
    // narrowed to a byte, so a set of 256 would be sent as count 0.
    final ByteBuffer keysBuffer = ByteBuffer.allocateDirect(values.size());

    for (UnityParameterIndex value : values) {
      keysBuffer.put(value.getLockCommKey());
    }

    final byte result = AugustLockProtocol.augLockGetUnityParameters(commandBuffer, keysBuffer, (byte) values.size());
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("GetUnity", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    pendingCommand.setTimeout(PendingCommand.DEFAULT_UNITY_TIMEOUT_RESPONSE_MS);
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  /**
   * Send the values to set for the Parameters that the Unity knows about,
   * and add this command to the connection's command queue.
   */
  public PendingCommand sendSetUnityParams(
      Map<UnityParameterIndex, Short> values,
      ResponseCallback callback
  )
      throws BluetoothException {

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final ByteBuffer keysBuffer = ByteBuffer.allocateDirect(values.size());
    final ByteBuffer valuesBuffer = ByteBuffer.allocateDirect(values.size());

    // Keys and values are written in the same entry order, so the i-th value byte belongs to the
    // i-th key. byteValue keeps only the low 8 bits of each Short; for example, 300 (0x12C) is
    // sent as 0x2C, which is 44.
    for (Map.Entry<UnityParameterIndex, Short> value : values.entrySet()) {
      keysBuffer.put(value.getKey().getLockCommKey());
      valuesBuffer.put(value.getValue().byteValue());
    }

    final byte result = AugustLockProtocol.augLockSetUnityParameters(commandBuffer, keysBuffer, valuesBuffer, (byte) values.size());
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("SetUnity", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    pendingCommand.setTimeout(PendingCommand.DEFAULT_UNITY_TIMEOUT_RESPONSE_MS);
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  /**
   * Get the {@link JSONObject} of information about the Unity host lock
   */
  public PendingCommand sendGetUnityHostLockInfo(ResponseCallback callback) throws BluetoothException {
    // Asynchronous form of sendGetUnityHostLockInfoAndWait; the callback gets the whole reply, not
    // the extracted unityHostInfo object.
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockGetUnityHostLockInfo(commandBuffer);
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("UnityHostLockInfo", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    pendingCommand.setTimeout(PendingCommand.DEFAULT_UNITY_TIMEOUT_RESPONSE_MS);
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  /**
   * Get the {@link JSONObject} representation of the {@code "unityHostInfo"}
   * return by the host lock in response to {@link #sendGetUnityHostLockInfo(ResponseCallback)}
   */
  public JSONObject sendGetUnityHostLockInfoAndWait() throws BluetoothException, InterruptedException {

    // Blocks, then returns only payload.unityHostInfo; a reply without that object becomes a
    // BluetoothMessagingException.
    LOG.info("Getting status {}", "UnityHostLockInfo");

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockGetUnityHostLockInfo(commandBuffer);
    AugustLockProtocol.validateResult(result);

    final ResponseWatcher.OneResponse responseWatcher = new ResponseWatcher.OneResponse("UnityHostLockInfo");

    final JSONObject response =
        connection.enqueueCommandAndWait("UnityHostLockInfo", commandBuffer, TransmitChannel.DATA_CHANNEL,
            false, responseWatcher);


    try {
      return response.getJSONObject("payload").getJSONObject("unityHostInfo");
    } catch (JSONException e) {
      throw new BluetoothMessagingException(e);
    }
  }

  public PendingCommand sendGetUnityKeyCode(int slot, ResponseCallback callback) throws BluetoothException {
    // Always uses the unity timeout, whatever lockType is.
    LOG.info("Getting status {}", "UnityGetKeyCode");

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockGetUnityKeyCode(commandBuffer, slot);
    AugustLockProtocol.validateResult(result);

    final ResponseWatcher.OneResponse responseWatcher = new ResponseWatcher.OneResponse("UnityGetKeyCode");

    final PendingCommand pendingCommand = new PendingCommand("UnityGetKeyCode", commandBuffer, TransmitChannel.DATA_CHANNEL, responseWatcher, callback);
    pendingCommand.setTimeout(PendingCommand.DEFAULT_UNITY_TIMEOUT_RESPONSE_MS);
    connection.enqueueCommand(pendingCommand, false);

    return pendingCommand;
  }


  /**
   * Tell the lock to reset itself
   * <p>
   * The responseWatcher is of type {@link ResponseWatcher.OneResponse}, specifically
   * {@link ResponseWatcher.OneResponse#OneResponse(String)} with
   * {@code "FactoryReset"}. If the lock is acknowledged to FactoryReset - at which point
   * we know the lock is being successfully reset - we call
   * {@link ResponseWatcher.OneResponse#setShouldFinishOnAcknowledge(boolean)} with
   * {@code true} so that the reset is considered successful
   */
  public void sendFactoryReset(int resetCode, ResponseCallback callback) throws BluetoothException {

    // resetCode is narrowed to a byte, keeping its low 8 bits. EXTENDED_FACTORY_RESET_TIME_OUT
    // allows 30 s, i.e. 30000 ms, for the acknowledgement that finishes the command.
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();

    final byte result;
    result = AugustLockProtocol.augLockFactoryReset(commandBuffer, (byte) resetCode);
    AugustLockProtocol.validateResult(result);

    final ResponseWatcher.OneResponse responseWatcher = new ResponseWatcher.OneResponse("FactoryReset");
    responseWatcher.setShouldFinishOnAcknowledge(true);

    final PendingCommand pendingCommand = new PendingCommand("FactoryReset", commandBuffer, TransmitChannel.DATA_CHANNEL,
        responseWatcher, callback);
    pendingCommand.setTimeout(EXTENDED_FACTORY_RESET_TIME_OUT);
    connection.enqueueCommand(pendingCommand, false);
  }

  /**
   * Tell a host lock to factory reset itself
   */
  public void sendUnityHostFactoryReset(ResponseCallback callback) throws BluetoothException {

    // As in sendFactoryReset, an acknowledgement finishes the command, but the timeout is the
    // unity one instead of the 30 s reset timeout.
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockUnityHostFactoryReset(commandBuffer);
    AugustLockProtocol.validateResult(result);

    final ResponseWatcher.OneResponse responseWatcher = new ResponseWatcher.OneResponse("UnityHostFactoryReset");
    responseWatcher.setShouldFinishOnAcknowledge(true);

    final PendingCommand pendingCommand = new PendingCommand("UnityHostFactoryReset", commandBuffer, TransmitChannel.DATA_CHANNEL,
        responseWatcher, callback);
    pendingCommand.setTimeout(PendingCommand.DEFAULT_UNITY_TIMEOUT_RESPONSE_MS);
    connection.enqueueCommand(pendingCommand, false);
  }

  /**
   * Send the no-op command to the lock
   *
   * @throws BluetoothException
   */
  public void sendNoOp() throws BluetoothException {
    // With a NoResponse watcher and a null callback, the command is queued, and nothing waits for
    // a reply or reports one.
    LOG.info("Sending no op");

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();

    final byte result;
    result = AugustLockProtocol.augLockCmdNop(commandBuffer);
    AugustLockProtocol.validateResult(result);

    final ResponseWatcher.NoResponse responseWatcher = new ResponseWatcher.NoResponse();

    connection.enqueueCommand("Nop", commandBuffer, TransmitChannel.DATA_CHANNEL, false, responseWatcher, null);
  }


  // ===== SetZwaveEnabled Command =====

  public PendingCommand sendGetZWaveEnabled(ResponseCallback callback) throws BluetoothException {
    return sendGetParameter("ZWAVE_ENABLED", callback);
  }

  /**
   * Get a {@link boolean} to indicate whether Z-Wave is enabled on the lock
   */
  public boolean sendGetZWaveEnabledAndWait() throws BluetoothException, InterruptedException {
    // Only 1 counts as enabled; 0 and every other value read as disabled.
    final int value = sendGetParameterAndWait("ZWAVE_ENABLED");
    return value == 1;
  }

  // ===== SecurityWriteHandshakeKeyBytes, SecurityWriteHandshakeKeyBytes
  // SecurityCommitHandshakeKeyBytes, and SecurityClearHandshakeKeyBytes Commands =====

  public void sendWriteHandshakeKeyAndWait(byte[] handshakeKeyBytes, int handshakeKeyIndex)
      throws BluetoothException, InterruptedException {

    // The key must be exactly 16 bytes and the index within 0..0x1FF, i.e. 0..511. These checks
    // run before anything is logged or sent.
    if (handshakeKeyBytes == null) {
      throw new IllegalArgumentException("handshakeKey cannot be null");
    } else if (handshakeKeyBytes.length != 16) {
      throw new IllegalArgumentException(
          String.format("handshakeKey is only %d bytes. It should be %d bytes",
              handshakeKeyBytes.length, 16));
    } else if (handshakeKeyIndex < 0 || handshakeKeyIndex > 0x1FF) {
      throw new IllegalArgumentException(String.format(
          "Handshake key index %d is outside of the permissible range [0,%d]",
          handshakeKeyIndex, 0x1FF));
    }

    // The key is logged only through getLoggableHandshakeKey, not as the raw bytes.
    LOG.info(
        "Updating handshake key at index {} to be {}",
        handshakeKeyIndex, AugustEncryption.Companion.getLoggableHandshakeKey(handshakeKeyBytes));

    //
    // Write the upper half of the key
    //
    final ByteBuffer commandBuffer16 = ByteBuffer.allocateDirect(16);
    // The whole 16-byte key goes into one buffer, and that same buffer is handed to the upper,
    // lower and commit builders.
    commandBuffer16.put(handshakeKeyBytes);

    // One command buffer serves all three steps. Each builder call overwrites it, and the previous
    // step has finished waiting before it is rebuilt.
    ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    byte result =
        AugustLockProtocol.augLockCmdSecurityWriteUpperHandshakeKeyBytes(commandBuffer, commandBuffer16);
    AugustLockProtocol.validateResult(result);

    final AnyResponse anyResponseWatcher = new ResponseWatcher.AnyResponse();
    final JSONObject response;

    // The steps run strictly in order: upper bytes, lower bytes, then commit at the index, each
    // waiting for its reply. A reply naming any other command throws BluetoothMessagingException,
    // and the later steps are never sent.
    response = connection.enqueueCommandAndWait("SEC_WRITE_HK_UPPER_BYTES", commandBuffer,
        TransmitChannel.SECURITY_CHANNEL, false, anyResponseWatcher);

    final String command;
    try {
      command = response.getString("command");
    } catch (JSONException e) {
      throw new BluetoothMessagingException(e);
    }
    if (!command.equals("SEC_RESPONSE_HK_UPPER_BYTES")) {
      throw new BluetoothMessagingException("Got response {} to command SEC_WRITE_HK_UPPER_BYTES", command);
    }

    //
    // Write the lower half of the key
    //
    result =
        AugustLockProtocol.augLockCmdSecurityWriteLowerHandshakeKeyBytes(commandBuffer, commandBuffer16);
    AugustLockProtocol.validateResult(result);

    final JSONObject response2;
    response2 = connection.enqueueCommandAndWait("SEC_WRITE_HK_LOWER_BYTES", commandBuffer,
        TransmitChannel.SECURITY_CHANNEL, false, new ResponseWatcher.AnyResponse());

    final String command2;
    try {
      command2 = response2.getString("command");
    } catch (JSONException e) {
      throw new BluetoothMessagingException(e);
    }
    if (!command2.equals("SEC_RESPONSE_HK_LOWER_BYTES")) {
      throw new BluetoothMessagingException("Got response {} to command SEC_WRITE_HK_UPPER_BYTES", command2);
    }

    //
    // Commit the uploaded handshake key at the given index
    //
    result =
        AugustLockProtocol.augLockCmdSecurityCommitHandshakeKey(commandBuffer, commandBuffer16, handshakeKeyIndex);
    AugustLockProtocol.validateResult(result);

    final JSONObject response3;
    response3 = connection.enqueueCommandAndWait("SEC_COMMIT_HK_BYTES", commandBuffer,
        TransmitChannel.SECURITY_CHANNEL, false, new ResponseWatcher.AnyResponse());

    final String command3;
    try {
      command3 = response3.getString("command");
    } catch (JSONException e) {
      throw new BluetoothMessagingException(e);
    }
    if (!command3.equals("SEC_RESPONSE_HK_COMMIT_BYTES")) {
      throw new BluetoothMessagingException("Got response {} to command SEC_COMMIT_HK_BYTES", command3);
    }
  }

  /**
   * Remove the handshake key at provided index
   *
   * @param handshakeKeyIndex the index to remove
   * @throws BluetoothException
   * @throws InterruptedException
   */
  public void sendDeleteHandshakeKeyAndWait(int handshakeKeyIndex)
      throws BluetoothException, InterruptedException {

    // Index 0 is refused outright, and every other index must be within 1..511; the error text
    // gives the reason for keeping index 0.
    if (handshakeKeyIndex == 0) {
      throw new IllegalArgumentException("Deleting handshake key at index 0 is not allowed. Without " +
          "this key, there is a risk that nobody would be able to connect to the lock");
    } else if (handshakeKeyIndex < 0 || handshakeKeyIndex > 0x1FF) {
      throw new IllegalArgumentException(String.format(
          "Handshake key index %d is outside of the permissible range [0,%d]",
          handshakeKeyIndex, 0x1FF));
    }
    LOG.info(
        "Deleting handshake key at index {}", handshakeKeyIndex);

    //
    // Delete the hand shake key (just one command)
    //

    ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    byte result =
        AugustLockProtocol.augLockCmdSecurityDeleteHandshakeKey(commandBuffer, handshakeKeyIndex);
    AugustLockProtocol.validateResult(result);

    final AnyResponse anyResponseWatcher = new ResponseWatcher.AnyResponse();
    final JSONObject response;

    // A single step on the security channel; success requires SEC_RESPONSE_HK_BLANK_BYTES as the
    // reply command.
    response = connection.enqueueCommandAndWait("SEC_HK_BLANK_BYTES", commandBuffer,
        TransmitChannel.SECURITY_CHANNEL, false, anyResponseWatcher);

    final String command;
    try {
      command = response.getString("command");
    } catch (JSONException e) {
      throw new BluetoothMessagingException(e);
    }
    if (!command.equals("SEC_RESPONSE_HK_BLANK_BYTES")) {
      throw new BluetoothMessagingException("Got response %s to command SEC_HK_BLANK_BYTES", command);
    }
  }

  // ===== Misc. Other Commands =====

  public JSONObject sendSetTimeZoneOffsetAndWait(byte dstErrorValue, byte periodType,
                                                 byte dstEnabled, long startTimeEpochSeconds,
                                                 long endTimeEpochSec)
      throws BluetoothException, InterruptedException {

    // All five values go straight to the builder without range checks. The method blocks for the
    // TimeZone_Info reply and returns its payload.
    LOG.info("Setting Timezone Offsets {} {} {} {} {}", dstErrorValue, periodType, dstEnabled, startTimeEpochSeconds, endTimeEpochSec);

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result =
        AugustLockProtocol.augLockCmdSetTimeZone(commandBuffer, dstErrorValue, periodType, dstEnabled,
            startTimeEpochSeconds, endTimeEpochSec);
    AugustLockProtocol.validateResult(result);

    final ResponseWatcher.OneResponse responseWatcher = new ResponseWatcher.OneResponse("TimeZone_Info");

    final JSONObject response =
        connection.enqueueCommandAndWait("TimeZone_Info", commandBuffer, TransmitChannel.DATA_CHANNEL,
            false, responseWatcher);

    try {
      return response.getJSONObject("payload");
    } catch (JSONException e) {
      throw new BluetoothMessagingException(e);
    }
  }


  // ===== MagCal Command =====

  public PendingCommand sendMagnetometerCalibrationReset(ResponseCallback callback)
      throws BluetoothException {
    // The three public forms each choose one mode: reset sends only the reset flag, update sends
    // the door and lock states with both flags off, and complete sends only the commit flag. None
    // of them can trip the argument checks below.
    return sendMagnetometerCalibrationCommand(null, null, false, false, true, callback);
  }

  public PendingCommand sendMagnetometerCalibrationUpdate(DoorState doorState, LockState lockState,
                                                          boolean isManual, ResponseCallback callback) throws BluetoothException {
    return sendMagnetometerCalibrationCommand(doorState, lockState, isManual, false, false, callback);
  }

  public PendingCommand sendMagnetometerCalibrationComplete(ResponseCallback callback)
      throws BluetoothException {
    return sendMagnetometerCalibrationCommand(null, null, false, true, false, callback);
  }

  /**
   * The underlying MagCal command. {@link #sendMagnetometerCalibrationReset},
   * {@link #sendMagnetometerCalibrationUpdate}, and {@link #sendMagnetometerCalibrationComplete}
   * are just convenience methods for this command
   * <p>
   * Validating and resetting cannot be combined, and door or lock information cannot be
   * updated while validating or resetting.
   *
   * @param doorState     {@code "DoorState"}
   * @param lockState     {@code "LockState"}
   * @param isManual      {@code "isManual"}
   * @param shouldCommit  {@code "validate"}
   * @param shouldReset   {@code "reset"}
   * @param responseCallback {@code "responseCallback"}
   * @return the {@link PendingCommand}
   */
  private PendingCommand sendMagnetometerCalibrationCommand(
      DoorState doorState,
      LockState lockState,
      boolean isManual,
      boolean shouldCommit,
      boolean shouldReset,
      ResponseCallback responseCallback
  ) throws BluetoothException {

    // Rejects commit and reset together, and any state given with either flag. An update with both
    // states null and both flags false is still accepted and sends zeros.
    if (shouldCommit && shouldReset) {
      throw new IllegalArgumentException("Error - cannot validate and reset at the same time");
    } else if ((shouldCommit || shouldReset) && (doorState != null || lockState != null)) {
      throw new IllegalArgumentException("Error - cannot update magnetometer information while committing or resetting");
    }

    LOG.info("Sending MagCal command with info:" +
            "\nDoor: {}" +
            "\nLock: {}" +
            "\nisManual: {}" +
            "\nValidate: {}" +
            "\nReset: {}",
        doorState, lockState, isManual, shouldCommit, shouldReset);

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();

    // A null state is encoded as 0, otherwise toMagCalByte supplies the byte. isManual maps to 1
    // and false maps to 3, and each flag maps to 1 or 0.
    final byte result = AugustLockProtocol.augLockCmdCalibrateMag(commandBuffer,
        doorState == null ? 0 : doorState.toMagCalByte(),
        lockState == null ? 0 : lockState.toMagCalByte(),
        isManual ? (byte) 1 : (byte) 3,
        shouldCommit ? (byte) 1 : (byte) 0,
        shouldReset ? (byte) 1 : (byte) 0
    );

    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand =
        new PendingCommand("MagCal", commandBuffer, TransmitChannel.DATA_CHANNEL, responseCallback);
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  /**
   * Send the appropriate ZWaveCommand for the specified command parameter asynchronously
   * and add it to the command queue. See the {@link ZWaveCommand} constants
   */
  public PendingCommand sendZWaveCommand(int zwaveCommand, ResponseCallback callback) throws BluetoothException {

    // zwaveCommand is narrowed to a byte without being compared to the ZWaveCommand constants, so
    // any int is sent as its low 8 bits.
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result = AugustLockProtocol.augLockCmdZWave(commandBuffer, (byte) zwaveCommand);
    AugustLockProtocol.validateResult(result);

    final PendingCommand pendingCommand = new PendingCommand("ZWaveCmd", commandBuffer, TransmitChannel.DATA_CHANNEL, callback);
    connection.enqueueCommand(pendingCommand, false);
    return pendingCommand;
  }

  /**
   * Send the appropriate ZWaveCommand for the specified command parameter.
   * See the {@link ZWaveCommand} constants
   */
  public JSONObject sendZWaveCommandAndWait(int zwaveCommand) throws BluetoothException, InterruptedException {

    // Blocking form; returns only the reply's payload.
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result = AugustLockProtocol.augLockCmdZWave(commandBuffer, (byte) zwaveCommand);
    AugustLockProtocol.validateResult(result);

    final JSONObject response =
        connection.enqueueCommandAndWait("ZWaveCmd", commandBuffer, TransmitChannel.DATA_CHANNEL, false);

    try {
      return response.getJSONObject("payload");
    } catch (JSONException e) {
      throw new BluetoothMessagingException(e);
    }

  }

  // region OTA

  // ===== OTA Commands =====

  /**
   * Get the {@link JSONObject} return by the lock in response to our ask for its
   * {@link OtaStatusResponse}
   */
  public OtaStatusResponse sendOtaGetStatusAndWait() throws BluetoothException, InterruptedException {

    // The command buffer is built once and requeued on each attempt. A fresh
    // OtaStatusResponseListener is given the connection before each enqueue, so a reply to that
    // attempt can be caught. The first two timeouts log and retry, the third rethrows, and any
    // other exception ends the loop at once.
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result;
    result = AugustLockProtocol.augLockInitOTAQueryStatus(commandBuffer);
    AugustLockProtocol.validateResult(result);

    final int numAttempts = 3;
    for (int i = 0; i < numAttempts; i++) {

      final OtaStatusResponseListener watcher = new OtaStatusResponseListener(connection);

      connection.enqueueCommand("OTA_QueryStatus", commandBuffer, TransmitChannel.DATA_CHANNEL, false, null);

      try {
        return watcher.waitForResponses();
      } catch (BluetoothTimeoutException e) {
        if (i + 1 < numAttempts) {
          LOG.warn("GetOtaStatus timed out. We'll retry up to {} more times",
              numAttempts - (i + 1));
        } else {
          throw e;
        }
      }

    }
    // Reached only if the loop made no attempts; it lets the compiler see that every path returns
    // or throws.
    throw new BluetoothMessagingException("Failed to get a valid response for OtaGetStatus");
  }

  public JSONObject sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands command)
      throws BluetoothException, InterruptedException, IllegalArgumentException {

    // The one-byte form sends just the command's own byte value as the payload. The null check has
    // to come before getByteValue is called.
    if (command == null) {
      throw new IllegalArgumentException("Command cannot be null");
    }

    return sendJupiterOtaCommandAndWait(command, ByteBuffer.wrap(new byte[]{command.getByteValue()}));
  }

  public JSONObject sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands command, ByteBuffer payload)
      throws BluetoothException, InterruptedException {
    // Sends the payload unchanged on the OTA command channel, labeled with the command's toString,
    // and returns the reply the AnyResponse watcher accepts.
    final AnyResponse anyResponseWatcher = new ResponseWatcher.AnyResponse();

    if (command == null) {
      throw new IllegalArgumentException("Command cannot be null");
    }

    if (payload == null) {
      throw new IllegalArgumentException("payload cannot be null");
    }

    return connection.enqueueCommandAndWait(command.toString(), payload,
        TransmitChannel.JUPITER_OTA_COMMAND_CHANNEL, false, anyResponseWatcher);
  }

  /**
   * Data frames go on their own channel, and the payload is passed as given, without the null
   * check the command form makes.
   */
  public JSONObject sendJupiterOtaDataAndWait(ByteBuffer payload) throws BluetoothException, InterruptedException {
    final AnyResponse anyResponseWatcher = new ResponseWatcher.AnyResponse();

    return connection.enqueueCommandAndWait("jupiterOtaSendData", payload,
        TransmitChannel.JUPITER_OTA_DATA_CHANNEL, false, anyResponseWatcher);
  }

  /**
   * Queued without waiting and with a NoResponse watcher; the payload is the single byte of the
   * FINISH command.
   */
  public void sendJupiterOtaFinish() throws BluetoothException {
    final ResponseWatcher.NoResponse noResponseWatcher = new ResponseWatcher.NoResponse();

    final byte[] payload = new byte[1];

    payload[0] = JovianOtaProtocol.Commands.FINISH.getByteValue();

    connection.enqueueCommand(JovianOtaProtocol.Commands.FINISH.toString(), ByteBuffer.wrap(payload),
        TransmitChannel.JUPITER_OTA_COMMAND_CHANNEL, false, noResponseWatcher, null);
  }

  public JSONObject sendOtaCreateAssetAndWait(long size, long checksum)
      throws BluetoothException, InterruptedException {

    LOG.info("Creating Ota Asset with size {}, checksum {}", size, checksum);

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    // size and checksum are narrowed to int, keeping their low 32 bits, and the two short
    // constants are passed through unchanged.
    final byte result =
        AugustLockProtocol.augLockInitOTACreateAsset(commandBuffer, (short) 1, (short) 10, (int) size, (int) checksum);
    AugustLockProtocol.validateResult(result);

    // The watcher accepts either OTA_CreateAsset or OTA_Error, so the wait can end on either
    // reply; an OTA_Error reply is then turned into an exception below.
    final ResponseWatcher.OneResponse responseWatcher =
        new ResponseWatcher.OneResponse(new String[]{"OTA_CreateAsset", "OTA_Error"});

    final JSONObject response =
        connection.enqueueCommandAndWait("OTA_CreateAsset", commandBuffer, TransmitChannel.DATA_CHANNEL,
            false, responseWatcher);

    final String command;
    try {
      command = response.getJSONObject("header").getString("command");
    } catch (JSONException e) {
      throw new BluetoothMessagingException(e);
    }
    if (command.equals("OTA_Error")) {
      throw new BluetoothMessagingException("OTA Error in response to command OtaCreateAsset");
    }

    return response;
  }

  /**
   * Reset the Asset Store used for OTAs on the lock, passing 0 as the reset code
   */
  public JSONObject sendOtaResetAssetAndWait() throws BluetoothException, InterruptedException {

    // The reset code is fixed at 0, and the raw reply is returned without its header being
    // checked.
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result =
        AugustLockProtocol.augLockInitOTAResetAssetStore(commandBuffer, (byte) 0);
    AugustLockProtocol.validateResult(result);

    final ResponseWatcher.OneResponse responseWatcher = new ResponseWatcher.OneResponse("OTA_Error");

    return connection.enqueueCommandAndWait("OTA_ResetAssetStore", commandBuffer,
        TransmitChannel.DATA_CHANNEL, false, responseWatcher);
  }

  /**
   * Write a {@code sliver} to the lock
   *
   * @param num     Slice index that this command is intended to set
   * @param sliver  The data contained in a Slice
   */
  public void sendOtaWriteSliver(int num, byte[] sliver) throws BluetoothException {

    LOG.info("Sending OTA sliver {}", num);

    // The sliver is copied into a 12-byte buffer, so one longer than 12 bytes throws
    // BufferOverflowException, and a shorter one leaves trailing zeros. num is narrowed to a byte.
    // Slices are queued without waiting for any reply.
    final ByteBuffer sliverBuffer = ByteBuffer.allocateDirect(12);
    sliverBuffer.put(sliver);

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result = AugustLockProtocol.augLockOTAWriteSlice(commandBuffer, (byte) num, sliverBuffer);
    AugustLockProtocol.validateResult(result);

    final ResponseWatcher.NoResponse responseWatcher = new ResponseWatcher.NoResponse();

    connection.enqueueCommand("OTA_WriteSlice", commandBuffer, TransmitChannel.DATA_CHANNEL, false, responseWatcher, null);
  }

  /**
   * Internal - do not use
   * <p>
   * Send a Slice index to the lock to do something with. Modes used here:
   * {@code 0}     Use {@code sliceIndex} to select a Cluster
   * {@code 3}     Reset {@code sliceIndex}
   */
  protected JSONObject sendOtaSetCurrentAndWait(int sliceIndex, int mode, byte[] data)
      throws BluetoothException, InterruptedException {

    // data has to fit the 8-byte buffer. The builder receives the slice index as a byte and the
    // mode as an int.
    final ByteBuffer dataBuffer = ByteBuffer.allocateDirect(8);
    dataBuffer.put(data);

    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result = AugustLockProtocol.augLockInitOTASetAndModifyCurrent(commandBuffer, (byte) sliceIndex, mode, dataBuffer);
    AugustLockProtocol.validateResult(result);

    // Same three-attempt retry as sendOtaGetStatusAndWait: the built command buffer is reused, and
    // a new watcher is created for each attempt.
    final int numAttempts = 3;
    for (int i = 0; i < numAttempts; i++) {
      try {
        final ResponseWatcher.OneResponse responseWatcher = new ResponseWatcher.OneResponse("OTA_Error");

        return connection.enqueueCommandAndWait("OTA_SetCurrentCluster", commandBuffer,
            TransmitChannel.DATA_CHANNEL, false, responseWatcher);

      } catch (BluetoothTimeoutException e) {
        if (i + 1 < numAttempts) {
          LOG.warn("OtaSetCurrent timed out. We'll retry up to {} more times",
              numAttempts - (i + 1));
        } else {
          throw e;
        }
      }
    }
    throw new BluetoothMessagingException("Failed to get a valid response for OtaSetCurrent");
  }

  /**
   * Send a request to the lock to select the block corresponding to {@code sliceIndex} for
   * OTA programming
   *
   * @see #sendOtaSetCurrentAndWait(int, int, byte[])
   */
  public JSONObject sendOtaSelectClusterAndWait(int sliceIndex)
      throws BluetoothException, InterruptedException {

    LOG.info("Selecting OTA cluster at sliceIndex {}", sliceIndex);
    // Both slice helpers send 8 zero bytes of data and differ only in the mode: 0 selects a
    // cluster and 3 resets a slice.
    return sendOtaSetCurrentAndWait(sliceIndex, 0, new byte[8]);
  }

  /**
   * Send a request to the lock to reset the slice {@code sliceIndex}
   *
   * @see #sendOtaSetCurrentAndWait(int, int, byte[])
   */
  public JSONObject sendOtaResetSliceAndWait(int sliceIndex)
      throws BluetoothException, InterruptedException {

    LOG.info("Resetting OTA slice {}", sliceIndex);
    return sendOtaSetCurrentAndWait(sliceIndex, 3, new byte[8]);
  }

  /**
   * Reset a full cluster (4 slices) of MCU program memory
   *
   * @see #sendOtaSetCurrentAndWait(int, int, byte[])
   */
  public void sendOtaResetClusterAndWait(int startSliceIndex)
      throws BluetoothException, InterruptedException {

    LOG.info("Resetting cluster starting at {}", startSliceIndex);
    // Resets four consecutive slices, waiting on each in turn; for example, startSliceIndex 8
    // resets 8, 9, 10 and 11. An exception stops the loop, and the remaining slices of the cluster
    // are not reset.
    for (int i = startSliceIndex; i < startSliceIndex + 4; i++) {
      sendOtaResetSliceAndWait(i);
    }
  }

  /**
   * Sends OtaProgram to the Lock to initialize the BLE Firmware update. Returns when the lock
   * disconnects.
   */
  public void sendOtaProgram() throws BluetoothException, InterruptedException {
    LOG.warn("Sending OTA Program command.  This should update the ARM firmware");
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result = AugustLockProtocol.augLockOTAProgram(commandBuffer);
    AugustLockProtocol.validateResult(result);

    // Success works in reverse here: a timeout or a connection exception means the lock took the
    // program command, while any reply that finishes the watcher is treated as failure and thrown.
    try {
      final ResponseWatcher.OneResponse responseWatcher = new ResponseWatcher.OneResponse("OTA_Error");
      connection.enqueueCommandAndWait("OTA_Program", commandBuffer, TransmitChannel.DATA_CHANNEL, false, responseWatcher);

      // If we're here, the command got responded - that's an error.  It should disconnect after
      // this command
      throw new BluetoothMessagingException("OTA Error in response to command OTA Program.  This means that " +
          "programming failed, probably because the asset checksum of the transmitted firmware doesn't match " +
          "the expected checksum");

    } catch (BluetoothTimeoutException | BluetoothConnectionException e) {
      LOG.info("There was no response to the OTA_Program command.  This means that the command was successful");
      return;
    }
  }

  /**
   * An asynchronous variant of {@link #sendOtaProgram()}
   */
  public void sendOtaProgramNoResponse() throws BluetoothException {
    // Queues the same OTA_Program command without waiting, so no outcome is reported by this
    // method.
    LOG.warn("Sending OTA Program command.  This should update the main CPU firmware");
    final ByteBuffer commandBuffer = AugustLockProtocol.prepareCommandBuffer();
    final byte result = AugustLockProtocol.augLockOTAProgram(commandBuffer);
    AugustLockProtocol.validateResult(result);
    final NoResponse responseWatcher = new NoResponse();
    connection.enqueueCommand("OTA_Program", commandBuffer, TransmitChannel.DATA_CHANNEL, false, responseWatcher, null);
  }

  //endregion OTA


  /**
   * Method that allows us to send wifi credentials to the augLock
   *
   * @param ssid     The SSID of the network that the augLock should connect to
   * @param password The WPA password. Can be null, in which case it will be empty string
   * @return The {@link JSONObject} of the response the lock sends for the final packet
   * @throws BluetoothException raised if there was a problem communicating with the Smart Lock device
   */
  public JSONObject sendWifiCredentials(String ssid, String password) throws BluetoothException, InterruptedException {

    // A null password becomes empty, which also selects security level 0 below.
    if (password == null)
      password = "";

    final int NUM_CHUNKS = 8;
    final int CHUNK_SIZE = 12;
    final int PACKET_SIZE = 18;
    // The sizes fit together: 9 chunks of 12 bytes cover the 108-byte parameter block exactly, and
    // each chunk is wrapped into an 18-byte packet. The loop runs for i = 0..8, nine times, and
    // the chunk number sent is NUM_CHUNKS - i, so it counts down from 8 to 0.
    final int wifiSetupParamPacketLength = 108;

    final ByteBuffer wifiSetupParamPacketBuffer = ByteBuffer.allocateDirect(wifiSetupParamPacketLength);
    // Each buffer is one byte longer than the string's bytes, and direct buffers start zeroed, so
    // a 0x00 terminator follows the text. getBytes uses the platform default charset, so a
    // non-ASCII character can take several bytes.
    final ByteBuffer ssidByteBuffer = ByteBuffer.allocateDirect(ssid.getBytes().length + 1);
    final ByteBuffer passwordByteBuffer = ByteBuffer.allocateDirect(password.getBytes().length + 1);
    final List<ByteBuffer> dataPackets = new ArrayList<>();
    byte[] wifiPacket = new byte[PACKET_SIZE];

    // Copy the bytes of the Strings to the ByteBuffers
    ssidByteBuffer.put(ssid.getBytes()); // 0x00 should be the last element of the array
    passwordByteBuffer.put(password.getBytes());

    // Fill up the wifiSetupParamPacketBuffer
    final int securityLevel = TextUtils.isEmpty(password) ? 0x0 : 0x4;
    // The security level is 0 for an empty password and 4 otherwise; the three trailing zero bytes
    // are passed unchanged.
    byte result = AugustLockProtocol.augLockWifiSetupParams(wifiSetupParamPacketBuffer,
        ssidByteBuffer, passwordByteBuffer,
        (byte) securityLevel, (byte) 0x00, (byte) 0x00, (byte) 0x00);
    AugustLockProtocol.validateResult(result);

    // Copy the wifiSetupParamPacketBuffer to a byte[]
    byte[] wifiSetupParamsBytes = new byte[wifiSetupParamPacketLength];
    // get copies from the buffer's current position, so this step depends on the builder leaving
    // wifiSetupParamPacketBuffer positioned at its start.
    wifiSetupParamPacketBuffer.get(wifiSetupParamsBytes);

    // Compute the packets that will need to be sent, in reverse order
    int temporaryOffset = 0;
    ByteBuffer dataBuffer = ByteBuffer.allocateDirect(CHUNK_SIZE);
    ByteBuffer wifiSetupPacketBuffer = ByteBuffer.allocateDirect(PACKET_SIZE);
    // Chunk i covers bytes 12*i through 12*i+11; for example, i = 2 copies bytes 24 to 35 and is
    // sent as chunk number 6. flip makes those 12 bytes readable by the builder, and the clear
    // calls at the end prepare both reused buffers for the next chunk.
    for (int i = 0; i <= NUM_CHUNKS; ++i) {
      // Copy CHUNK_SIZE bytes from wifiSetupParamsBytes to dataBuffer
      dataBuffer = dataBuffer.put(wifiSetupParamsBytes, temporaryOffset, CHUNK_SIZE);
      dataBuffer.flip();
      temporaryOffset += CHUNK_SIZE;

      result = AugustLockProtocol.augLockCmdWiFiSetup(wifiSetupPacketBuffer, (byte) (NUM_CHUNKS - i), dataBuffer);
      AugustLockProtocol.validateResult(result);
      wifiSetupPacketBuffer.get(wifiPacket).array();

      // Each packet is copied into its own heap buffer, so the list entries do not share storage
      // with the reused wifiSetupPacketBuffer.
      final ByteBuffer payloadContainer = ByteBuffer.allocate(PACKET_SIZE);
      payloadContainer.put(wifiPacket);

      dataPackets.add(payloadContainer);

      dataBuffer.clear();
      wifiSetupPacketBuffer.clear();
    }

    // Send each standard packet; each one is finished by its Acknowledgement
    for (int i = 0; i < dataPackets.size() - 1; ++i) {
      // Every packet except the last is queued without waiting. Each finishes on an Acknowledge
      // header rather than a Response, and errors are only logged because the outcome is judged on
      // the final packet.
      final ResponseWatcher.OneResponse responseWatcher =
          new ResponseWatcher.OneResponse("WifiSetupParamSent") {
            @Override
            public void onPacketReceived(JSONObject response) throws JSONException {
              // Wait for an acknowledgement
              if (response != null &&
                  "Acknowledge".equals(response.getJSONObject("header").getString("magic")))
                isFinished = true;

            }
          };

      final ResponseCallback responseCallback = (response, e) -> {
        // we don't want to do anything for these packets, because the data is invalid.
        // we are just waiting for the final packet _after all_ of these come and go.
        if (e != null) {
          LOG.debug("Received Exception for response. No need to do anything we will reach timeout and handle accordingly.");
        }
      };

      final PendingCommand pendingCommand =
          new PendingCommand("WifiSetupParamSent", dataPackets.get(i), TransmitChannel.DATA_CHANNEL,
              responseWatcher, responseCallback);

      connection.enqueueCommand(pendingCommand, false);
    }

    // Send the final packet, for which we know we should be receiving a response
    final CountDownLatch countDownLatch = new CountDownLatch(1);

    // The final packet's Response passes from the watcher to this thread through the
    // AtomicReference. The latch wakes the waiting thread either on that response or on an error
    // reported to the callback.
    final AtomicReference<JSONObject> response = new AtomicReference<>();
    final OneResponse responseWatcher =
        new OneResponse("WifiSetupParamSent") {
          @Override
          public void onPacketReceived(JSONObject packet) throws JSONException {
            // Wait for the response
            if (packet != null && "Response".equals(packet.getJSONObject("header")
                .getString("magic"))) {
              isFinished = true;
              response.set(packet);
              countDownLatch.countDown();
            }
          }
        };

    final ResponseCallback responseCallback = (reply, e) -> {
      // Release the latch on exceptions; valid results release it in the watcher
      if (e != null) {
        countDownLatch.countDown();
      }
    };

    final PendingCommand pendingCommand =
        new PendingCommand("WifiSetupParamSent", dataPackets.get(dataPackets.size() - 1),
            TransmitChannel.DATA_CHANNEL, responseWatcher, responseCallback);

    // The command timeout and the latch wait are both 60 s. If the latch times out, or an error
    // releases it with no response stored, the null check below throws.
    pendingCommand.setTimeout(SIXTY_SEC_TIMEOUT_MS);

    connection.enqueueCommand(pendingCommand, false);

    // The boolean returned by await is ignored; only the stored response decides success.
    countDownLatch.await(SIXTY_SEC_TIMEOUT_SEC, TimeUnit.SECONDS);

    if (response.get() == null) {
      throw new BluetoothException("Exception for last packet");
    }

    return response.get();
  }

  //
  // Listener Callbacks
  //

  @Override
  public synchronized void onConnectionStateChanged(State oldState, State newState) {
    // Only a change into Disabled is forwarded. Each listener's onDisconnected is posted to the
    // main thread instead of being called inline.
    if (newState == State.Disabled) {
      LOG.info("AugustBluetoothAgent for lock {} is now disabled.", lockInfo.getLockId());
      for (final Listener listener : listeners) {
        ThreadUtil.runLaterOnMainThread(() -> listener.onDisconnected(this));
      }
    }
  }

  @Override
  public synchronized void onReceivedPacket(JSONObject packet) {
    try {
      // Only GetStatus packets whose status is LOCK_STATE, DOOR_STATE or DOOR_LOCK_STATE change
      // anything; other commands and statuses fall through. Every exception is swallowed, so a
      // malformed packet is ignored without notifying anyone.
      final String command = packet.getJSONObject("header").getString("command");
      if ("GetStatus".equals(command)) {
        final JSONObject payload = packet.getJSONObject("payload");
        final String status = payload.getString("status");
        switch (status) {
          case "LOCK_STATE":
            lockState = LockState.fromString(payload.getString("value"));
            LOG.info("The LockState has changed to {}.  Informing Listeners.", lockState);
            // The state is copied to a final local, so each posted runnable delivers the value
            // parsed from this packet, even if a later packet changes the field before the main
            // thread runs it.
            final LockState newLockState = lockState;
            for (final Listener listener : listeners)
              ThreadUtil.runLaterOnMainThread(() -> listener.onLockStateChanged(newLockState));
            break;
          case "DOOR_STATE":
            doorState = DoorState.fromString(payload.getString("value"));
            LOG.info("The door state has changed to {}. Informing listeners", doorState);
            final DoorState newDoorState = doorState;
            for (final Listener listener : listeners)
              ThreadUtil.runLaterOnMainThread(() -> listener.onDoorStateChanged(newDoorState));
            break;
          case "DOOR_LOCK_STATE":
            // This reply keeps its two states under lockState and doorState instead of value, and
            // both strings are read before either cache is assigned.
            String rawLockState = payload.getString("lockState");
            String rawDoorState = payload.getString("doorState");
            lockState = LockState.fromString(rawLockState);
            doorState = DoorState.fromString(rawDoorState);
            LOG.info("The DoorState and LockState has changed to {}|{}.  Informing Listeners.", doorState, lockState);
            final LockState reportedLockState = lockState;
            final DoorState reportedDoorState = doorState;
            for (final Listener listener : listeners)
              ThreadUtil.runLaterOnMainThread(() -> listener.onDoorAndLockStateChanged(reportedDoorState, reportedLockState));
            break;
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * The agent posts every one of these callbacks through ThreadUtil.runLaterOnMainThread, so
   * implementations are invoked on the main thread.
   */
  public interface Listener {

    void onDoorStateChanged(DoorState doorState);

    void onLockStateChanged(LockState lockState);

    void onDoorAndLockStateChanged(DoorState doorState, LockState lockState);

    void onDisconnected(AugustBluetoothAgent agent);
  }

  /**
   * True once the connection reports Disabled, the same state that triggers onDisconnected.
   */
  public boolean isDisabled() {
    return connection.getState() == State.Disabled;
  }

  /**
   * 30 s, i.e. 30000 ms, used by sendFactoryReset. The constant below is 360 s, i.e. 360000 ms,
   * used by sendSetCommitKeycodeTwoBytes.
   */
  public static final long EXTENDED_FACTORY_RESET_TIME_OUT = TimeUnit.SECONDS.toMillis(30);
  public static final long EXTENDED_FINGERPRINT_REGISTRATION_TIME_MS = TimeUnit.SECONDS.toMillis(360);


}
