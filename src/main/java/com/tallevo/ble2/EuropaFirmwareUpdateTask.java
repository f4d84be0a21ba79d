/*
 * Pushes a firmware image from a local file to a lock over a Bluetooth link as a resumable
 * over-the-air update driven by the lock's own OTA state. The file holds an 11-byte metadata
 * header, then the patch, then a 64-byte signature. run takes a class-wide guard, connects,
 * negotiates the chunk size, and checks any transfer already in progress on the lock against the
 * file, aborting it on mismatch. It then polls the lock's state and sends it to one handler per
 * state: prepare, metadata, dataTransfer, signatureTransfer, resume, verify, and a finish routine
 * chosen by firmware type. Packet counters feed a throttled progress calculator, while the static
 * CHUNK_SIZE and the Step durations are shared by every instance.
 */
package com.tallevo.ble2;

import com.bradalia.ble2.exceptions.BluetoothException;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.ble2.exceptions.BluetoothConnectionException;
import com.tallevo.ble2.exceptions.GetConnectionException;
import com.tallevo.ble2.proto.ZWaveCommandResponse;
import com.tallevo.proto.EuropaOtaProtocol;
import com.tallevo.proto.JovianOtaProtocol;
import com.tallevo.util.Progress;
import com.tallevo.util.ThreadUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Settings are fixed in the constructor, while run and its handlers update the connection and the
 * packet counters; one instance carries one update from connection to result.
 */
public class EuropaFirmwareUpdateTask extends AbstractFirmwareUpdateTask {
    private static final Logger LOG = LoggerFactory.getLogger(EuropaFirmwareUpdateTask.class);
    private final String version;
    private final File firmwareFile;
    private AugustBluetoothAgent bluetoothAgent;
    private final String lockId;
    private final Progress.Calculator progressCalculator;
    /**
     * Minimum number of unreported bytes before updateProgress reports again; with CHUNK_SIZE 253
     * a single packet already exceeds it, so it only thins reports when the negotiated chunk is
     * under 100 bytes.
     */
    private final static int BYTES_TO_THROTTLE = 100;

    // Replaced by the value returned when negotiating the MTU
    private static int CHUNK_SIZE = 253;
    /**
     * MTU requested in run; the value the manager grants replaces CHUNK_SIZE.
     */
    private static final int BIG_CHUNK = 253;

    /**
     * Trailing signature length, sent as a single packet after the patch.
     */
    private static final int SIGNATURE_SIZE = 64;
    /**
     * Header length; the patch length used throughout is file length minus 11 minus 64, so a
     * 10,075-byte file carries a 10,000-byte patch.
     */
    private static final int METADATA_SIZE = 11;
    /**
     * Used both as the pause after finishing an SD update and as the default estimate for
     * RefreshingFirmwareVersion.
     */
    private static final long DURATION_REFRESH_VERSION_DLG_MS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Programming wait in finishDialogOta, also written back into the shared ProgrammingFirmware
     * estimate at the start of each run.
     */
    private static final long DURATION_PROGRAMMING_DLG_MS = TimeUnit.SECONDS.toMillis(10);
    /**
     * True only when fwType is "sd"; it enables ZWave before the transfer and selects
     * finishSigmaOta instead of finishDialogOta at the end.
     */
    private final boolean zwaveOTA;
    /**
     * Set only after the VERIFIED branch finishes; any exception leaves it false, so
     * didUpdateSucceed reports failure.
     */
    boolean updateSucceeded = false;
    private final LockInfo.LockType lockType;
    /**
     * Adds the ZWave version step to the calculator and turns on the post-update polling in
     * finishSigmaOta.
     */
    private final boolean waitAfterUpdate;
    /**
     * Denominator for transfer progress: metadata packet plus data chunks plus signature packets,
     * computed in initializeStartState.
     */
    private long numPacketsToSend = 0;
    /**
     * Counts packets already on the lock at resume time as well as those sent in this run.
     */
    private int numPacketsSent = 0;
    /**
     * Value of numPacketsSent at the last progress report, used by updateProgress to throttle.
     */
    private int numPacketsReported = 0;

