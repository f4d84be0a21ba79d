/*
 * Sends a firmware image to a lock's Bluetooth chip and drives the lock's over-the-air update
 * states until the lock reports the image verified. The file is a 5-byte metadata header, then the
 * patch, then a 128-byte signature. The header goes out in a DOWNLOAD command, and the patch and
 * signature follow in 20-byte data packets. run() checks the lock's reported state against the
 * file and aborts to start over on any mismatch. It then loops through prepare, metadata, data,
 * signature, resume and verify, and finish() reconnects after programming. A class-wide guard
 * permits only one update at a time.
 */
package com.tallevo.ble2;

import com.bradalia.ble2.exceptions.BluetoothException;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.ble2.exceptions.BluetoothConnectionException;
import com.tallevo.ble2.exceptions.GetConnectionException;
import com.tallevo.proto.JovianOtaProtocol;
import com.tallevo.proto.JupiterOtaProtocol;
import com.tallevo.util.Progress;
import com.tallevo.util.ThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Each instance is bound to the lock id, file and version given at construction. The packet
 * counters and the success flag belong to the instance and are filled in by run().
 */
public class BroadcomFirmwareUpdateTask extends AbstractFirmwareUpdateTask {

    private static final Logger LOG = LoggerFactory.getLogger(BroadcomFirmwareUpdateTask.class);
    /**
     * Length of the trailing signature in bytes. In 20-byte chunks it goes out as six full packets
     * and one packet of 8 bytes.
     */
    private static final int SIGNATURE_SIZE = 128;
    /**
     * Minimum number of bytes sent between progress reports. At 20 bytes per packet this means a
     * report every 5 packets.
     */
    private static final int BYTES_TO_THROTTLE = 100;
    /**
     * Length of the header at the start of the file. The header is sent inside the DOWNLOAD
     * command rather than as patch data, and it is skipped when the CRC is computed.
     */
    private static final int META_DATA_SIZE = 5;


    /**
     * Payload size of every data packet, for both the patch and the signature.
     */
    private static final int CHUNK_SIZE = 20;
    /**
     * Fixed time allowed for the chip to program itself after the finish command. Connections to
     * the lock are prohibited during this time.
     */
    private static final long DURATION_PROGRAMMING_BCM_MS = 60 * 1000;
    /**
     * Serves both as the quiet period before connections are prohibited and as the expected
     * duration of the version refresh step.
     */
    private static final long DURATION_REFRESH_VERSION_BCM_MS = 5 * 1000;

    /**
     * Total packets for the transfer step: the metadata packet, every patch packet and the seven
     * signature packets. initializeStartState recomputes it on each state check.
     */
    private long numPacketsToSend = 0;
    /**
     * Packets counted as sent, including those the lock reported before this run. Dividing it by
     * numPacketsToSend gives the transfer fraction.
     */
    private int numPacketsSent = 0;
    /**
     * Value of numPacketsSent at the last progress report, which updateProgress uses to throttle
     * reports.
     */
    private int numPacketsReported = 0;
    /**
     * Set only when the loop in run() reaches VERIFIED and finish() returns normally. Any
     * exception leaves it false.
     */
    boolean updateSucceeded = false;

    /**
     * Lock type passed when reconnecting and refreshing lock info after programming.
     */
    private final LockInfo.LockType lockType = LockInfo.LockType.Jupiter;
    private final File firmwareFile;
    private final String version;
    private final String lockId;
    private final Progress.Calculator progressCalculator;

    public BroadcomFirmwareUpdateTask(String lockId, File firmwareFile, String version) {
        // All three arguments are required, and an empty lock id or version is rejected as well as
        // null. Whether the file exists and can be read is checked only in run().
        if (lockId == null || lockId.isEmpty()) {
            throw new IllegalArgumentException("LockId parameter is null or empty inside BroadcomFirmwareUpdateTask constructor");
        }
        if (firmwareFile == null) {
            throw new IllegalArgumentException("FirmwareFile is null inside BroadcomFirmwareUpdateTask constructor");
        }
        if (version == null || version.isEmpty()) {
            throw new IllegalArgumentException("Version is null or empty inside BroadcomFirmwareUpdateTask constructor");
        }

        this.lockId = lockId;
        this.firmwareFile = firmwareFile;
        this.version = version;

        // Setup the Calculator to calculate our progress
        Step.TransmittingUpdate.expectedDuration = (firmwareFile.length() * 60) / CHUNK_SIZE;
        // The transfer estimate set just above allows 60 ms per 20-byte chunk, so a 10,000-byte
        // file gives 10000*60/20 = 30,000 ms. Enum constants are shared, so this value is written
        // for every task. Steps are added in the order that run() and finish() pass through them.
        progressCalculator = new Progress.Calculator("BroadcomFirmwareUpdateTask");
        progressCalculator.addStep(Step.GettingBluetoothConnection);
        progressCalculator.addStep(Step.CheckingFirmwareState);
        progressCalculator.addStep(Step.TransmittingUpdate);
        progressCalculator.addStep(Step.ValidatingTransfer);
        progressCalculator.addStep(Step.ProgrammingFirmware);
        progressCalculator.addStep(Step.RefreshingFirmwareVersion);
    }

