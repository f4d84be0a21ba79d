/*
 * Manages one Bluetooth session with a lock as a pipeline that sends one command at a time.
 * Commands enter through enqueueCommand or the blocking enqueueCommandAndWait and are sent at once
 * when the connection is ready, or queued otherwise; sendCommand encrypts by channel, writes
 * through the AugustBluetoothManager singleton and arms a main-thread timeout. Incoming
 * notifications reach onCharacteristicChanged, are decrypted and parsed to JSON, and are fed to
 * the active command's ResponseWatcher. When the watcher finishes, the callback runs, the state
 * returns to ready and the next queued command is sent. The state field is guarded by the object's
 * monitor, gates every step, and is moved between authorizing, authorized, disconnecting and
 * disabled by manager state changes; listeners receive transitions and parsed packets on the main
 * thread.
 */
package com.tallevo.ble2;

import com.bradalia.ble2.exceptions.BluetoothException;
import com.bradalia.ble2.exceptions.BluetoothMessagingException;
import com.bradalia.ble2.proto.AugustLockProtocol;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.ble2.exceptions.BluetoothConnectionException;
import com.tallevo.ble2.exceptions.BluetoothTimeoutException;
import com.tallevo.proto.JupiterOtaProtocol;
import com.tallevo.util.Data;
import com.tallevo.util.ThreadUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a manager listener when constructed. It unregisters once the manager falls
 * back to a state before connection, after which the instance stays Disabled and rejects new
 * commands with BluetoothConnectionException.
 */
public class AugustBluetoothConnection implements AugustBluetoothManager.Listener {
    private static final Logger LOG = LoggerFactory.getLogger(AugustBluetoothConnection.class);

    /**
     * Maps each TransmitChannel to the characteristic pair that sendCommand writes to, and lets
     * onCharacteristicChanged tell which channel an incoming notification came from.
     */
    private final ServiceUUID serviceUUID;
    /**
     * Current protocol phase. Every send, receive, cancel and timeout path branches on it, and
     * after construction it is changed only through setState so that listeners hear each
     * transition.
     */
    private State state;
    /**
     * Insertion-ordered and duplicate-free, so each listener is notified once per event, in the
     * order it was added.
     */
    private final Set<Listener> listeners;
    /**
     * Holds the data and security ciphers used for outgoing and incoming packets, and supplies the
     * permission level reported once authorized.
     */
    public final AugustEncryption encryption;

    /**
     * Wall-clock milliseconds of the last write that the manager accepted without throwing, or of
     * construction if nothing has been written yet.
     */
    private long timeOfLastTransmit;
    /**
     * Commands waiting while another is in flight. Index 0 is sent next, and insertAtFrontOfQueue
     * places a command there.
     */
    private final ArrayList<PendingCommand> transmitQueue;
    /**
     * The command already written whose response is awaited, or null. Timeouts and cancels compare
     * against it by identity, not equality.
     */
    private PendingCommand pendingCommand;
    /**
     * The runnable last scheduled by sendCommand, kept so that a response, cancel or failed write
     * can cancel it. It is null when the last command expected no response.
     */
    private Runnable responseTimeout;

    /**
     * Authorizing states send packets unencrypted and only accept security-channel replies;
     * Authorized states encrypt per channel. Every WaitingFor state means one command is stored in
     * pendingCommand and newly enqueued commands go to the queue instead.
     */
    public enum State {
        Disabled,
        Authorizing_ReadyToSend,
        Authorizing_WaitingForResponse,
        Authorized_ReadyToSend,
        Authorized_WaitingForDataResponse,
        Authorized_WaitingForSecurityResponse,
        Authorized_WaitingForJupiterOTAResponse,
        Disconnecting,
    }

    public enum TransmitChannel {
        /**
         * Data channel sends bytes encrypted with the data cipher.
         */
        DATA_CHANNEL,

        /**
         * Secure channel sends bytes encrypted with the security cipher.
         */
        SECURITY_CHANNEL,

        /**
         * The Jupiter OTA channels bypass AugustEncryption in both directions: packets go out raw
         * and replies are parsed by JupiterOtaProtocol rather than parsePacketToJSON.
         */
        JUPITER_OTA_COMMAND_CHANNEL,
        JUPITER_OTA_DATA_CHANNEL,
    }

    /**
     * Both methods are invoked through ThreadUtil.runLaterOnMainThread, so they run later on the
     * main thread and may observe a newer state than the one they report.
     */
    public interface Listener {
        void onReceivedPacket(JSONObject packet);
        void onConnectionStateChanged(State oldState, State newState);
    }

    /**
     * In the code here it is called with either a packet or an exception and the other argument
     * null, or with both null once a command that expects no response has been written.
     */
    public interface ResponseCallback {
        void onResponse(JSONObject packet, BluetoothException exception);
    }

    public State getState() {
        return state;
    }