    public EuropaFirmwareUpdateTask(
            String lockId, LockInfo.LockType lockType, File firmwareFile, String version,
            String fwType, boolean waitAfterUpdate) {

        this.lockType = lockType;
        this.waitAfterUpdate = waitAfterUpdate;

        // Arguments are checked before any field except lockType and waitAfterUpdate is set, so a
        // bad argument throws IllegalArgumentException and no usable task exists.
        if (lockId == null || lockId.isEmpty()) {
            throw new IllegalArgumentException("LockId parameter is null or empty inside " +
                    "EuropaFirmwareUpdateTask constructor");
        }
        if (firmwareFile == null) {
            throw new IllegalArgumentException("FirmwareFile is null inside " +
                    "EuropaFirmwareUpdateTask constructor");
        }
        if (version == null || version.isEmpty()) {
                throw new IllegalArgumentException("Version is null or empty inside " +
                    "EuropaFirmwareUpdateTask constructor");
        }
        this.lockId = lockId;
        this.firmwareFile = firmwareFile;

        // Keeps only the text after a single underscore: "fw_1.2.3" becomes "1.2.3", "1.2.3" is
        // unchanged, and "a_b_c" splits into three parts and stays whole; the result is compared
        // with the lock's major.minor.patch string.
        String[] parts = version.split("_");
        if (parts.length == 2) {
            version = parts[1];
        }
        this.version = version;

        // fwType is not checked above, so a null value throws NullPointerException here.
        this.zwaveOTA = fwType.equals("sd");

        // Rough estimate of 60 ms per packet.
        // This will continually be updated
        Step.TransmittingUpdate.expectedDuration =
                ((firmwareFile.length() * 60L) / CHUNK_SIZE);

        // The estimate above gives, for a 10,075-byte file with CHUNK_SIZE 253, 10075 * 60 / 253 =
        // 2389 ms; initializeStartState later replaces it with a packet-based value. Steps are
        // added in the order run moves through them.
        progressCalculator = new Progress.Calculator("EuropaFirmwareUpdateTask");
        progressCalculator.addStep(Step.GettingBluetoothConnection);
        progressCalculator.addStep(Step.CheckingFirmwareState);
        progressCalculator.addStep(Step.TransmittingUpdate);
        progressCalculator.addStep(Step.ValidatingTransfer);
        progressCalculator.addStep(Step.ProgrammingFirmware);
        progressCalculator.addStep(Step.RefreshingFirmwareVersion);
        // This step is registered only when finishSigmaOta will actually set it.
        if (waitAfterUpdate) {
            progressCalculator.addStep(Step.RefreshingZWaveFirmwareVersion);
        }
    }

    @Override
    public boolean didUpdateSucceed() {
        return updateSucceeded;
    }

    @Override
    public synchronized void addListener(Progress.Listener progressListener) {
        progressCalculator.addListener(progressListener);
    }

    @Override
    public synchronized void removeListener(Progress.Listener progressListener) {
        progressCalculator.removeListener(progressListener);
    }

    @Override
    public synchronized long getExpectedDuration() {
        return progressCalculator.getExpectedDuration();
    }

    /**
     * Blocks for the whole update. The precondition checks and a busy guard throw to the caller,
     * but every exception after the guard is set is caught and logged, so the outcome is seen only
     * through didUpdateSucceed and the listeners.
     */
    @Override
    public void run() {
        if (lockId == null) {
            throw new IllegalStateException("Can't run the EuropaFirmwareUpdateTask on a lockId that is null");
        }
        if (firmwareFile == null || !firmwareFile.exists() || !firmwareFile.canRead()) {
            throw new IllegalStateException("FirmwareFile parameter is invalid in call to EuropaFirmwareUpdateTask.run");
        }

        // Step constants are shared by every instance, so the programming estimate is reset each
        // run.
        Step.ProgrammingFirmware.expectedDuration = DURATION_PROGRAMMING_DLG_MS;

        // Check and set happen under the class lock, so two tasks cannot both pass; the finally
        // block below clears the guard.
        synchronized (EuropaFirmwareUpdateTask.class) {
            if (isFirmwareUpdateGuardSet()) {
                throw new IllegalStateException("Can't run EuropaFirmwareUpdateTask, another one is already in progress");
            }
            setFirmwareUpdateGuard(firmwareFile);
        }

        try {
            progressCalculator.setProgress(Step.GettingBluetoothConnection);

            // Hold a weak connection open for the whole update.
            bluetoothAgent = AugustBluetoothManager.getInstance().getWeakConnection(lockId);
            // The chunk size must be known before initializeStartState counts packets and
            // dataTransfer sizes its buffer, since both read CHUNK_SIZE.
            setMTUAndWait(BIG_CHUNK);

            if (bluetoothAgent == null) {
                throw new BluetoothConnectionException("Can't install firmware for lockId %s because we're no longer connected to this lock", lockId);
            }

            // These setup commands are sent before the first OTA query; the ZWave enable is sent
            // only for SD firmware.
            bluetoothAgent.disableHomeKitAdvertisingAndWait();
            if (zwaveOTA) {
                bluetoothAgent.sendZWaveCommandAndWait(AugustBluetoothAgent.ZWaveCommand.ENABLE);
            }
            // Inactivity timeout is raised to 90 s for the transfer and set to 30 s only in the
            // VERIFIED branch, so a failed update leaves it at 90 s.
            bluetoothAgent.sendSetParameterAndWait("BLE_INACTIVITY_TIMEOUT", (int) TimeUnit.SECONDS.toMillis(90));
            progressCalculator.setProgress(Step.CheckingFirmwareState);
            // Besides validating or aborting, this computes numPacketsToSend and numPacketsSent,
            // so it must run before any handler reports progress.
            initializeStartState(getProgress());

            // Each pass polls the lock again; handlers write the next state into their own
            // response object, which is then dropped, so the lock's reported state always decides
            // the next step. The loop ends only through VERIFIED or an exception.
            while (!updateSucceeded) {
                // Each loop handles the lock's current OTA state.
                GetProgressResponse progress = getProgress();
                switch(progress.state) {
                    case IDLE:
                    case ABORTED:
                        // Both restart the transfer from PREPARE_DOWNLOAD.
                        prepare(progress);
                        break;
                    case READY_FOR_DOWNLOAD:
                        metadata(progress);
                        break;
                    case DATA_TRANSFER:
                        dataTransfer(progress);
                        break;
                    case SIGNATURE_TRANSFER:
                        signatureTransfer(progress);
                        break;
                    case PAUSED:
                    case PAUSED_VERIFIED:
                        // Resume does not change state itself; the next poll shows where the lock
                        // picked up.
                        resume(progress);
                        break;
                    case TRANSFER_COMPLETE:
                        verify(progress);
                        break;
                    case VERIFIED:
                        if (zwaveOTA) {
                            finishSigmaOta();
                        } else {
                            finishDialogOta();
                        }
                        bluetoothAgent.sendSetParameterAndWait("BLE_INACTIVITY_TIMEOUT", (int) TimeUnit.SECONDS.toMillis(30));
                        updateSucceeded = true;
                        break;
                    default:
                        // A state with no branch ends the update through the catch below.
                        throw new IllegalStateException("Unknown OTA sta " + progress.state);
                }
            }
        } catch (Exception ex) {
            LOG.error("Firmware update failed", ex);
        } finally {
            // Runs on success and failure alike, so listeners always see completion and the guard
            // is always released.
            progressCalculator.setDone();
            clearFirmwareUpdateGuard();
        }
    }