    /**
     * False until run() has got through finish(). It stays false when run() fails, because run()
     * logs its exceptions instead of rethrowing them.
     */
    @Override
    public boolean didUpdateSucceed() {
        return updateSucceeded;
    }

    /** Add a progress listener */
    @Override
    public synchronized void addListener(Progress.Listener listener) {
        progressCalculator.addListener(listener);
    }

    /** Remove a progress listener */
    @Override
    public synchronized void removeListener(Progress.Listener listener) {
        progressCalculator.removeListener(listener);
    }

    /**
     * Delegates to the calculator holding the steps added in the constructor. The transfer step's
     * duration is rewritten during run(), so the answer can change while the update runs.
     */
    @Override
    public synchronized long getExpectedDuration() {
        return progressCalculator.getExpectedDuration();
    }


    /**
     * Connection used by every command. It is set in run(), then dropped and replaced with a fresh
     * connection in finish() after programming.
     */
    private AugustBluetoothAgent bluetoothAgent;

    /**
     * Runs the whole update on the caller's thread. The precondition checks and the busy-guard
     * check throw before the try, so they never touch the guard. Every later failure is logged,
     * and the finally block stops the keep-alive, marks progress done and clears the guard.
     */
    @Override
    public void run() {
        if (lockId == null) {
            throw new IllegalStateException("Can't run the BroadcomFirmwareUpdateTask on a lockId that is null");
        }
        if (firmwareFile == null || !firmwareFile.exists() || !firmwareFile.canRead()) {
            throw new IllegalStateException("FirmwareFile parameter is invalid in call to BroadcomFirmwareUpdateTask.run");
        }

        // Resets the programming estimate on the shared enum constant before any progress is
        // reported.
        Step.ProgrammingFirmware.expectedDuration = DURATION_PROGRAMMING_BCM_MS;

        // The check and the set happen under the class lock, so two tasks cannot both pass the
        // check. A second task throws here while the first one holds the guard.
        synchronized (BroadcomFirmwareUpdateTask.class) {
            if (isFirmwareUpdateGuardSet()) {
                throw new IllegalStateException("Can't run BroadcomFirmwareUpdateTask, another one is already in progress");
            }
            setFirmwareUpdateGuard(firmwareFile);
        }

        try {
            /* Want a connection */
            progressCalculator.setProgress(Step.GettingBluetoothConnection);
            // A null agent means there is no existing connection for this lock. The exception is
            // caught below and ends the run as a failure.
            bluetoothAgent = AugustBluetoothManager.getInstance().getWeakConnection(lockId);
            if (bluetoothAgent == null) {
                throw new BluetoothConnectionException("Can't install firmware for lockId %s " +
                        "because we're no longer connected to this lock", lockId);
            }

            bluetoothAgent.sendSetParameterAndWait("BCM_REBOOT_PERIOD", Integer.MAX_VALUE);

            bluetoothAgent.disableHomeKitAdvertisingAndWait();

            // Keep the lock awake with a periodic no-op while the update runs
            ThreadUtil.runLaterAtFixedRate(nopPingRunnable = () -> {
                // Errors are only logged, so a failed no-op never ends the update. The ping first
                // fires 5 s after scheduling and then every 5 s.
                try {
                    bluetoothAgent.sendNoOp();
                    LOG.info("sent no op");
                } catch (Throwable t) {
                    LOG.warn("unable to keep lock awake due to {}", t.toString());
                }
            }, TimeUnit.SECONDS.toMillis(5), TimeUnit.SECONDS.toMillis(5));

            //check the current state of the lock to determine the next steps
            progressCalculator.setProgress(Step.CheckingFirmwareState);
            // This first check may abort an in-progress update that does not match this file.
            // After an abort, stateResponse reads ABORTED and the loop starts with prepare.
            GetProgressResponse stateResponse = getProgress();
            initializeStartState(stateResponse);

            // Each pass handles the current state and moves stateResponse.state forward. Steps
            // that only send a command move it forward locally. After the data, signature and
            // verify steps the lock is asked again, so those local states are replaced by what the
            // lock reports. A fresh start goes IDLE, READY_FOR_DOWNLOAD, DATA_TRANSFER, then
            // whatever the lock reports once the patch is sent.
            while(!updateSucceeded) {
                switch(stateResponse.state) {
                    case IDLE: // fall through
                    case ABORTED:
                        prepare(stateResponse);
                        break;
                    case READY_FOR_DOWNLOAD:
                        metadata(stateResponse);
                        break;
                    case DATA_TRANSFER:
                        dataTransfer(stateResponse);

                        // refresh our state from the lock
                        stateResponse = getProgress();
                        initializeStartState(stateResponse);
                        break;
                    case SIGNATURE_TRANSFER:
                        signatureTransfer(stateResponse);
 
                        // refresh our state from the lock
                        stateResponse = getProgress();
                        initializeStartState(stateResponse);
                        break;
                    case PAUSED: // fall through
                    case PAUSED_VERIFIED:
                        resume(stateResponse);
                        break;
                    case TRANSFER_COMPLETE:
                        verify(stateResponse);

                        // refresh our state from the lock
                        stateResponse = getProgress();
                        initializeStartState(stateResponse);
                        break;
                    // finish() blocks through programming and reconnection. Only its normal return
                    // marks success and ends the loop.
                    case VERIFIED:
                        finish();
                        updateSucceeded = true;
                        break;
                    // A state not listed here throws, which is caught below and fails the run.
                    default:
                        throw new IllegalStateException("Unknown OTA sta " + stateResponse.state);
                }
            }
        } catch(Exception e) {
            // Catches every Exception, including InterruptedException, so run() never propagates
            // an update failure. Callers check didUpdateSucceed instead.
            LOG.error("Firmware update failed", e);
        } finally {
            // Set our final progress
            ThreadUtil.cancel(nopPingRunnable);
            // Runs on success and on failure. The keep-alive cancel above repeats the one in
            // finish(), so the ping also stops when the run fails earlier.
            progressCalculator.setDone();
            // Cleared last, so another update can start only after this one's progress is marked
            // done.
            clearFirmwareUpdateGuard();
        }
    }

