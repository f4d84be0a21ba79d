/*
 * Turns the replies to one lock or unlock command into a single LockActionResult that is handed to
 * the callback. The constructor registers with the agent, so lock-state packets the lock pushes
 * are recorded while the command is pending. A clean reply finishes at once. A device error or a
 * timeout starts a partial-failure path: it decides from a lock state already seen, or it sends a
 * get-lock-state query and waits for that reply. Finishing sets state to Finished, removes the
 * listener and reports the result, and only the first finish takes effect.
 */
package com.tallevo.ble2;

import com.bradalia.ble2.exceptions.BluetoothException;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.ble2.exceptions.BluetoothTimeoutException;
import com.tallevo.ble2.proto.DoorState;
import com.tallevo.ble2.proto.LockState;
import com.tallevo.error.AugustError;

import org.json.JSONObject;

public class OperateLockResponseListener implements AugustBluetoothAgent.Listener, AugustBluetoothConnection.ResponseCallback {
    private static final Logger LOG = LoggerFactory.getLogger(OperateLockResponseListener.class);

    /**
     * States only move forward: WaitingForLockActionResponse, then WaitingForLockStateResponse
     * when a status query is needed, then Finished.
     */
    enum State {
        WaitingForLockActionResponse,
        WaitingForLockStateResponse,
        Finished
    }

    private final LockActionResult.ResultCallback resultCallback;
    private final LockAction lockAction;
    private final AugustBluetoothAgent bluetoothAgent;
    /**
     * Latest lock state, either pushed through onLockStateChanged or parsed from the
     * get-lock-state reply; null until one of these arrives.
     */
    private LockState lockStateFromStatus;
    private State state = State.WaitingForLockActionResponse;
    /**
     * Failure result from the action step, kept while the status query is pending so that its
     * errorString can be carried into the final result.
     */
    private LockActionResult result;