    /**
     * Decides whether the lock's existing transfer can be continued with this file, aborts it if
     * not (unless already idle), and then derives packet totals from the surviving sent_bytes. The
     * boolean is also returned.
     */
    private boolean initializeStartState(final GetProgressResponse response) throws InterruptedException,
            IOException, BluetoothException {
        LOG.info("OTA beginning start state validation");
        final long patchLength = (firmwareFile.length() - METADATA_SIZE - SIGNATURE_SIZE);
        boolean isValid;
        long newCrc;
        int responseStatus;

        // States fall into three groups with increasingly strict checks on version, byte count and
        // partial CRC.
        switch (response.state) {
            case IDLE:
            case ABORTED:
            case READY_FOR_DOWNLOAD:
            // Before the signature stage only the version is compared; partial data is not
            // CRC-checked in this group.
            case DATA_TRANSFER:
                // a good return state is to have a version number then an 'ok'
                if (!response.getFirmwareVersion().equals(version)) {
                    isValid = false;
                    LOG.warn("OTA failed to validate start state: to version mismatch");
                    LOG.warn("OTA version attempting to install: " + version);
                    LOG.warn("OTA version in progress: " + response.getFirmwareVersion());
                } else {
                    isValid = true;
                }
                break;
            // These states mean the whole patch is on the lock, so sent_bytes must equal the patch
            // length exactly and the CRC over it must match.
            case SIGNATURE_TRANSFER:
            case PAUSED_VERIFIED:
            case TRANSFER_COMPLETE:
            case VERIFIED:
                // we expect a good version number
                if (!response.getFirmwareVersion().equals(version)) {
                    isValid = false;
                    LOG.warn("OTA failed to validate start state: to version mismatch");
                    LOG.warn("OTA version attempting to install: " + version);
                    LOG.warn("OTA version in progress: " + response.state.toString());
                } else {
                    isValid = true;
                }
                // we also expect all the data be sent already
                if (response.sent_bytes != patchLength) {
                    isValid = false;
                    LOG.warn("OTA failed to validate start: too many bytes already sent");
                    LOG.warn("OTA sent_bytes: " + response.sent_bytes);
                    LOG.warn("OTA patch_length: " + patchLength);
                }
                // we also expect a good crc check
                newCrc = EuropaFirmwareUpdateTask.calculateEuropaCRC(firmwareFile, (int) (response.sent_bytes));
                if (response.part_crc != newCrc) {
                    isValid = false;
                    LOG.warn("OTA failed to validate start state: crc mismatch");
                    LOG.warn("OTA crc calculated from firmware file: " + newCrc);
                    LOG.warn("OTA crc reported by lock: " + response.part_crc);
                }
                break;
            // A paused transfer may stop anywhere in the patch, so sent_bytes may be anything up
            // to the patch length.
            case PAUSED:
                // a good return state is to have a version number then an 'ok'
                if (!response.getFirmwareVersion().equals(version)) {
                    isValid = false;
                    LOG.warn("OTA failed to validate start state: version mismatch");
                    LOG.warn("OTA version attempting to install: " + version);
                    LOG.warn("OTA version in progress: " + response.state.toString());
                } else {
                    isValid = true;
                }
                // we expect no more than the patch length to be sent already
                if (response.sent_bytes > patchLength) {
                    isValid = false;
                    LOG.warn("OTA failed to validate start state: too many bytes already sent");
                    LOG.warn("OTA sent_bytes: " + response.sent_bytes);
                    LOG.warn("OTA patch_length: " + patchLength);
                }
                // we also expect a good crc check
                newCrc = EuropaFirmwareUpdateTask.calculateEuropaCRC(firmwareFile, (int) (response.sent_bytes));
                if (response.part_crc != newCrc) {
                    isValid = false;
                    LOG.warn("OTA failed to validate start state: crc mismatch");
                    LOG.warn("OTA crc calculated from firmware file: " + newCrc);
                    LOG.warn("OTA crc reported by lock: " + response.part_crc);
                }
                break;
            // An unrecognized state is invalid and therefore aborted below.
            default:
                isValid = false;
                LOG.info("OTA failed to validate start state: unknown state " + response.state);
                break;
        }

        // ABORT must answer OK or this throws and run ends the update. After a successful abort
        // the local response is reset, so the counters below start from zero bytes.
        if (!isValid && !(response.state == JovianOtaProtocol.States.IDLE)) {
            responseStatus = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.ABORT)
                    .optInt("status", 0);
            if (!EuropaOtaProtocol.Status.OK.isEqualTo(responseStatus)) {
                LOG.info("OTA failed to abort current state");
                throw new IllegalStateException("OTA failed to abort current state");
            }
            response.state = JovianOtaProtocol.States.ABORTED;
            response.sent_bytes = 0;
            response.part_crc = 0;
        }