    /*
     * This method will ensure that we are in a valid start state
     * stateResponse assumed to have the actual state that the lock is in
     */
    private boolean initializeStartState(GetProgressResponse stateResponse) throws InterruptedException, IOException, BluetoothException {
        // Starts false, so any state or check that does not explicitly pass leads to the ABORT
        // below.
        boolean valid = false;
        LOG.info("OTA beginning start state validation");

        // Number of patch bytes between the header and the signature. A 1,133-byte file gives 1133
        // - 5 - 128 = 1,000.
        final long patchLength = (firmwareFile.length() - META_DATA_SIZE - SIGNATURE_SIZE);

        // first pass we do a state specific sanity test
        // the additional checking of each input will determine if we can continue
        switch (stateResponse.state) {
            // States before the patch is complete only need the lock's in-progress version to
            // match. Bytes already sent are not checked for these states.
            case IDLE: //fall through
            case ABORTED: //fall through
            case READY_FOR_DOWNLOAD: //fall through
            case DATA_TRANSFER:
                if (!stateResponse.getFirmwareVersion().equals(version)) {
                    LOG.warn("OTA failed to validate start state: to version mismatch");
                    LOG.warn("OTA version attempting to install: " + version);
                    LOG.warn("OTA version in progress: " + stateResponse.getFirmwareVersion());
                } else {
                    valid = true;
                }
                break;
            // Once the patch is fully sent, the lock must report exactly patchLength bytes and a
            // CRC over them that matches the file. A version mismatch leaves valid false even if
            // these checks pass, because they only ever clear it.
            case TRANSFER_COMPLETE: //fall through
            case PAUSED_VERIFIED: //fall through
            case SIGNATURE_TRANSFER://fall through
            case VERIFIED:
                if (!stateResponse.getFirmwareVersion().equals(version)) {
                    LOG.warn("OTA failed to validate start state: to version mismatch");
                    LOG.warn("OTA version attempting to install: " + version);
                    LOG.warn("OTA version in progress: " + stateResponse.getFirmwareVersion());
                } else {
                    valid = true;
                }
                if (stateResponse.sent_bytes != patchLength) {
                    LOG.warn("OTA failed to validate start: too many bytes already sent");
                    LOG.warn("OTA sent_bytes: " + stateResponse.sent_bytes);
                    LOG.warn("OTA patch_length: " + patchLength);
                    valid = false;
                } else {
                    long crc = calculateJupiterCRC(firmwareFile, (int)stateResponse.sent_bytes);
                    if (stateResponse.part_crc != crc) {
                        LOG.warn("OTA failed to validate start state: crc mismatch");
                        LOG.warn("OTA crc calculated from firmware file: " + crc);
                        LOG.warn("OTA crc reported by lock: " + stateResponse.part_crc);
                        valid = false;
                    }
                }
                break;
            // A paused transfer may stop anywhere, so sent_bytes only has to lie within
            // 0..patchLength, and the CRC of that prefix must match. A pause at 0 bytes compares
            // against the CRC of no data, which is 0.
            case PAUSED:
                if (!stateResponse.getFirmwareVersion().equals(version)) {
                    LOG.warn("OTA failed to validate start state: version mismatch");
                    LOG.warn("OTA version attempting to install: " + version);
                    LOG.warn("OTA version in progress: " + stateResponse.getFirmwareVersion());
                } else {
                    valid = true;
                }
                if (stateResponse.sent_bytes > patchLength || stateResponse.sent_bytes < 0) {
                    LOG.warn("OTA failed to validate start state: too many bytes already sent");
                    LOG.warn("OTA sent_bytes: " + stateResponse.sent_bytes);
                    LOG.warn("OTA patch_length: " + patchLength);
                    valid = false;
                } else {
                    long crc = calculateJupiterCRC(firmwareFile, (int)stateResponse.sent_bytes);
                    if (stateResponse.part_crc != crc) {
                        LOG.warn("OTA failed to validate start state: crc mismatch");
                        LOG.warn("OTA crc calculated from firmware file: " + crc);
                        LOG.warn("OTA crc reported by lock: " + stateResponse.part_crc);
                        valid = false;
                    }
                }
                break;
            default:
                LOG.info("OTA failed to validate start state: unknown state " + stateResponse.state);
                valid = false;
                break;
        }

        // Any failed check aborts the update on the lock and resets the local copy to a fresh
        // ABORTED state, so the loop starts again from prepare. If the ABORT reply is not OK, the
        // run fails.
        if (!valid) {
            //abort and we start from scratch
            JSONObject response = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.ABORT);
            int responseCode = response.optInt("status", 0);
            if (JupiterOtaProtocol.Status.OK.isEqualTo(responseCode)) {
                stateResponse.state = JovianOtaProtocol.States.ABORTED;
                stateResponse.sent_bytes = 0;
                stateResponse.part_crc = 0;
            } else {
                LOG.info("OTA failed to abort current state");
                throw new IllegalStateException("OTA failed to abort current state");
            }
        }