    /**
     * resultCallback may be null, and then the result is only logged. Registration happens here,
     * so state events count from construction onward. The listener is removed in
     * setFinishedWithResult, or when an event reaches it after it has finished.
     */
    public OperateLockResponseListener(AugustBluetoothAgent bluetoothAgent, LockAction lockAction, LockActionResult.ResultCallback resultCallback) {
        if (bluetoothAgent == null) {
            throw new IllegalArgumentException("bluetoothAgent cannot be null in constructor for OperateLockResponseListener");
        }
        if (lockAction == null) {
            throw new IllegalArgumentException("lockAction cannot be null in constructor for OperateLockResponseListener");
        }

        this.bluetoothAgent = bluetoothAgent;
        this.bluetoothAgent.addListener(this);
        this.lockAction = lockAction;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onLockStateChanged(LockState lockState) {
        switch (state) {
            case WaitingForLockActionResponse:
            case WaitingForLockStateResponse:
                // A later state packet overwrites the earlier one, so the most recent state
                // decides the outcome.
                if (lockStateFromStatus != null) {
                    LOG.warn("Got another lockState packet from the lock.  Previously, the lockState was {}, Now the lockState is {}", lockStateFromStatus, lockState);
                }
                lockStateFromStatus = lockState;
                break;
            // An event after finishing removes the listener again and changes nothing else.
            case Finished:
                LOG.error("onLockStateChanged called while in lock state {}", state);
                bluetoothAgent.removeListener(this);
                break;
            default:
                LOG.error("Unrecognized OperateLockResponseListener.state {} inside onLockStateChanged", state);
                // no break
        }
    }

    /** We don't care about the DoorState here */
    @Override
    public void onDoorStateChanged(DoorState doorState) {
        LOG.debug("received DoorState {} in OperateLockResponseListener - ignoring", doorState);
    }

    /** We don't care about the DoorState here */
    @Override
    public void onDoorAndLockStateChanged(DoorState doorState, LockState lockState) {
        // Delegating here means the lock state in a combined packet is recorded the same way as a
        // standalone lock-state packet.
        onDoorStateChanged(doorState);
        onLockStateChanged(lockState);
    }

    @Override
    public void onDisconnected(AugustBluetoothAgent agent) {
        // A disconnect while waiting does not end the action, because only onResponse moves this
        // listener to Finished.
        switch (state) {
            case WaitingForLockActionResponse:
            case WaitingForLockStateResponse:
                break;
            case Finished:
                bluetoothAgent.removeListener(this);
                break;
            default:
                LOG.error("Unrecognized OperateLockResponseListener.state {} inside onDisconnected", state);
        }
    }

    @Override
    public void onResponse(JSONObject packet, BluetoothException exception) {

        // The same object is the callback for the action command and for the get-lock-state query
        // sent at the partial-failure step, so the current state decides which handler reads the
        // reply.
        switch (state) {
            case WaitingForLockActionResponse:
                onResponseToLockAction(packet, exception);
                break;
            case WaitingForLockStateResponse:
                onResponseToGetLockState(packet, exception);
                break;
            case Finished:
                LOG.error("onResponse called while in lock state {}. This should never happen", state);
                break;
            default:
                LOG.error("Unrecognized OperateLockResponseListener.state {} inside onResponse", state);
        }
    }

    /**
     * Outcomes: a packet with no device error gives SUCCESS_NO_ISSUES; a packet with a device
     * error goes to the partial-failure path with its code; a parse exception gives
     * FAILED/NO_OPERATE_COMMAND_RESPONSE_ERROR; no packet plus a timeout goes to the
     * partial-failure path with the exception message; no packet with any other exception gives
     * FAILED/UNKNOWN_ERROR.
     */
    private void onResponseToLockAction(JSONObject packet, BluetoothException exception) {
        if (packet != null) {
            try {
                AugustError augustError = AugustError.fromDeviceResponse(packet);
                if (augustError == null) {
                    LOG.info("The lock operation {} was successful.", lockAction);
                    setFinishedWithResult(new LockActionResult("SUCCESS_NO_ISSUES", ""));
                }
                else {
                    String errorCode = augustError.getCodeStr();
                    LOG.warn("A failure of type {} occurred while operating the lock. This often means that something impeded the lock from moving to the desired position", errorCode);
                    onLockActionPartialFailure(new LockActionResult("FAILED", errorCode));
                }
            }
            catch (Exception e) {
                LOG.error("Failed to parse response to command {}", lockAction, e);
                setFinishedWithResult(new LockActionResult("FAILED", "NO_OPERATE_COMMAND_RESPONSE_ERROR"));
            }
        }
        else {
            LOG.warn("An exception {} means that the firmware failed to respond to the command {}", exception.getClass(), lockAction);

            // After a timeout the lock may still have moved, so check the lock state
            if (exception instanceof BluetoothTimeoutException) {
                onLockActionPartialFailure(new LockActionResult("FAILED", exception.getMessage()));
            }
            else {
                setFinishedWithResult(new LockActionResult("FAILED", "UNKNOWN_ERROR"));
            }
        }
    }

    /**
     * The reply's payload.value is parsed into a LockState. For example, with action LOCK and a
     * value that fromString maps to Locked, the result is SUCCESS_NEEDS_CALIBRATION, reusing the
     * errorString saved from the failed action.
     */
    private void onResponseToGetLockState(JSONObject packet, BluetoothException exception) {
        if (packet != null) {
            try {
                lockStateFromStatus = LockState.fromString(packet.getJSONObject("payload").getString("value"));

                if (isLockStateSuccess(lockStateFromStatus)) {
                    LOG.warn("Lock state {} means that lock action {} was probably successful.", lockStateFromStatus, lockAction);
                    // The saved result is set before the query is sent, so the UNKNOWN_ERROR
                    // fallback applies only if this state were reached some other way.
                    setFinishedWithResult(new LockActionResult("SUCCESS_NEEDS_CALIBRATION", result != null ? result.errorString : "UNKNOWN_ERROR"));
                }
                else {
                    LOG.warn("The lock state is currently {}. This means that lock action {} failed.", lockStateFromStatus, lockAction);
                    setFinishedWithResult(new LockActionResult("FAILED", result != null ? result.errorString : "UNKNOWN_ERROR"));
                }
            }
            catch (Exception e) {
                LOG.error("Failed to process response to getLockState", e);
                setFinishedWithResult(new LockActionResult("FAILED", "NO_OPERATE_COMMAND_RESPONSE_ERROR"));
            }
        }
        else {
            LOG.error("No response to getLockState", exception);
            setFinishedWithResult(new LockActionResult("FAILED", "NO_LOCK_STATUS_ERROR"));
        }
    }

    /**
     * When a pushed lock state already exists, the decision is made at once with no extra round
     * trip. Otherwise the lock is queried.
     */
    private void onLockActionPartialFailure(LockActionResult result) {
        if (lockStateFromStatus != null) {
            if (isLockStateSuccess(lockStateFromStatus)) {
                LOG.warn("Lock state {} means that the lock action {} was successful. But the firmware is acting weird and may need calibration.", lockStateFromStatus, lockAction);
                setFinishedWithResult(new LockActionResult("SUCCESS_NEEDS_CALIBRATION", result.errorString));
            }
            else {
                // The command failed, and we already have the lock status that shows it failed.
                LOG.warn("Lock state {} means that the lock action {} failed.", lockStateFromStatus, lockAction);
                setFinishedWithResult(new LockActionResult("FAILED", result.errorString));
            }
        }
        else {
            // The command failed, so query for lock status to see if the deadbolt actually moved.
            try {
                LOG.info("Even though we didn't get a response to command {}, it's still possible that the action {} was successful.  Now querying the state of the lock to see", lockAction);
                // State and the saved result are set before sending, so a reply that arrives
                // quickly is already routed to onResponseToGetLockState and has an errorString to
                // carry.
                state = State.WaitingForLockStateResponse;
                this.result = result;
                bluetoothAgent.sendGetLockState(this);
            }
            catch (BluetoothException e) {
                LOG.error("Failed to send command Get Lock State", e);
                setFinishedWithResult(new LockActionResult("FAILED", "NO_LOCK_STATUS_ERROR"));
            }
        }
    }

    /**
     * Whether the given lock state is the position the lock action was meant to reach.
     */
    private boolean isLockStateSuccess(LockState lockState) {
        // Only LOCK and UNLOCK have a target position; any other action is treated as not reached.
        switch (lockAction) {
            case LOCK:
                return lockState.equals(LockState.Locked);
            case UNLOCK:
                return lockState.equals(LockState.Unlocked);
            default:
                LOG.error("Unrecognized lockAction {} inside isLockStatusSuccess", lockAction);
                return false;
        }
    }

    /**
     * Only the first call has effect. State becomes Finished before the listener is removed and
     * the callback runs, so any later event or reply is ignored and the callback fires at most
     * once.
     */
    private void setFinishedWithResult(LockActionResult result) {
        if (state.equals(State.Finished)) {
            LOG.warn("Attempting to set result = {} after the lock action {} is already finished", result, lockAction);
            return;
        }
        LOG.info("Finishing action {} with result {}", lockAction, result);
        state = State.Finished;
        bluetoothAgent.removeListener(this);
        if (resultCallback != null) {
            resultCallback.onLockActionResult(lockAction, result);
        }
    }
}