        // get ready to track packets for determining update progress
        numPacketsToSend = 1;
        // Resuming at 500 bytes gives 500 / 253 = 1 plus 1 for the 247-byte remainder, so 2
        // packets are already counted.
        numPacketsSent = (int)(response.sent_bytes / CHUNK_SIZE);

        // Since the lock only tracks what it receives, this could have a potential remainder
        if ((response.sent_bytes % CHUNK_SIZE) > 0) {
            numPacketsSent += 1; // Add 1 for the potential remainder
        }
        numPacketsToSend += numPacketsSent;

        // For that resume, 9,500 bytes remain: 37 full chunks plus one for 139 bytes, giving 1 + 2
        // + 38 + 1 = 42 again.
        long dataRemaining = (patchLength - response.sent_bytes);
        numPacketsToSend += (dataRemaining / CHUNK_SIZE);
        if ((dataRemaining % CHUNK_SIZE) > 0) {
            numPacketsToSend += 1; // Add 1 for the potential remainder
        }
        // With CHUNK_SIZE 253 the 64-byte signature gives 0 full chunks plus 1 for the remainder.
        numPacketsToSend += (SIGNATURE_SIZE / CHUNK_SIZE);
        if ((SIGNATURE_SIZE % CHUNK_SIZE) > 0) {
            numPacketsToSend += 1;
        }

        // Now that we have built out the total packets to send, we can adjust for the expected duration.
        Step.TransmittingUpdate.expectedDuration = numPacketsToSend * 60;
        progressCalculator.setProgress(Step.TransmittingUpdate);