        //calculate the progress for the bar
        numPacketsToSend = 1; // metadata packet
        // Rounds the bytes already sent up to whole packets. For 430 bytes that is 21 full packets
        // plus one of 10 bytes, so 22.
        numPacketsSent = (int)(stateResponse.sent_bytes / CHUNK_SIZE);
        if ((stateResponse.sent_bytes % CHUNK_SIZE) > 0) {
            numPacketsSent += 1;
        }
        numPacketsToSend += numPacketsSent;
        // Adds the packets still to send, rounded up the same way. With a 1,000-byte patch and 430
        // bytes sent, the remaining 570 bytes are 28 packets plus one of 10, so the count is 1 +
        // 22 + 29 = 52 so far.
        numPacketsToSend += ((patchLength - stateResponse.sent_bytes)  / CHUNK_SIZE);
        if (((patchLength - stateResponse.sent_bytes)  % CHUNK_SIZE) > 0) {
            numPacketsToSend += 1;
        }
        // signature packets
        numPacketsToSend+=6;
        // Together with the 6 added above, this counts the seven signature packets (six of 20
        // bytes and one of 8), bringing the example to 59.
        numPacketsToSend+=1;
        // Allows 60 ms per packet, so 59 packets give 3,540 ms. This overwrites the shared enum
        // value set in the constructor.
        Step.TransmittingUpdate.expectedDuration = numPacketsToSend * 60;
        progressCalculator.setProgress(Step.TransmittingUpdate);