    /**
     * Returns without notifying when the state is unchanged, so entering Disconnecting twice
     * produces one callback. The old value is captured in a final local because the posted lambdas
     * run after later transitions may have happened. this.state must be non-null here, which is
     * why the constructor assigns Disabled first.
     */
    private synchronized void setState(State newState) {
        if (this.state.equals(newState)) {
            return;
        }
        final State oldState = this.state;
        LOG.debug("Changing Connection state from {} to {}", oldState, newState);
        this.state = newState;
        for (final Listener listener : listeners) {
            ThreadUtil.runLaterOnMainThread(() -> listener.onConnectionStateChanged(oldState, newState));
        }
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Reports the cipher's level only in the authorized ready, data-wait and security-wait states.
     * Every other state, including both authorizing states and
     * Authorized_WaitingForJupiterOTAResponse, reports None.
     */
    public synchronized AugustEncryption.PermissionLevel getPermissionLevel() {
        switch (state) {
            case Authorized_ReadyToSend:
            case Authorized_WaitingForDataResponse:
            case Authorized_WaitingForSecurityResponse:
                return encryption.getPermissionLevel();
            default:
                return AugustEncryption.PermissionLevel.None;
        }
    }

    /**
     * Counts from the last accepted write or from construction. For example, a write at t=1000 and
     * a call at t=4500 gives 3500.
     */
    public long getDurationSinceLastTransmit() {
        return System.currentTimeMillis() - timeOfLastTransmit;
    }

    public AugustBluetoothConnection(ServiceUUID serviceUUID) {
        // Starting at Disabled gives setState a non-null value to compare against. The following
        // move to Authorizing_ReadyToSend reaches no one, because no listener has been added yet.
        this.state = State.Disabled;
        listeners = new LinkedHashSet<>();
        encryption = new AugustEncryption();
        timeOfLastTransmit = System.currentTimeMillis();
        transmitQueue = new ArrayList<>();

        this.serviceUUID = serviceUUID;

        setState(State.Authorizing_ReadyToSend);
        // Registered last, so manager callbacks cannot arrive before the queue, ciphers and state
        // exist.
        AugustBluetoothManager.getInstance().addListener(this);
    }

    /**
     * Sends at once when no command is in flight and queues otherwise. In a ready state a send
     * failure is thrown to the caller and nothing is queued. Queued commands are started later by
     * sendNextCommandFromQueue, once the active one completes or times out.
     */
    public synchronized void enqueueCommand(PendingCommand command, boolean insertAtFrontOfQueue)
        throws BluetoothException {
        switch (state) {
            case Disabled:
            case Disconnecting:
                throw new BluetoothConnectionException("Can't send command when in state %s", state);
            case Authorizing_ReadyToSend:
            case Authorized_ReadyToSend:
                sendCommand(command);
                break;
            case Authorizing_WaitingForResponse:
            case Authorized_WaitingForDataResponse:
            case Authorized_WaitingForSecurityResponse:
            case Authorized_WaitingForJupiterOTAResponse:
                // Front insertion lets an urgent command run next, ahead of older queued ones, but
                // it never interrupts the command already in flight.
                if (insertAtFrontOfQueue) {
                    transmitQueue.add(0, command);
                    LOG.info(
                        "Added command {} to the front of the queue.  Queue size = {}",
                        command, transmitQueue.size()
                    );
                } else {
                    transmitQueue.add(command);
                    LOG.info(
                        "Added command {} to the end of the transmit queue.  Queue size = {}",
                        command, transmitQueue.size()
                    );
                }
                break;
        }
    }

    /**
     * These overloads build a PendingCommand from bytes or a ByteBuffer and pass it to
     * enqueueCommand. They return it so the caller can later hand the same object to
     * cancelCommand, which matches the active command by identity.
     */
    public synchronized PendingCommand enqueueCommand(
        String command,
        byte[] txPacket,
        TransmitChannel txChannel,
        boolean insertAtFrontOfQueue,
        ResponseWatcher responseWatcher,
        ResponseCallback responseCallback) throws BluetoothException {
        PendingCommand pendingCommand = new PendingCommand(command, txPacket, txChannel, responseWatcher, responseCallback);
        enqueueCommand(pendingCommand, insertAtFrontOfQueue);
        return pendingCommand;
    }

    public synchronized PendingCommand enqueueCommand(
        String command,
        ByteBuffer txBuffer,
        TransmitChannel txChannel,
        boolean insertAtFrontOfQueue,
        ResponseWatcher responseWatcher,
        ResponseCallback responseCallback) throws BluetoothException {
        PendingCommand pendingCommand = new PendingCommand(command, txBuffer, txChannel, responseWatcher, responseCallback);
        enqueueCommand(pendingCommand, insertAtFrontOfQueue);
        return pendingCommand;
    }

    /**
     * The two overloads without a ResponseWatcher leave the choice of watcher to PendingCommand's
     * shorter constructor.
     */
    public synchronized PendingCommand enqueueCommand(
        String command,
        byte[] txPacket,
        TransmitChannel txChannel,
        boolean insertAtFrontOfQueue,
        ResponseCallback responseCallback) throws BluetoothException {
        PendingCommand pendingCommand = new PendingCommand(command, txPacket, txChannel, responseCallback);
        enqueueCommand(pendingCommand, insertAtFrontOfQueue);
        return pendingCommand;
    }

    public synchronized PendingCommand enqueueCommand(
        String command,
        ByteBuffer txBuffer,
        TransmitChannel txChannel,
        boolean insertAtFrontOfQueue,
        ResponseCallback responseCallback) throws BluetoothException {
        PendingCommand pendingCommand = new PendingCommand(command, txBuffer, txChannel, responseCallback);
        enqueueCommand(pendingCommand, insertAtFrontOfQueue);
        return pendingCommand;
    }

    /**
     * Blocks with no deadline of its own. The latch opens only when the command's callback runs,
     * which happens on a response, on the timeout scheduled in sendCommand, after writing a command
     * that expects no response, or when the connection drops. That timeout is posted to the main
     * thread, so calling this on the main thread blocks
     * the thread that would release the latch when no response arrives.
     */
    public JSONObject enqueueCommandAndWait(
        String command,
        byte[] txPacket,
        TransmitChannel txChannel,
        boolean insertAtFrontOfQueue,
        ResponseWatcher responseWatcher) throws BluetoothException, InterruptedException {
        // The latch and the result fields carry whatever the callback delivered back to this
        // thread. The method is not synchronized because holding the monitor while waiting would
        // block the synchronized receive and timeout paths that release the latch.
        final CountDownLatch gotResponseLatch = new CountDownLatch(1);
        final class ResponseCallbackSynchronous implements ResponseCallback {
            public JSONObject json;
            public BluetoothException exception;
            @Override
            public void onResponse(JSONObject json, BluetoothException exception) {
                this.json = json;
                this.exception = exception;
                gotResponseLatch.countDown();
            }
        }
        final ResponseCallbackSynchronous callback = new ResponseCallbackSynchronous();

        final PendingCommand pendingCommand = new PendingCommand(command, txPacket, txChannel, responseWatcher, callback);
        enqueueCommand(pendingCommand, insertAtFrontOfQueue);
        try {
            // Wait here for the response to be received.
            gotResponseLatch.await();

            // The fields are read only after await returns, which follows the countDown in
            // onResponse, so the callback's writes are visible here. A command that expects no
            // response returns null with no exception.
            if (callback.exception != null) {
                throw callback.exception;
            }
            return callback.json;
        } catch (final InterruptedException e) {
            LOG.info("Interrupted while waiting for response to command {}", pendingCommand.command);
            // Before rethrowing, the command is handed to cancelCommand. That drops it from the
            // queue, or, if it is the active command in the data, security or authorizing wait
            // state, stops waiting for its reply.
            cancelCommand(pendingCommand);
            throw e;
        }
    }

    public JSONObject enqueueCommandAndWait(
        String command,
        byte[] txPacket,
        TransmitChannel txChannel,
        boolean insertAtFrontOfQueue) throws BluetoothException, InterruptedException {
        // Defaults to a OneResponse watcher built from the command name.
        return enqueueCommandAndWait(command, txPacket, txChannel, insertAtFrontOfQueue, new ResponseWatcher.OneResponse(command));
    }

    /**
     * The ByteBuffer overloads copy the buffer into a byte array with Data.extractBytes and then
     * delegate to the byte-array versions.
     */
    public JSONObject enqueueCommandAndWait(
        String command,
        ByteBuffer txBuffer,
        TransmitChannel txChannel,
        boolean insertAtFrontOfQueue,
        ResponseWatcher responseWatcher) throws BluetoothException, InterruptedException {
        byte[] txPacket = Data.extractBytes(txBuffer);
        return enqueueCommandAndWait(command, txPacket, txChannel, insertAtFrontOfQueue, responseWatcher);
    }

    public JSONObject enqueueCommandAndWait(
        String command,
        ByteBuffer txBuffer,
        TransmitChannel txChannel,
        boolean insertAtFrontOfQueue) throws BluetoothException, InterruptedException {
        byte[] txPacket = Data.extractBytes(txBuffer);
        return enqueueCommandAndWait(command, txPacket, txChannel, insertAtFrontOfQueue, new ResponseWatcher.OneResponse(command));
    }

    /**
     * Cancelling the active command cancels its timeout, clears it and returns to the ready state
     * of the current phase without invoking its callback. A queued command is simply removed from
     * the queue.
     */
    public synchronized void cancelCommand(PendingCommand pendingCommand) {
        LOG.info("Cancelling pendingCommand {}", pendingCommand);

        // An already transmitted command can't be recalled, so its response is simply ignored

        switch (state) {
            case Authorized_WaitingForDataResponse:
            case Authorized_WaitingForSecurityResponse:
            case Authorizing_WaitingForResponse:
                // Identity comparison, so only this exact PendingCommand object counts as active;
                // a different object for the same command does not.
                if (this.pendingCommand == pendingCommand) {
                    LOG.debug("PendingCommand {} is the active command - it has already been transmitted.  We'll ignore the response", pendingCommand);
                    ThreadUtil.cancel(responseTimeout);
                    this.pendingCommand = null;
                    if (state == State.Authorizing_WaitingForResponse) {
                        setState(State.Authorizing_ReadyToSend);
                    } else {
                        setState(State.Authorized_ReadyToSend);
                    }
                    return;
                }
                break;
        }

        // A false result covers a command that has already completed or was never queued on this
        // connection.
        if (transmitQueue.remove(pendingCommand)) {
            LOG.debug("PendingCommand {} was removed from the transmit queue", pendingCommand);
        } else {
            LOG.warn(
                "Could not cancel pendingCommand {}.  There is no record of this pendingCommand. Perhaps its response has already been received and processed?",
                pendingCommand
            );
        }
    }

    /**
     * Handle cleanup for the current pendingCommand.
     * Only call this function if we know that state is correct.
     * @param json
     * @param exception
     */
    private void finishPendingCommand(JSONObject json, BluetoothException exception) {
        if (exception == null) {
            LOG.info("Finishing pending command '{}'", pendingCommand);
        } else {
            LOG.warn("Finishing pending command '{}' with exception", pendingCommand, exception);
        }

        PendingCommand pendingCommandCopy = pendingCommand;

        ThreadUtil.cancel(responseTimeout);
        pendingCommand = null;

        if (pendingCommandCopy.responseCallback != null) {
            pendingCommandCopy.responseCallback.onResponse(json, exception);
        } else {
            LOG.info("No response callback for command {}", pendingCommandCopy);
        }
    }

    /**
     * Expects a ready state, and throws for any other. The timeout is armed before the write and
     * cancelled if the write throws. this.pendingCommand and the state change only after a
     * successful write, so a failed send leaves both untouched.
     */
    private synchronized void sendCommand(final PendingCommand pendingCommand) throws BluetoothException {
        LOG.info(
            "Sending command {} with packet {} on channel {}",
            pendingCommand.command,
            Data.bytesToHex(pendingCommand.txPacket),
            pendingCommand.txChannel
        );

        byte[] packetToSend;
        switch (state) {
            case Authorized_ReadyToSend:
                switch (pendingCommand.txChannel) {
                    case DATA_CHANNEL:
                        packetToSend = encryption.encryptDataPacket(pendingCommand.txPacket);
                        break;
                    case SECURITY_CHANNEL:
                        packetToSend = encryption.encryptSecurityPacket(pendingCommand.txPacket);
                        break;
                    case JUPITER_OTA_COMMAND_CHANNEL:
                    case JUPITER_OTA_DATA_CHANNEL:
                        // Jupiter OTA packets are sent "as is" and do not use the usual encryption protocol
                        packetToSend = pendingCommand.txPacket;
                        break;
                    default:
                        throw new BluetoothMessagingException(
                            "Unexpected channel %s when trying to send command %s",
                            pendingCommand.txChannel, pendingCommand.command
                        );
                }
                break;

            // Before authorization the caller's bytes go out unencrypted, on whichever channel the
            // command names.
            case Authorizing_ReadyToSend:
                packetToSend = pendingCommand.txPacket;
                break;
            default:
                throw new BluetoothMessagingException("Unhandled state %s inside sendCommand", state);
        }

        // An already finished watcher means no reply is expected, so no timeout is armed.
        if (!pendingCommand.responseWatcher.isFinished()) {
            // The timer runs on the main thread after timeoutMs and re-takes the monitor. It acts
            // only if the state is still a waiting state and the same command object is still
            // active, so a late timer from an earlier command cannot fail a newer one.
            ThreadUtil.runLaterOnMainThread(responseTimeout = () -> {
                synchronized (AugustBluetoothConnection.this) {
                    switch (state) {
                        case Authorized_WaitingForDataResponse:
                        case Authorized_WaitingForSecurityResponse:
                        case Authorized_WaitingForJupiterOTAResponse:
                        case Authorizing_WaitingForResponse:
                            if (pendingCommand != AugustBluetoothConnection.this.pendingCommand) {
                                LOG.warn(
                                    "Timeout for {} occurred while this.pendingCommand = {}. This timeout will be ignored",
                                    pendingCommand,
                                    AugustBluetoothConnection.this.pendingCommand
                                );
                                return;
                            }

                            LOG.warn("This is the expected condition. Fall through to execute the timeout code below");

                            LOG.error("Timeout while waiting for response to {}", pendingCommand);
                            // Fails the command with a BluetoothTimeoutException, returns to the
                            // ready state of the current phase, then starts the next queued
                            // command. For example, with timeoutMs 5000 and no reply, the callback
                            // receives that exception once the 5000 ms delay has elapsed.
                            finishPendingCommand(
                                null,
                                new BluetoothTimeoutException(
                                    "No response received after %d ms",
                                    pendingCommand.timeoutMs
                                )
                            );

                            switch (state) {
                                case Authorized_WaitingForDataResponse:
                                case Authorized_WaitingForSecurityResponse:
                                case Authorized_WaitingForJupiterOTAResponse:
                                    setState(State.Authorized_ReadyToSend);
                                    break;
                                case Authorizing_WaitingForResponse:
                                    setState(State.Authorizing_ReadyToSend);
                                    break;
                                default:
                                    LOG.error("Unhandled state {} inside responseTimeout", state);
                                    break;
                            }

                            sendNextCommandFromQueue();
                            break;
                        // Any other state means the connection has moved on, for example to
                        // Disabled, where active and queued commands were already failed, or to
                        // Disconnecting. The timer then does nothing.
                        default:
                            LOG.warn(
                                "ResponseTimeout for {} in state {} means that state changed before timeout could be cancelled",
                                pendingCommand,
                                state
                            );
                            break;
                    }
                }
            }, pendingCommand.timeoutMs);
        } else {
            responseTimeout = null;
            LOG.debug("There is no expected response for command {}.  No need for a timeout", pendingCommand);
        }

        // Data and security commands write to the WRITE and SECURE_WRITE characteristics, and OTA
        // commands to OTA_DATA or OTA_COMM. Replies are recognised by READ, SECURE_READ and the
        // OTA pairs in onCharacteristicChanged.
        try {
            ServiceUUID.ServicePair txChannel;
            switch (pendingCommand.txChannel) {
                case DATA_CHANNEL:
                    txChannel = serviceUUID.getService(ServiceUUID.ServiceType.WRITE);
                    break;
                case SECURITY_CHANNEL:
                    txChannel = serviceUUID.getService(ServiceUUID.ServiceType.SECURE_WRITE);
                    break;
                case JUPITER_OTA_DATA_CHANNEL:
                    txChannel = serviceUUID.getService(ServiceUUID.ServiceType.OTA_DATA);
                    break;
                case JUPITER_OTA_COMMAND_CHANNEL:
                    txChannel = serviceUUID.getService(ServiceUUID.ServiceType.OTA_COMM);
                    break;
                default:
                    throw new BluetoothMessagingException("Unrecognized PendingCommand.txChannel %s inside sendCommand", pendingCommand.txChannel);
            }
            transmitBytes(packetToSend, txChannel);
        } catch (BluetoothException e) {
            // If we failed to transmit the packet, cancel the timeout
            if (responseTimeout != null) {
                ThreadUtil.cancel(responseTimeout);
            }
            throw e;
        }

        this.pendingCommand = pendingCommand;
        // Only a command that still expects a reply moves the state into the waiting state for its
        // channel. That waiting state later tells onCharacteristicChanged which channel's packets
        // may complete the command.
        switch (state) {
            case Authorized_ReadyToSend:
                if (!pendingCommand.responseWatcher.isFinished()) {
                    switch (pendingCommand.txChannel) {
                        case DATA_CHANNEL:
                            setState(State.Authorized_WaitingForDataResponse);
                            break;
                        case SECURITY_CHANNEL:
                            setState(State.Authorized_WaitingForSecurityResponse);
                            break;
                        case JUPITER_OTA_COMMAND_CHANNEL:
                        case JUPITER_OTA_DATA_CHANNEL:
                            setState(State.Authorized_WaitingForJupiterOTAResponse);
                            break;
                        default:
                            throw new BluetoothMessagingException("Unrecognized transmit channel {} inside sendCommand", pendingCommand.txChannel);
                    }
                } else if (pendingCommand.responseWatcher != null && pendingCommand.responseWatcher instanceof ResponseWatcher.NoResponse) {
                    // No response is expected for this command, so go ahead and send the next queued one
                    sendNextCommandFromQueue();
                }
                break;
            case Authorizing_ReadyToSend:
                // During authorization, only a command that expects a reply changes the state.
                if (!pendingCommand.responseWatcher.isFinished()) {
                    setState(State.Authorizing_WaitingForResponse);
                }
                break;
            default:
                LOG.error("Unhandled state {} inside sendCommand", state);
                break;
        }
        // This is the only completion a no-response command receives. Neither the timeout nor the
        // receive path ever finishes it.
        if (pendingCommand.responseWatcher.isFinished() && pendingCommand.responseCallback != null) {
            pendingCommand.responseCallback.onResponse(null, null);
        }
    }

    /**
     * The timestamp is set only after writeCharacteristic returns without throwing, so
     * getDurationSinceLastTransmit counts from the last accepted write.
     */
    private synchronized void transmitBytes(byte[] packet, ServiceUUID.ServicePair channel) throws BluetoothConnectionException {
        AugustBluetoothManager.getInstance().writeCharacteristic(channel, packet);
        LOG.debug("Started to transmit packet {}", Data.bytesToHex(packet));
        timeOfLastTransmit = System.currentTimeMillis();
    }

    /**
     * Loops until one command is sent or the queue is empty. A command whose send throws is
     * already off the queue and is dropped without its callback. For example, with queue [A, B],
     * if A's write throws, A is logged and discarded, B is sent, and the loop ends.
     */
    private synchronized void sendNextCommandFromQueue() {
        boolean sentCommand = false;
        while (!sentCommand) {
            try {
                if (transmitQueue.size() == 0) {
                    // All queued commands have been sent or cancelled
                    return;
                }

                final PendingCommand pendingCommand = transmitQueue.remove(0);
                LOG.info(
                    "Popped command {} from the front of the queue.  Queue size = {}",
                    pendingCommand, transmitQueue.size()
                );
                sendCommand(pendingCommand);
                sentCommand = true;
            } catch (BluetoothException e) {
                // We failed to start sending this command, so we won't be finishing it,
                // but we'll go ahead and try to send the next one.
                LOG.error("Failed to send command inside sendNextCommandFromQueue.  Will move on to the next command", e);
            }
        }
    }

    /**
     * Moves to Disconnecting before writing, so later enqueueCommand calls are rejected. The
     * terminate command bypasses the queue and pendingCommand, so no timeout or callback follows
     * it. Any other state, including Disabled and the OTA wait state, is only logged.
     */
    protected synchronized void sendDisconnect() throws BluetoothException {
        switch (state) {
            case Authorized_WaitingForDataResponse:
            case Authorized_WaitingForSecurityResponse:
                // The pending command is left in place. Its timeout will later find the state
                // Disconnecting and do nothing.
                LOG.warn("sendDisconnect called while a response is still pending for command {}", pendingCommand);
                // Fall through to Authorized_ReadyToSend
            case Authorized_ReadyToSend:
            case Disconnecting:
                setState(State.Disconnecting);

                LOG.info("Sending Security Terminate command");
                ByteBuffer terminateCommand = AugustLockProtocol.prepareCommandBuffer();
                // validateResult checks the builder's result code before anything is written. In
                // the authorized branch the terminate packet is encrypted with the security
                // cipher.
                AugustLockProtocol.validateResult(AugustLockProtocol.augLockCmdSecurityTerminate(terminateCommand));
                transmitBytes(encryption.encryptSecurityPacket(terminateCommand), serviceUUID.getService(ServiceUUID.ServiceType.SECURE_WRITE));
                break;
            case Authorizing_ReadyToSend:
            case Authorizing_WaitingForResponse:
                setState(State.Disconnecting);

                LOG.info("Sending Security Terminate command");
                ByteBuffer terminateCommandUnsecured = AugustLockProtocol.prepareCommandBuffer();
                // Before authorization, the BeforeAuthorized variant of the terminate command is
                // built and sent unencrypted, still on SECURE_WRITE.
                AugustLockProtocol.validateResult(AugustLockProtocol.augLockCmdSecurityTerminateBeforeAuthorized(terminateCommandUnsecured));
                transmitBytes(Data.extractBytes(terminateCommandUnsecured), serviceUUID.getService(ServiceUUID.ServiceType.SECURE_WRITE));
                break;
            default:
                LOG.error("Unhandled state {} inside sendDisconnect", state);
                break;
        }
    }

    // Regarding BluetoothGattCallback.onCharacteristicChanged
    public synchronized void onCharacteristicChanged(ServiceUUID.ServicePair pair, byte[] packet) {
        // Packets arriving in Disabled, Disconnecting or Authorizing_ReadyToSend are dropped
        // before decryption. In Authorized_ReadyToSend a packet is still parsed and passed to
        // listeners, though no command receives it.
        switch (state) {
            case Authorized_ReadyToSend:
                LOG.info(
                    "Received packet from the lock while in state {}. This could be manual state change " +
                    "or some other special packet.  Decrypting and parsing it", state
                );
                break;
            case Authorized_WaitingForDataResponse:
            case Authorized_WaitingForSecurityResponse:
            case Authorizing_WaitingForResponse:
            case Authorized_WaitingForJupiterOTAResponse:
                LOG.info("Received packet from the lock while in state {}. Decrypting and parsing it", state);
                break;
            default:
                LOG.warn("Received packet while in state {}.  This packet will be ignored", state);
                return;
        }

        try {
            TransmitChannel channel;
            // The channel is derived from the characteristic the notification came from, and it
            // selects both the parser and whether the packet is relevant to the active command.
            if (pair.equals(serviceUUID.getService(ServiceUUID.ServiceType.READ))) {
                channel = TransmitChannel.DATA_CHANNEL;
            } else if (pair.equals(serviceUUID.getService(ServiceUUID.ServiceType.SECURE_READ))) {
                LOG.info("This packet was received on the Security channel");
                channel = TransmitChannel.SECURITY_CHANNEL;
            } else if (pair.equals(serviceUUID.getService(ServiceUUID.ServiceType.OTA_COMM))) {
                channel = TransmitChannel.JUPITER_OTA_COMMAND_CHANNEL;
            } else if (pair.equals(serviceUUID.getService(ServiceUUID.ServiceType.OTA_DATA))) {
                channel = TransmitChannel.JUPITER_OTA_DATA_CHANNEL;
            } else {
                throw new BluetoothMessagingException("Unexpected characteristic %s when trying to process incoming packet", pair);
            }

            final JSONObject packetJSON;
            if (channel == TransmitChannel.JUPITER_OTA_DATA_CHANNEL ||
                channel == TransmitChannel.JUPITER_OTA_COMMAND_CHANNEL) {
                // OTA replies are parsed by JupiterOtaProtocol, which is given the active
                // command's name along with the raw bytes.
                packetJSON = JupiterOtaProtocol.parseResponsePacket(pendingCommand.command, packet);
            } else {
                packetJSON = parsePacketToJSON(channel, packet);
            }

            switch (state) {
                case Authorized_ReadyToSend:
                    break;
                case Authorized_WaitingForDataResponse:
                    if (channel == TransmitChannel.DATA_CHANNEL) {
                        // On the data channel only Acknowledge and Response headers are offered to
                        // the watcher. An exchange that needs several packets stays in the waiting
                        // state until the watcher reports finished.
                        final String magic = packetJSON.getJSONObject("header").getString("magic");
                        switch (magic) {
                            case "Acknowledge":
                            case "Response":
                                pendingCommand.responseWatcher.onPacketReceived(packetJSON);
                                if (pendingCommand.responseWatcher.isFinished()) {
                                    finishPendingCommand(packetJSON, null);
                                    setState(State.Authorized_ReadyToSend);
                                    sendNextCommandFromQueue();
                                } else {
                                    LOG.info("This is not the response that we are waiting for.  pendingCommand = {}", pendingCommand.command);
                                }
                                break;
                            default:
                                LOG.warn(
                                    "AugustBluetoothConnection doesn't know how to handle incoming packet with magic {}.  Ignoring it.",
                                    magic
                                );
                                break;
                        }
                    } else {
                        LOG.warn(
                            "Packet received on channel {} is irrelevant to the pending command {}",
                            channel, pendingCommand
                        );
                    }
                    break;
                case Authorized_WaitingForSecurityResponse:
                    if (channel == TransmitChannel.SECURITY_CHANNEL) {
                        pendingCommand.responseWatcher.onPacketReceived(packetJSON);
                        if (pendingCommand.responseWatcher.isFinished()) {
                            finishPendingCommand(packetJSON, null);
                            setState(State.Authorized_ReadyToSend);
                            sendNextCommandFromQueue();
                        }
                    } else {
                        LOG.warn(
                            "Packet received on channel {} is irrelevant to the pending command {}",
                            channel, pendingCommand
                        );
                    }
                    break;
                case Authorizing_WaitingForResponse:
                    // During authorization any parsed packet goes to the watcher, because
                    // parsePacketToJSON has already rejected every channel except security in this
                    // state.
                    pendingCommand.responseWatcher.onPacketReceived(packetJSON);
                    if (pendingCommand.responseWatcher.isFinished()) {
                        finishPendingCommand(packetJSON, null);
                        setState(State.Authorizing_ReadyToSend);
                    }
                    break;
                case Authorized_WaitingForJupiterOTAResponse:
                    switch (channel) {
                        case JUPITER_OTA_DATA_CHANNEL:
                        case JUPITER_OTA_COMMAND_CHANNEL:
                            pendingCommand.responseWatcher.onPacketReceived(packetJSON);
                            if (pendingCommand.responseWatcher.isFinished()) {
                                finishPendingCommand(packetJSON, null);
                                setState(State.Authorized_ReadyToSend);
                                sendNextCommandFromQueue();
                            }
                            break;
                        default:
                            LOG.error("AugustBluetoothConnection doesn't know how to handle incoming Jupiter OTA packet.  Ignoring it.");
                            break;
                    }
                    break;
                default:
                    // Thrown inside the try, so it is logged by the catch below rather than
                    // reaching the caller.
                    throw new BluetoothException("Unhandled state {} inside onCharacteristicChanged", state);
            }

            // Every successfully parsed packet is also posted to the listeners, whether or not it
            // completed a command.
            for (final Listener listener : listeners) {
                ThreadUtil.runLaterOnMainThread(() -> listener.onReceivedPacket(packetJSON));
            }
        } catch (Exception e) {
            // Log the exception rather than letting it propagate to the caller
            if (e instanceof BluetoothMessagingException && state.equals(State.Authorizing_WaitingForResponse)) {
                this.finishPendingCommand(null, ((BluetoothMessagingException) e));
                setState(State.Authorizing_ReadyToSend);
                sendNextCommandFromQueue();
            } else {
                LOG.error("Failed to process incoming packet.  This packet will be ignored", e);
            }
        }

    }

    // Regarding BluetoothGattCallback.onCharacteristicWrite
    public synchronized void onCharacteristicWrite() {
        // This function intentionally left unimplemented
    }

    /**
     * Regarding AugustBluetoothManager.Listener.onBluetoothManagerStateChanged
     * When Bluetooth is disconnected, we are going to move this Connection to the
     * Disabled state and kill any active commands, so next time we try to reconnect
     * we're starting with a clean slate. Otherwise, if the active command is still
     * running, we're probably going to miss the response to it because of the disconnect.
     * @param oldBluetoothManagerState State that the manager is transitioning away from
     * @param newBluetoothManagerState State that the manager is transitioning to
     */
    @Override
    public synchronized void onBluetoothManagerStateChanged(
        AugustBluetoothManager.State oldBluetoothManagerState,
        AugustBluetoothManager.State newBluetoothManagerState) {
        // Any manager state before a live connection means the link is gone. The connection
        // unregisters, becomes Disabled, and fails the active command and every queued one with
        // the same BluetoothConnectionException, in queue order.
        switch (newBluetoothManagerState) {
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
                AugustBluetoothManager.getInstance().removeListener(this);
                setState(State.Disabled);

                BluetoothConnectionException exception =
                    new BluetoothConnectionException("Timeout because connection was dropped");

                // A command that expects no response is skipped because it was already completed
                // when it was written.
                if (pendingCommand != null && !pendingCommand.responseWatcher.isFinished()) {
                    finishPendingCommand(null, exception);
                }

                // Each queued command is moved into pendingCommand so that finishPendingCommand
                // can complete and clear it. For example, with queue [A, B], A's callback runs and
                // then B's, and the queue ends empty with pendingCommand null.
                while (!transmitQueue.isEmpty()) {
                    pendingCommand = transmitQueue.remove(0);
                    finishPendingCommand(null, exception);
                }
                break;
            case Disconnecting:
                // A Disabled connection stays Disabled, so one whose commands have already been
                // failed is not moved to Disconnecting.
                if(this.state == State.Disabled) {
                    LOG.debug("BluetoothConnection is already in state Disabled when BluetoothManager is changing from {} to {}", oldBluetoothManagerState, newBluetoothManagerState);
                } else {
                    setState(State.Disconnecting);
                }
                break;
            case Connected_StartingInitializationTask:
            case Connected_ReadingDeviceInfo:
            case Connected_Subscribing:
            case Connected_Authorizing:
                // We'll stay in Authorizing_ReadyToSend
                break;
            case Connected_Authorized:
                // Any other state, including Authorizing_WaitingForResponse and
                // Authorized_WaitingForJupiterOTAResponse, becomes Authorized_ReadyToSend, which
                // lets enqueueCommand send immediately again.
                switch (state) {
                    case Authorized_WaitingForDataResponse:
                    case Authorized_WaitingForSecurityResponse:
                        // We'll stay in Authorized_Waiting_For_(Data/Security)_Response.
                        // Even though there is a live connection, any active commands
                        // would have been transmitted on the previous connection, so
                        // we probably missed the response.  We'll ditch all of these
                        // when the timeout triggers
                        break;
                    default:
                        setState(State.Authorized_ReadyToSend);
                        break;
                }
                break;
            default:
                LOG.warn(
                    "AugustBluetoothConnection doesn't know what to do in AugustBluetoothManager.State = {}",
                    newBluetoothManagerState
                );
                break;
        }
    }

    /**
     * Decrypts with the channel's cipher, has AugustLockProtocol write the plaintext as a
     * null-terminated JSON string into a 512-byte buffer, and parses that string. A security
     * packet without local ciphers is returned as an object whose hexBytes field holds the raw
     * packet in hex, without parsing.
     */
    private JSONObject parsePacketToJSON(TransmitChannel channel, byte[] packet) throws JSONException, BluetoothMessagingException {
        byte[] decryptedPacket;
        switch (channel) {
            case DATA_CHANNEL:
                decryptedPacket = encryption.decryptDataPacket(packet);
                break;
            case SECURITY_CHANNEL:
                if (!encryption.hasCiphers()) {
                    LOG.debug("We're using an online key, so we can't decrypt the packet locally");
                    JSONObject json = new JSONObject();
                    json.put("hexBytes", Data.bytesToHex(packet));
                    return json;
                }
                decryptedPacket = encryption.decryptSecurityPacket(packet);
                break;
            case JUPITER_OTA_DATA_CHANNEL:
            case JUPITER_OTA_COMMAND_CHANNEL:
                throw new BluetoothMessagingException("Unsupported transmit channel %s inside parsePacketToJson", channel);
            default:
                throw new BluetoothMessagingException("Unrecognized transmit channel %s inside parsePacketToJson", channel);
        }

        ByteBuffer parsedData = ByteBuffer.allocateDirect(decryptedPacket.length);
        parsedData.put(decryptedPacket);
        ByteBuffer packetByteBuffer = ByteBuffer.allocateDirect(512);

        byte resultData;
        // The parser is chosen by state and channel. Authorized states use the data or security
        // parser. During authorization only the security parser is allowed, and any other channel
        // throws, which onCharacteristicChanged turns into a failed authorization command.
        switch (state) {
            case Authorized_ReadyToSend:
            case Authorized_WaitingForDataResponse:
            case Authorized_WaitingForSecurityResponse:
                switch (channel) {
                    case DATA_CHANNEL:
                        LOG.debug("Parsing incoming packet using parseResponsePacket");
                        resultData = AugustLockProtocol.parseResponsePacket(parsedData, packetByteBuffer);
                        break;
                    case SECURITY_CHANNEL:
                        LOG.debug("Parsing incoming packet using parseSecurityResponsePacket");
                        resultData = AugustLockProtocol.parseSecurityResponsePacket(parsedData, packetByteBuffer);
                        break;
                    case JUPITER_OTA_DATA_CHANNEL:
                    case JUPITER_OTA_COMMAND_CHANNEL:
                        throw new BluetoothMessagingException("Jupiter OTA packets do not need to be decrypted");
                    default:
                        throw new BluetoothMessagingException("Unrecognized transmit channel %s inside parsePacketToJson", channel);
                }
                break;
            case Authorizing_WaitingForResponse:
                if (channel != TransmitChannel.SECURITY_CHANNEL) {
                    throw new BluetoothMessagingException(
                        "While in state %s, we shouldn't be receiving updates on channel %s",
                        state, channel
                    );
                } else {
                    LOG.debug("Parsing incoming packet using parseSecurityResponsePacket");
                    resultData = AugustLockProtocol.parseSecurityResponsePacket(parsedData, packetByteBuffer);
                }
                break;
            default:
                throw new BluetoothMessagingException("Can't parse incoming packet when in state {}", state);
        }

        // Checks the parser's result byte before the output buffer is read.
        AugustLockProtocol.validateResult(resultData);

        // Keep the bytes up to the first null terminator
        byte[] bytes = new byte[512];
        // Reads the whole 512-byte output and keeps bytes up to the first zero. For example,
        // output bytes '{', '}', 0 stop the scan at i=2 and give "{}". A buffer with no zero byte
        // is kept whole at 512 bytes.
        packetByteBuffer.get(bytes);
        int i = 0;
        while (i < 512 && bytes[i] != 0) {
            i++;
        }
        byte[] betterCopy = Arrays.copyOfRange(bytes, 0, i);

        // The kept bytes are decoded as UTF-8 and must form one JSON object, or the JSONObject
        // constructor throws JSONException.
        String packetString = new String(betterCopy, StandardCharsets.UTF_8);
        LOG.info("Packet received from lock = {}", packetString);
        return new JSONObject(packetString);
    }
}