        LOG.info("OTA successfully validate start state: " + response.state.toString());
        return isValid;
    }

    /**
     * Reports numPacketsSent / numPacketsToSend when enough bytes are unreported, on the first
     * report, or on the last packet. With a 20-byte chunk the byte test passes every 5 packets (5
     * * 20 = 100).
     */
    private void updateProgress() {
        if (((numPacketsSent - numPacketsReported) * CHUNK_SIZE) >= BYTES_TO_THROTTLE ||
                (numPacketsReported == 0) ||
                (numPacketsToSend == numPacketsSent)) {

            // Float division, so 21 of 42 packets reports 0.5 rather than 0.
            float progress = (float)((float)numPacketsSent / (float)numPacketsToSend);
            LOG.debug("Uploading firmware {} complete", progress);
            progressCalculator.setProgress(Step.TransmittingUpdate, progress);
            numPacketsReported = numPacketsSent;
        }
    }

    /**
     * Streams the patch from the lock's sent_bytes onward in CHUNK_SIZE packets, advancing
     * sent_bytes and the packet count after each send.
     */
    private void dataTransfer(GetProgressResponse response) throws IOException, InterruptedException, BluetoothException {
        long remaining;
        byte[] chunk = new byte[CHUNK_SIZE];
        final long patchLength = (firmwareFile.length() - METADATA_SIZE - SIGNATURE_SIZE);
        // Skips the header plus what the lock already holds; resuming at 500 bytes skips 511.
        final long startOffset = METADATA_SIZE + response.sent_bytes;
        long bytes_read;
        long skipped;
        int responseStatus;

        try (FileInputStream fis = new FileInputStream(firmwareFile)) {
            skipped = fis.skip(startOffset);
            // A short skip means the file ends before the offset, so the transfer stops with
            // IOException.
            if (skipped != startOffset) {
                throw new IOException(String.format("Could not skip the meta data and sent bytes.  There are only %d " +
                        "bytes in the file.", skipped));
            }
            // Equality is safe because sent_bytes grows by at most the remaining length each pass
            // and starts no higher than the patch length.
            while (response.sent_bytes != patchLength) {
                remaining = (patchLength - response.sent_bytes);
                // Only the final chunk shrinks: with 9,867 of 10,000 bytes sent the array becomes
                // 133 bytes.
                if (remaining < CHUNK_SIZE) {
                    chunk = new byte[(int) remaining];
                }

                bytes_read = fis.read(chunk);
                // The chunk must be filled by one read; a short read throws.
                if (bytes_read != chunk.length) {
                    throw new IOException(String.format("Could not read patch, ran out of bytes.  There are only %d" +
                            " bytes in the file.", bytes_read));
                }

                // send chunk
                responseStatus = bluetoothAgent.sendJupiterOtaDataAndWait(ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN))
                        .optInt("status", 0);
                LOG.debug("Lock responded {} in data transfer", responseStatus);
                // Statuses are compared by ordinal here rather than isEqualTo; a mismatch is
                // logged and sending continues.
                if (responseStatus != EuropaOtaProtocol.Status.MORE_DATA.ordinal()) {
                    LOG.error("Received unexpected Europa Status response {} after sending data", responseStatus);
                    // potential hard error case
                }
                response.sent_bytes += chunk.length;
                numPacketsSent++;
                updateProgress();
            }
        }
        LOG.debug("Switching to signature transfer");
        // Local state only; the loop in run relies on the next poll.
        response.state = JovianOtaProtocol.States.SIGNATURE_TRANSFER;
    }

    /**
     * Reads the last 64 bytes of the file and sends them as one data packet; the lock must answer
     * OK.
     */
    private void signatureTransfer(GetProgressResponse response) throws InterruptedException, IOException, BluetoothException {
        LOG.debug("Signature transfer step");
        byte[] signature = new byte[SIGNATURE_SIZE];
        long bytes_read = 0;
        int responseStatus = 0;
        try (FileInputStream fis = new FileInputStream(firmwareFile)) {
            // The skip result is not checked; an incomplete read of the signature is caught below.
            fis.skip(firmwareFile.length() - SIGNATURE_SIZE);
            bytes_read = fis.read(signature);
            if (bytes_read != SIGNATURE_SIZE) {
                // Potential hard error case
                throw new IOException(String.format("Could not read patch, ran out of bytes.  There are only %d bytes" +
                        " in the file.", bytes_read));
            }

            responseStatus = bluetoothAgent.sendJupiterOtaDataAndWait(ByteBuffer.wrap(signature)
                    .order(ByteOrder.LITTLE_ENDIAN))
                    .optInt("status", 0);
            LOG.debug("Signature transfer response code {}", responseStatus);
            if (!EuropaOtaProtocol.Status.OK.isEqualTo(responseStatus)) {
                // Potential hard error case
                throw new IllegalStateException("Lock responded during signature transfer with " + responseStatus);
            }
            LOG.debug("Lock received signature information - proceeding normally.");
            // This is the last counted packet, so numPacketsSent reaches numPacketsToSend and
            // updateProgress reports regardless of the throttle.
            numPacketsSent++;
            updateProgress();
        }
        response.state = JovianOtaProtocol.States.TRANSFER_COMPLETE;
        LOG.debug("Signature transfer complete");

    }

    /**
     * Sends the CRC of the whole patch so the lock can check the transfer. Only an INVALID_COMMAND
     * answer is a failure, and in that case the lock is told to abort before the exception.
     */
    private void verify(GetProgressResponse response) throws InterruptedException, BluetoothException {
        LOG.debug("Starting verify step");
        long crc;
        int responseStatus = 0;
        try {
            crc = calculateEuropaCrcFull(firmwareFile);
        } catch(IOException e) {
            LOG.error("Error computing CRC for file {}", e);
            crc = 0;
        }
        // Five bytes: one command byte, then a little-endian 4-byte CRC; the int cast keeps the
        // low 32 bits, which hold the whole CRC32 value.
        ByteBuffer byteBuffer = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(JovianOtaProtocol.Commands.VERIFY.getByteValue());
        byteBuffer.putInt((int)crc);
        responseStatus = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.VERIFY, byteBuffer)
                .optInt("status", 0);
        LOG.debug("Verify response is: {}", responseStatus);
        if (EuropaOtaProtocol.Status.INVALID_COMMAND.isEqualTo(responseStatus)) {
            // potential hard error case
            bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.ABORT);
            throw new IllegalStateException("Lock responded \"Invalid Command\" in response to " +
                    JovianOtaProtocol.Commands.VERIFY.name());
        }
        LOG.debug("Verify complete");
        response.state = JovianOtaProtocol.States.VERIFIED;
    }

    /**
     * Any answer other than OK aborts the lock's transfer and throws, which ends run.
     */
    private void resume(GetProgressResponse response) throws InterruptedException, BluetoothException {
        int responseStatus = 0;
        responseStatus = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.RESUME_OTA)
                .optInt("status", 0);
        if (!EuropaOtaProtocol.Status.OK.isEqualTo(responseStatus)) {
            // potential hard error case
            bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.ABORT);
            throw new IllegalStateException("Lock responded \"Invalid Command\" in response to " +
                    JovianOtaProtocol.Commands.RESUME_OTA.name());
        }

    }

    /**
     * Only INVALID_COMMAND is a failure; any other status is accepted and the loop polls again.
     */
    private void prepare(GetProgressResponse response) throws InterruptedException, BluetoothException {
        int responseStatus = 0;
        responseStatus = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.PREPARE_DOWNLOAD)
                .optInt("status", 0);
        if (EuropaOtaProtocol.Status.INVALID_COMMAND.isEqualTo(responseStatus)) {
            // potential hard error case
            bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.ABORT);
            throw new IllegalStateException("Lock responded \"Invalid Command\" in response to " +
                    JovianOtaProtocol.Commands.PREPARE_DOWNLOAD.name());
        }
        response.state = JovianOtaProtocol.States.READY_FOR_DOWNLOAD;
    }

    /**
     * The DOWNLOAD payload is 16 bytes: 1 command byte, 4-byte little-endian whole-file length
     * (header and signature included), and the 11-byte header. It counts as the first packet.
     */
    private void metadata(GetProgressResponse response) throws IOException, BluetoothException, InterruptedException {
        byte[] metadata;
        int bytes_read;
        int responseStatus = 0;
        try (FileInputStream fis = new FileInputStream(firmwareFile)) {
            metadata = new byte[METADATA_SIZE];
            bytes_read = fis.read(metadata);
            if (bytes_read < METADATA_SIZE) {
                // Potential hard error case
                throw new IllegalStateException("unable to read metadata from file");
            }
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(JovianOtaProtocol.Commands.DOWNLOAD.getByteValue());
        byteBuffer.putInt((int)firmwareFile.length());
        byteBuffer.put(metadata);
        responseStatus = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.DOWNLOAD, byteBuffer)
                .optInt("status", 0);
        if (!EuropaOtaProtocol.Status.OK.isEqualTo(responseStatus)) {
            // potential hard error case
            throw new IllegalStateException("Lock responded \"Invalid Command\" in response to " +
                    JovianOtaProtocol.Commands.DOWNLOAD.name());
        }
        response.state = JovianOtaProtocol.States.DATA_TRANSFER;
        numPacketsSent++;
        updateProgress();
    }

    /**
     * Missing keys default to 0; status is mapped to an OTA state, while sent_bytes and part_crc
     * are read as longs so unsigned 32-bit values fit.
     */
    private GetProgressResponse getProgress() throws InterruptedException, BluetoothException {
        JSONObject jsonObject = bluetoothAgent.sendJupiterOtaCommandAndWait(JovianOtaProtocol.Commands.GET_PROGRESS);
        GetProgressResponse response = new GetProgressResponse();
        response.state = EuropaOtaProtocol.responseCodeToStartState(
                jsonObject.optInt("status", 0));
        response.major = jsonObject.optInt("major", 0);
        response.minor = jsonObject.optInt("minor", 0);
        response.patch = jsonObject.optInt("patch", 0);
        response.sent_bytes = jsonObject.optLong("sent_bytes", 0);
        response.part_crc = jsonObject.optLong("part_crc", 0);
        LOG.debug("GET PROGRESS RESPONSE {} {}", jsonObject, response.state);
        return response;
    }

    /**
     * After the finish command and a 5 s wait, and only when waitAfterUpdate is set, this waits 40
     * s and then polls ZWave status up to 11 times, 5 s apart. A matching version returns, a
     * different version throws, and polls that stay unsuccessful or in progress fall through
     * without error.
     */
    private void finishSigmaOta() throws Exception {
        bluetoothAgent.sendJupiterOtaFinish();
        waitWithProgress(DURATION_REFRESH_VERSION_DLG_MS);

        progressCalculator.setProgress(Step.RefreshingFirmwareVersion);
        // The updater advances the step in the background while this thread blocks; the finally
        // cancels it.
        Progress.AutoUpdater updater = new Progress.AutoUpdater(progressCalculator, Step.RefreshingFirmwareVersion);
        ThreadUtil.runNowInBackground(updater);
        try {
            // For an SD update, use the ZWave read-info command to check for success
            if (waitAfterUpdate) {
                progressCalculator.setProgress(Step.RefreshingZWaveFirmwareVersion);

                waitWithProgress(TimeUnit.SECONDS.toMillis(40));

                final long sleepTime = TimeUnit.SECONDS.toMillis(5);
                // At most 11 polls with a 5 s wait after each, adding up to 55 s after the 40 s
                // wait.
                for (int i = 0; i < 11; i++) {
                    JSONObject response = bluetoothAgent.sendZWaveCommandAndWait(AugustBluetoothAgent.ZWaveCommand.ZWAVE_STATUS_QUERY);
                    ZWaveCommandResponse fwResponse = new ZWaveCommandResponse(response);
                    if (fwResponse.isSuccessful()) {
                        if (!fwResponse.isOTAInProgress()) {
                            // SD flashing is not in progress
                            String fwVersion = fwResponse.getFirmwareVersion();
                            if (version.equals(fwVersion)) {
                                LOG.debug("ZWave fw version updated to {} - success!", fwVersion);
                                return;
                            } else {
                                LOG.error("Error - expected version {}, got version {} from lock -- something didn't go right...",
                                        version, fwVersion);
                                throw new Exception("Firmware version did not update");
                            }
                        } else {
                            // keep waiting
                            LOG.debug("SD flashing still in progress - waiting...");
                        }
                    } else {
                        LOG.error("JSON response from ZWave Command {} was {}", 9, response);
                        LOG.error("ZWave Command returned non-zero!");
                    }
                    waitWithProgress(sleepTime);
                }
            }
        } finally {
            // Lock info is refreshed on every exit, including the early return and thrown
            // exceptions.
            bluetoothAgent.getLockInfo().refreshAndWait(bluetoothAgent, lockType);
            ThreadUtil.cancel(updater);
        }
    }

    /**
     * First lets the lock program the new image while other connections are prohibited, then
     * reconnects with retries and logs the old and new Bluetooth firmware versions.
     */
    private void finishDialogOta() throws InterruptedException, BluetoothException {
        Object prohibitionHandle = null;
        // Read before finishing, because the connection is dropped afterwards.
        String originalFirmwareVersion = bluetoothAgent.getLockInfo().getBluetoothFirmwareVersion();

        try {

            // Prohibit other connections while the lock programs the new firmware.
            LOG.info("Setting flag to program the Dialog firmware.  This will trigger a disconnect");
            // Telling the lock that we're finished causes it to start programming the new firmware
            bluetoothAgent.sendJupiterOtaFinish();

            LOG.info("Waiting {} ms for DLG programming to finish. During this time, you cannot use Bluetooth", DURATION_PROGRAMMING_DLG_MS);
            final long sleepTime = 5000;
            // Prohibition is requested only after this 5 s pause.
            Thread.sleep(sleepTime);
            prohibitionHandle = AugustBluetoothManager.getInstance().prohibitConnections();
            // The finish triggers a disconnect, so the old agent is dropped here.
            bluetoothAgent = null;
            // A missing handle is only logged; programming and the wait continue.
            if (prohibitionHandle == null) {
                LOG.warn("Failed to get a prohibit connections handle during Dialog firmware update. There's a chance that some other client could disrupt the firmware update by connecting to the lock");
            }
            progressCalculator.setProgress(Step.ProgrammingFirmware);
            waitWithProgress(DURATION_PROGRAMMING_DLG_MS);
        } finally {
            // Prohibition is lifted even if the wait is interrupted.
            if (prohibitionHandle != null) {
                AugustBluetoothManager.getInstance().endProhibition(prohibitionHandle);
            }
        }

        progressCalculator.setProgress(Step.RefreshingFirmwareVersion);
        final Progress.AutoUpdater updater = new Progress.AutoUpdater(progressCalculator, Step.RefreshingFirmwareVersion);
        ThreadUtil.runNowInBackground(updater);
        try {
            LOG.info("Reconnecting in order to check the Bluetooth firmware version after the firmware update");
            AugustBluetoothManager.BlockingGetConnection getConnection = new AugustBluetoothManager.BlockingGetConnection();
            // Set agent to null for safety
            bluetoothAgent = null;
            // Add some retries to be a little more robust if we have a glitch
            int retries = 5;
            // Only GetConnectionException is retried: five failures are allowed, with a 10 s pause
            // after each of the first four, and the fifth is rethrown. The connection is released
            // in the finally either way.
            try {
                while (bluetoothAgent == null) {
                    LOG.debug("Trying to reconnect after Dialog OTA");
                    try {
                        bluetoothAgent = (AugustBluetoothAgent) getConnection.getConnectionAndWait(lockId, new AugustBluetoothManager.ConnectionOptions(AugustBluetoothManager.GetConnectionOptions.LOCK, lockType));
                    } catch (GetConnectionException e) {
                        --retries;
                        LOG.warn("Failed to obtain Bluetooth connection after Dialog OTA. retriesRemaining = {}", retries, e);
                        if (retries > 0) {
                            // Wait a bit to perhaps recover from our error
                            Thread.sleep(10000);
                        } else {
                            throw e;
                        }
                    }
                }

                // Refreshing first makes the version read below reflect the newly programmed
                // firmware.
                bluetoothAgent.getLockInfo().refreshAndWait(bluetoothAgent, lockType);
                String firmwareVersionAfterOta = bluetoothAgent.getLockInfo().getBluetoothFirmwareVersion();
                LOG.info("Firmware update complete. The Bluetooth firmware has been upgraded from version {} to version {}", originalFirmwareVersion, firmwareVersionAfterOta);
            } finally {
                // Release the connection
                AugustBluetoothManager.getInstance().releaseConnection(lockId, getConnection);
            }
        } finally {
            ThreadUtil.cancel(updater);
        }
    }


    /**
     * Sleeps in 500 ms ticks and reports elapsed / duration against whatever step is current.
     * 10,000 ms gives 20 reports of 0.05 each; 1,200 ms sleeps three ticks and reports 1.25 last;
     * zero returns at once.
     */
    protected void waitWithProgress(long durationMs) throws InterruptedException {
        // Sleep in half-second ticks, reporting progress after each one.
        long tick = 500;
        long elapsed = 0;
        while (elapsed < durationMs) {
            Thread.sleep(tick);
            elapsed += tick;
            progressCalculator.setProgress(progressCalculator.getCurStep(), ((float) elapsed) / durationMs);
        }
    }

    /**
     * Calculates the CRC over the first {@code bytes} bytes that follow the metadata header of a
     * Europa firmware file.
     */
    public static long calculateEuropaCRC(File file, int bytes) throws IOException {
        // Skips the header and reads the requested prefix of the patch in one read into a buffer
        // of exactly that size.
        try (FileInputStream fis = new FileInputStream(file)) {
            long bytesSkipped = fis.skip(METADATA_SIZE);
            byte[] buffer;

            if (bytesSkipped != METADATA_SIZE) {
                // Hard error case
                throw new IOException(String.format("Could not skip the meta data header.  There are only %d bytes " +
                        "in the file.", bytesSkipped));
            }

            buffer = new byte[bytes];

            int dataSize = fis.read(buffer);

            // With bytes 0 the check is skipped and an empty buffer is hashed; otherwise any read
            // short of bytes, including -1 at end of file, throws.
            if ((dataSize == 0 || dataSize != bytes) && bytes != 0) {
                // Hard error case
                throw new IOException(String.format("Could not calculate CRC  There are only %d bytes in the file.", dataSize));
            }

            CRC32 c = new CRC32();
            c.update(buffer);
            long crc = c.getValue();
            LOG.info("CRC from file is 0x{}.  File size is {} bytes", Long.toHexString(crc), file.length());
            return crc;
        }
    }

    /**
     * CRC32 of the whole patch, the same value calculateEuropaCRC returns when bytes equals the
     * patch length.
     */
    public static long calculateEuropaCrcFull(File file) throws IOException {
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file))) {
            long skipped = dataInputStream.skip(METADATA_SIZE);
            if (skipped != METADATA_SIZE) {
                throw new IOException(String.format("Could not skip the meta data header.  There are only %d bytes in " +
                        "the file.", skipped));
            }
            // For a 10,075-byte file the buffer is 10,000 bytes; readFully throws EOFException if
            // the file ends first.
            byte[] buffer = new byte[(int) (file.length() - (METADATA_SIZE + SIGNATURE_SIZE))];
            dataInputStream.readFully(buffer);

            CRC32 c = new CRC32();
            c.update(buffer);
            long crc = c.getValue();
            LOG.info("CRC from file is 0x{}.  File size is {} bytes", Long.toHexString(crc), file.length());
            return crc;
        }
    }

    /**
     * Stores the granted size in static CHUNK_SIZE, which every instance reads.
     */
    public void setMTUAndWait(int mtu) {
        CHUNK_SIZE = AugustBluetoothManager.getInstance().setMTUAndWait(mtu);
    }

    /**
     * Per-step duration estimates fed to the progress calculator; run and initializeStartState
     * overwrite two of them, and because enum constants are shared, the changes affect later tasks
     * too.
     */
    public enum Step implements Progress.Step {
        GettingBluetoothConnection(1000),
        CheckingFirmwareState(1000),
        TransmittingUpdate(TimeUnit.MINUTES.toMillis(3)),
        ValidatingTransfer(2000),
        ProgrammingFirmware(DURATION_PROGRAMMING_DLG_MS),
        RefreshingFirmwareVersion(DURATION_REFRESH_VERSION_DLG_MS),
        RefreshingZWaveFirmwareVersion(TimeUnit.SECONDS.toMillis(65));

        long expectedDuration;

        Step(long expectedDuration) {
            this.expectedDuration = expectedDuration;
        }

        @Override
        public long getExpectedDuration() {
            return expectedDuration;
        }
    }

    /**
     * Mutable snapshot of one progress query; handlers and initializeStartState overwrite its
     * fields in place.
     */
    static class GetProgressResponse {
        public long sent_bytes;
        public long part_crc;
        public int major;
        public int minor;
        public int patch;
        public JovianOtaProtocol.States state;

        /**
         * Fields 1, 4 and 12 give "1.4.12", the form compared with the task's version.
         */
        public String getFirmwareVersion() {
            return major + "." + minor + "." + patch;
        }
    }
}