        LOG.info("OTA successfully validate start state: " + stateResponse.state.toString());
        // run() does not read this result. What matters to it is stateResponse, which has already
        // been reset when a check failed.
        return valid;
    }

    /*
     * Only report progress once at least BYTES_TO_THROTTLE bytes have been
     * sent since the last report, on the first report, or when all packets
     * have been sent.
     */
    private void updateProgress() {
        // With 20-byte packets this reports on every fifth packet: for example after packet 1 (the
        // first report), then 6, 11 and so on. It always reports on the last packet, so the step
        // reaches a fraction of 1.0.
        if ((((numPacketsSent - numPacketsReported) * CHUNK_SIZE) >= BYTES_TO_THROTTLE)
                || numPacketsReported == 0 || numPacketsToSend == numPacketsSent) {
            float progress = (float)numPacketsSent / (float)numPacketsToSend;
            progressCalculator.setProgress(Step.TransmittingUpdate, progress);
            numPacketsReported = numPacketsSent;
        }
    }

    /**
     * Resumes the patch at the lock's sent_bytes offset. It sends one chunk per read and advances
     * sent_bytes by it until sent_bytes reaches the patch length. A short read throws IOException.
     */
    private void dataTransfer(final GetProgressResponse response) throws IOException, BluetoothException, InterruptedException {
        byte[] buffer = new byte[CHUNK_SIZE];

        final long patchLength = (firmwareFile.length() - META_DATA_SIZE - SIGNATURE_SIZE);
        // Resumes right after the last byte the lock holds. With 430 bytes sent, it skips 435
        // bytes of the file.
        final long numBytesToSkip = response.sent_bytes + META_DATA_SIZE; // skip the meta data header too

        try (InputStream inputStream = new FileInputStream(firmwareFile)) {
        long bytesSkipped = inputStream.skip(numBytesToSkip);
        if (bytesSkipped != numBytesToSkip) {
            throw new IOException(String.format("Could not skip the meta data and sent bytes.  " +
                    "There are only %d bytes in the file.", bytesSkipped));
        }
        // Each pass reads one chunk, sends it and waits before reading the next. A 1,000-byte
        // patch resumed at 430 takes 28 packets of 20 bytes and a final packet of 10.
        while (response.sent_bytes != patchLength) {
            long diff = patchLength - response.sent_bytes;
            // The buffer is replaced by a smaller one only for the final partial chunk, so each
            // packet holds exactly the bytes read.
            if ( diff < CHUNK_SIZE ) {
                buffer = new byte[(int)diff];
            }
            long bytesRead = inputStream.read(buffer);
            if (bytesRead == buffer.length) {
                bluetoothAgent.sendJupiterOtaDataAndWait(ByteBuffer.wrap(buffer));
                // The local offset and the packet count advance only after the send call has
                // returned.
                response.sent_bytes += buffer.length;
                numPacketsSent += 1;
                updateProgress();
            } else {
                throw new IOException(String.format("Could not read patch, ran out of bytes.  " +
                        "There are only %d bytes in the file.", bytesRead));
            }
        }
        }

        // we need to mark ourselves ready to begin the signature download
        response.state = JovianOtaProtocol.States.SIGNATURE_TRANSFER;
    }

    /**
     * Sends the 128-byte signature from the end of the file in 20-byte chunks, with 8 bytes in the
     * last chunk.
     */
    private void signatureTransfer(final GetProgressResponse response) throws IOException, BluetoothException, InterruptedException {
        byte[] buffer = new byte[CHUNK_SIZE];

        // The signature is the last 128 bytes of the file. For a 1,133-byte file that means
        // skipping 1,005 bytes.
        final long numBytesToSkip = firmwareFile.length() - SIGNATURE_SIZE;

        try (InputStream inputStream = new FileInputStream(firmwareFile)) {
        long bytesSkipped = inputStream.skip(numBytesToSkip);
        if (bytesSkipped != numBytesToSkip) {
            throw new IOException(String.format("Could not skip the meta data and sent bytes.  " +
                    "There are only %d bytes in the file.", bytesSkipped));
        }
        int signatureRemaining = SIGNATURE_SIZE;
        // Counts down 128, 108, and so on to 8, then 0. That is six packets of 20 bytes and one of
        // 8, matching the seven counted in initializeStartState.
        while (signatureRemaining > 0) {
            long diff = signatureRemaining;
            if ( diff < CHUNK_SIZE ) {
                buffer = new byte[(int)diff];
            }
            long bytesRead = inputStream.read(buffer);
            if (bytesRead == buffer.length) {
                bluetoothAgent.sendJupiterOtaDataAndWait(ByteBuffer.wrap(buffer));
                signatureRemaining -= buffer.length;
                numPacketsSent += 1;
                updateProgress();
            } else {
                throw new IOException(String.format("Could not read patch, ran out of bytes.  " +
                        "There are only %d bytes in the file.", bytesRead));
            }
        }
        }

        // we need to mark ourselves ready for verification
        response.state = JovianOtaProtocol.States.TRANSFER_COMPLETE;
    }

    /**
     * Asks the lock to verify the received image. Only an INVALID_COMMAND status counts as
     * failure: the lock is told to abort and the run fails. Any other status sets VERIFIED
     * locally, but run() then re-reads the actual state from the lock.
     */
    private void verify(GetProgressResponse response) throws InterruptedException, BluetoothException {
        JSONObject verifyObject = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.VERIFY);
        // A reply without a status field reads as 0.
        int responseCode = verifyObject.optInt("status", 0);

        if (JupiterOtaProtocol.Status.INVALID_COMMAND.isEqualTo(responseCode)) {
            bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.ABORT);
            throw new IllegalStateException("firmware no longer supports PREPARE_DOWNLOAD command");
        }

        response.state = JovianOtaProtocol.States.VERIFIED;
    }

    /**
     * Sends RESUME_OTA and, unless the lock answers INVALID_COMMAND, moves the local state past
     * the pause without asking the lock again. PAUSED continues the data transfer from the lock's
     * sent_bytes. PAUSED_VERIFIED goes to finish() on the next pass.
     */
    private void resume(GetProgressResponse response) throws InterruptedException, BluetoothException {
        JSONObject verifyObject = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.RESUME_OTA);
        int responseCode = verifyObject.optInt("status", 0);

        if (JupiterOtaProtocol.Status.INVALID_COMMAND.isEqualTo(responseCode)) {
            bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.ABORT);
            throw new IllegalStateException("firmware no longer supports PREPARE_DOWNLOAD command");
        }

        // move on to the state that follows the paused one
        if (response.state == JovianOtaProtocol.States.PAUSED) {
            response.state = JovianOtaProtocol.States.DATA_TRANSFER;
        } else if (response.state == JovianOtaProtocol.States.PAUSED_VERIFIED) {
            response.state = JovianOtaProtocol.States.VERIFIED;
        } else {
            // Moves to the signature only when sent_bytes equals the patch length, for example
            // 1,000 for a 1,133-byte file.
            if (response.sent_bytes == firmwareFile.length() - META_DATA_SIZE - SIGNATURE_SIZE) {
                // the whole patch has been sent, continue with the signature
                response.state = JovianOtaProtocol.States.SIGNATURE_TRANSFER;
            }
        }
    }

    /**
     * Sends PREPARE_DOWNLOAD from IDLE or ABORTED. As in verify, only INVALID_COMMAND is a
     * failure. The state is set locally to READY_FOR_DOWNLOAD, so the next pass sends the
     * metadata.
     */
    private void prepare(GetProgressResponse response) throws InterruptedException, BluetoothException {
        JSONObject prepareDownloadObject = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.PREPARE_DOWNLOAD);
        int responseCode = prepareDownloadObject.optInt("status", 0);

        if (JupiterOtaProtocol.Status.INVALID_COMMAND.isEqualTo(responseCode)) {
            bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.ABORT);
            throw new IllegalStateException("firmware no longer supports PREPARE_DOWNLOAD command");
        }

        // we need to mark ourselves ready to begin the download
        response.state = JovianOtaProtocol.States.READY_FOR_DOWNLOAD;
    }

    /**
     * Sends the DOWNLOAD command carrying the 5-byte header. Unlike the other commands, it
     * requires an OK status.
     */
    private void metadata(GetProgressResponse response) throws FileNotFoundException, IOException, BluetoothException, InterruptedException {
        byte[] metaData = new byte[META_DATA_SIZE];
        int bytesRead;
        try (InputStream inputStream = new FileInputStream(firmwareFile)) {
            bytesRead = inputStream.read(metaData);
        }
        // A file shorter than the header fails here, before anything is sent.
        if (bytesRead < META_DATA_SIZE) {
            throw new IllegalStateException("unable to read meta data from file");
        }
        // command byte, file length and the meta data header
        ByteBuffer allBytes = ByteBuffer.allocate(1 + 4 + bytesRead).order(ByteOrder.LITTLE_ENDIAN);
        // The 10-byte payload is the command byte, then the whole file length as a little-endian
        // int, then the header. A 1,133-byte file (0x046D) gives the length bytes 6D 04 00 00.
        allBytes.put(JovianOtaProtocol.Commands.DOWNLOAD.getByteValue());
        allBytes.putInt((int)firmwareFile.length());
        allBytes.put(metaData);

        JSONObject prepareDownloadObject = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.DOWNLOAD, allBytes);
        int responseCode = prepareDownloadObject.optInt("status", 0);

        if (!JupiterOtaProtocol.Status.OK.isEqualTo(responseCode)) {
            throw new IllegalStateException("firmware no longer supports PREPARE_DOWNLOAD command");
        }

        // we need to mark ourselves ready to begin the download
        response.state = JovianOtaProtocol.States.DATA_TRANSFER;
        // The DOWNLOAD command counts as the first of the numPacketsToSend packets counted in
        // initializeStartState.
        numPacketsSent += 1;
        updateProgress();
    }

    /**
     * Local copy of the lock's OTA status. The step methods overwrite state, sent_bytes and
     * part_crc in place to move the loop forward, so the object holds both the lock's report and
     * the task's working state.
     */
    static class GetProgressResponse {
        public JovianOtaProtocol.States state;
        /**
         * Version of the image the lock has in progress. It is compared as an exact
         * major.minor.patch string with the constructor's version, so 1, 4 and 2 match only
         * "1.4.2".
         */
        public int major;
        public int minor;
        public int patch;
        /**
         * Patch bytes the lock already holds, not counting the header or the signature.
         * dataTransfer resumes from this offset.
         */
        public long sent_bytes;
        /**
         * CRC-32 the lock reports over those sent_bytes. It is compared with calculateJupiterCRC
         * over the same prefix of the file.
         */
        public long part_crc;
        // calculated state
        public String getFirmwareVersion() {
            return major + "." + minor + "." + patch;
        }

    }

    /**
     * Sends GET_PROGRESS and maps the reply into a new response object. Any missing field reads as
     * 0, and the state comes from the status code through the protocol's mapping.
     */
    private GetProgressResponse getProgress() throws Exception, BluetoothException {
        JSONObject response = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.GET_PROGRESS);
        GetProgressResponse progress = new GetProgressResponse();
        progress.state = JupiterOtaProtocol.responseCodeToStartState(response.optInt("status", 0));
        progress.major = response.optInt("major", 0);
        progress.minor = response.optInt("minor", 0);
        progress.patch = response.optInt("patch", 0);
        progress.sent_bytes = response.optLong("sent_bytes", 0);
        progress.part_crc = response.optLong("part_crc", 0);

        return progress;
    }

    /**
     * Keep-alive started in run(). It is held in a field so finish() can stop it before the finish
     * command, and run()'s finally block can stop it on failure.
     */
    Runnable nopPingRunnable;
    /**
     * Runs after the lock reports VERIFIED. It hands off to the chip, waits out programming with
     * connections prohibited, then reconnects to read the new firmware version. Any exception here
     * propagates to run(), and the update counts as failed.
     */
    private void finish() throws InterruptedException, BluetoothException {
        // Read before programming so the log can show both the old and the new version.
        String firmwareVersionBefore = bluetoothAgent.getLockInfo().getBluetoothFirmwareVersion();
        Object prohibitionHandle = null;
        try {
            // The keep-alive stops first, so no no-op is sent on this connection once the finish
            // command makes the lock disconnect.
            ThreadUtil.cancel(nopPingRunnable);
            // Tell the Broadcom chip we're done with our part of the firmware update.
            // This triggers a disconnect, after which the firmware is programmed.
            LOG.info("Setting flag to program the Broadcom firmware.  This will trigger a disconnect");
            bluetoothAgent.sendJupiterOtaFinish();

            // Connections must not be made with the lock while the firmware is
            // being programmed, so wait a fixed time for programming to finish.
            LOG.info("Waiting {} ms for BCM programming to finish. During this time, you cannot use Bluetooth", DURATION_PROGRAMMING_BCM_MS);
            // quiet period of 5 seconds before prohibiting connections
            Thread.sleep(DURATION_REFRESH_VERSION_BCM_MS);
            // quiet period complete, we can now prohibit connections
            prohibitionHandle = AugustBluetoothManager.getInstance().prohibitConnections();
            // The old connection is dropped here. A fresh one is made below once the programming
            // time has passed.
            bluetoothAgent = null;
            // A missing handle does not stop the update; the update simply goes on without that
            // protection.
            if (prohibitionHandle == null) {
                LOG.warn("Failed to get a prohibit connections handle during Broadcom firmware update. There's a chance that some other client could disrupt the firmware update by connecting to the lock");
            }
            // Programming waits 60 s after the 5 s quiet period above, so the whole pause is 65 s.
            progressCalculator.setProgress(Step.ProgrammingFirmware);
            waitWithProgress(DURATION_PROGRAMMING_BCM_MS);
        } finally {
            // Lifts the prohibition even if the sleeps are interrupted.
            if (prohibitionHandle != null) {
                AugustBluetoothManager.getInstance().endProhibition(prohibitionHandle);
            }
        }

        // connect to the module and validate the version
        progressCalculator.setProgress(Step.RefreshingFirmwareVersion);

        // This scope is for our "automatic keep alive".  This will cause progress
        // events while the attempts to reconnect are running
        {
            // Keep our progress updated in case we end up blocked on a connection for seconds or minutes
            Progress.AutoUpdater autoUpdater = new Progress.AutoUpdater(progressCalculator, Step.RefreshingFirmwareVersion);
            // The auto updater runs on a background thread, so progress events keep coming while
            // the blocking reconnect below waits.
            ThreadUtil.runNowInBackground(autoUpdater);

            try {
                LOG.info("Reconnecting in order to check the Bluetooth firmware version after the firmware update");
                AugustBluetoothManager.BlockingGetConnection updateBlock = new AugustBluetoothManager.BlockingGetConnection();
                bluetoothAgent = null;
                try {
                    // Allows four attempts in all. A failure with retries left waits 5 s before
                    // the next attempt, and the fourth failure rethrows to run().
                    int retriesLeft = 4;
                    while (bluetoothAgent == null) {
                        LOG.debug("Trying to reconnect after Broadcom OTA");
                        try {
                            // Blocks until the manager returns a connection for this lock, then
                            // casts it to the agent type the rest of the task uses.
                            bluetoothAgent = (AugustBluetoothAgent) updateBlock.getConnectionAndWait(
                                    lockId,
                                    new AugustBluetoothManager.ConnectionOptions(AugustBluetoothManager.GetConnectionOptions.LOCK, lockType)
                            );
                        } catch (GetConnectionException e) {
                            retriesLeft -= 1;
                            LOG.warn("Failed to obtain Bluetooth connection after Broadcom OTA. retriesRemaining = {}", retriesLeft);
                            if (retriesLeft > 0) {
                                // Delay a bit before retrying
                                Thread.sleep(5 * 1000);
                            } else {
                                throw e;
                            }
                        }
                    }

                    // The Bluetooth module has just been reprogrammed. Let's read the new
                    // version so we can report it in our completion message.
                    bluetoothAgent.getLockInfo().refreshAndWait(bluetoothAgent, lockType);
                    // Read after refreshAndWait, so it reflects the module's new firmware rather
                    // than the cached value from before.
                    String firmwareVersionAfter = bluetoothAgent.getLockInfo().getBluetoothFirmwareVersion();

                    LOG.info("Firmware update complete. The Bluetooth firmware has been upgraded from version {} to version {}", firmwareVersionBefore, firmwareVersionAfter);
                } finally {
                    // Always release the connection, also on failure
                    AugustBluetoothManager.getInstance().releaseConnection(lockId, updateBlock);
                }
            } finally {
                // Stops the background progress updates whether the reconnect succeeded or failed.
                ThreadUtil.cancel(autoUpdater);
            }
        }
    }

    /*
     * Sleep for millis time and update our progress as we go
     */
    protected void waitWithProgress(long millis) throws InterruptedException {
        // Reports the elapsed fraction of the current step, so the caller must set that step
        // first, as finish() does. Sleeping in whole 500 ms ticks rounds the wait up: 60,000 ms is
        // 120 ticks, while 1,200 ms would sleep for 1,500 ms.
        long elapsed = 0;
        long tickPeriod = 500; // Maximum forward progress at each sleep

        while (elapsed < millis) {
            Thread.sleep(tickPeriod);
            elapsed += tickPeriod;

            progressCalculator.setProgress(progressCalculator.getCurStep(), (float)elapsed / (float)millis);
        }
    }


    /**
     * Computes the CRC-32 of the first numBytes patch bytes, starting after the 5-byte header, for
     * comparison with part_crc. The range check allows up to the file length minus the header. The
     * whole prefix is read in one call, and a short read throws. For numBytes of 0 the result is
     * the CRC of no data, which is 0.
     */
    public static long calculateJupiterCRC(File fileName, int numBytes) throws IOException {
        if (numBytes < 0 || numBytes > fileName.length() - META_DATA_SIZE) {
            throw new IOException(String.format("Could not calculate CRC over %d bytes.  " +
                    "There are only %d bytes in the file.", numBytes, fileName.length()));
        }
        CRC32 crc = new CRC32();
        try (InputStream inputStream = new FileInputStream(fileName)) {

        long bytesSkipped = inputStream.skip(META_DATA_SIZE);
        if (bytesSkipped != META_DATA_SIZE) {
            throw new IOException(String.format("Could not skip the meta data header.  " +
                    "There are only %d bytes in the file.", bytesSkipped));
        }
        // The buffer is sized to the whole prefix, so memory use grows with the bytes already
        // sent.
        byte[] buffer = new byte[numBytes];
        int bytesRead = inputStream.read(buffer);
        // A count of zero skips the length test and gives an update over zero bytes.
        if ((bytesRead != 0) && (bytesRead == numBytes) || (numBytes == 0)) {
            crc.update(buffer, 0, bytesRead);
        } else {
            throw new IOException(String.format("Could not calculate CRC " +
                    " There are only %d bytes in the file.", bytesRead));
        }
        }
        long result = crc.getValue();
        LOG.info("CRC from file is 0x{}.  File size is {} bytes", Long.toHexString(result), fileName.length());
        return result;
    }
    /* Steps for the update */
    public enum Step implements Progress.Step {
        /**
         * Progress steps in the order they are added to the calculator, with expected durations in
         * milliseconds.
         */
        GettingBluetoothConnection(1000),
        CheckingFirmwareState(1000),
        TransmittingUpdate(90 * 1000),
        ValidatingTransfer(2 * 1000),

        ProgrammingFirmware(DURATION_PROGRAMMING_BCM_MS),
        RefreshingFirmwareVersion(DURATION_REFRESH_VERSION_BCM_MS),
                                        ;

        /**
         * Not final: the constructor, run() and initializeStartState rewrite it for
         * TransmittingUpdate and ProgrammingFirmware. Each constant exists only once, so every
         * task sees the change.
         */
        long expectedDuration;

        Step(long expectedDuration) {
            this.expectedDuration = expectedDuration;
        }

        @Override
        public long getExpectedDuration() {
            return expectedDuration;
        }
    }
}
