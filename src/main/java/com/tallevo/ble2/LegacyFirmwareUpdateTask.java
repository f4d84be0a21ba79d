/*
 * Installs a firmware image on a lock over Bluetooth. It resumes or restarts an over-the-air
 * transfer cluster by cluster, tells the chosen chip ("arm", "st" or "ti") to program itself, then
 * reconnects to read the lock info again. The constructor validates its inputs, sets step time
 * estimates and registers the steps with a progress calculator; run() then moves through those
 * steps in order and reports each through the calculator to any added listeners. During the
 * transfer the file's per-slice CRCs are compared with those the peripheral reports, and only the
 * slivers it lists as missing are rewritten. The step estimates live in mutable fields on the
 * shared Step enum constants, so every task in the process reads and overwrites the same values.
 */
package com.tallevo.ble2;

import com.bradalia.ble2.exceptions.BluetoothException;
import com.bradalia.ble2.exceptions.BluetoothMessagingException;
import com.tallevo.Logger;
import com.tallevo.LoggerFactory;
import com.tallevo.ble2.exceptions.BluetoothConnectionException;
import com.tallevo.ble2.proto.OtaCluster;
import com.tallevo.ble2.proto.OtaStatusResponse;
import com.tallevo.util.Progress;
import com.tallevo.util.ThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.CRC32;

/**
 * Work happens on whichever thread calls run(). The listener and duration accessors are
 * synchronized but run() is not, and updateSucceeded only changes at the end of run().
 */
public class LegacyFirmwareUpdateTask extends AbstractFirmwareUpdateTask {
    private static final Logger LOG = LoggerFactory.getLogger(LegacyFirmwareUpdateTask.class);

    // Fallback file sizes used for the duration estimate when the firmware file can't be read
    private static final long TYPICAL_FILE_SIZE_ARM = 50 * 1000L;
    private static final long TYPICAL_FILE_SIZE_TI = 70 * 1000L;

    // Estimates of how long it takes for the chips to be programmed
    // after TransmittingUpdate is complete.
    private static final long DURATION_PROGRAMMING_TI_MS = 45000L;
    private static final long DURATION_PROGRAMMING_ST_MS = 60000L;
    private static final long DURATION_PROGRAMMING_ARM_MS = 10000L;

    // Estimates of how long it takes for the locks to create a new Bluetooth
    // connection and query their firmware version.
    private static final long DURATION_REFRESH_VERSION_TI_MS = 5000L;
    private static final long DURATION_REFRESH_VERSION_ARM_MS = 3000L;

    /**
     * Steps are added once in the constructor, in the same order run() reaches them.
     */
    protected Progress.Calculator progressCalculator;
    /**
     * Starts as the existing weak connection, is set to null whenever the lock is about to drop or
     * be reconnected, and is replaced by each blocking reconnect.
     */
    protected AugustBluetoothAgent bluetoothAgent;
    protected String lockId;
    protected String chip;
    protected File firmwareFile;
    /**
     * Starts false; run() sets it true only after programming finishes, and false when any
     * exception is caught.
     */
    protected boolean updateSucceeded = false;

    /**
     * Used only to build reconnection options and to refresh lock info after programming; it is
     * stored before any validation and is never checked for null.
     */
    private final LockInfo.LockType lockType;

    /**
     * Throws IllegalArgumentException for an empty or null lockId or chip, a null file or an
     * unknown chip name. Chip names are matched exactly and are case-sensitive.
     */
    public LegacyFirmwareUpdateTask(String lockId, LockInfo.LockType lockType, String chip, File firmwareFile) {
        // The chip variable must be one of "arm", "st" or "ti"
        this.lockType = lockType;

        if (lockId == null || lockId.isEmpty()) {
            throw new IllegalArgumentException("LockId parameter is null or empty inside FirmwareUpdateTask constructor");
        }
        if (chip == null || chip.isEmpty()) {
            throw new IllegalArgumentException("Chip parameter is null or empty inside FirmwareUpdateTask constructor");
        }
        if (firmwareFile == null) {
            throw new IllegalArgumentException("FirmwareFile is null inside FirmwareUpdateTask constructor");
        }

        this.lockId = lockId;
        this.chip = chip;
        this.firmwareFile = firmwareFile;

        long typicalFileSize;
        // These assignments write to the shared enum constants, so a later task built for a
        // different chip changes the estimates seen by this one.
        switch(chip) {
            case "arm":
                typicalFileSize = TYPICAL_FILE_SIZE_ARM;
                Step.ProgrammingFirmware.expectedDuration = DURATION_PROGRAMMING_ARM_MS;
                Step.RefreshingFirmwareVersion.expectedDuration = DURATION_REFRESH_VERSION_ARM_MS;
                break;
            case "st":
                typicalFileSize = TYPICAL_FILE_SIZE_ARM;
                Step.ProgrammingFirmware.expectedDuration = DURATION_PROGRAMMING_ARM_MS;
                Step.RefreshingFirmwareVersion.expectedDuration = DURATION_REFRESH_VERSION_ARM_MS;
                break;
            case "ti":
                typicalFileSize = TYPICAL_FILE_SIZE_TI;
                Step.ProgrammingFirmware.expectedDuration = DURATION_PROGRAMMING_TI_MS;
                Step.RefreshingFirmwareVersion.expectedDuration = DURATION_REFRESH_VERSION_TI_MS;
                break;
            default:
                throw new IllegalArgumentException(String.format("Unrecognized chip %s inside LegacyFirmwareUpdateTask constructor", chip));
        }

        // Uses the real length when the file can be read, otherwise the chip's typical size.
        long fileSize = firmwareFile.exists() && firmwareFile.canRead() ? firmwareFile.length() : typicalFileSize;
        // The file is sent in 12-byte slivers with a 60 ms pause after each, so bytes/12 slivers
        // times 60 ms equals bytes*5 ms; a 50,000-byte file gives 250,000 ms.
        Step.TransmittingUpdate.expectedDuration = fileSize * 60 / 12;

        // The calculator name carries the chip so progress logs from different chips can be told
        // apart.
        progressCalculator = new Progress.Calculator(String.format("LegacyFirmwareUpdateTask-%s", chip));
        progressCalculator.addStep(Step.GettingBluetoothConnection);
        progressCalculator.addStep(Step.CheckingFirmwareState);
        progressCalculator.addStep(Step.TransmittingUpdate);
        progressCalculator.addStep(Step.ValidatingTransfer);
        progressCalculator.addStep(Step.ProgrammingFirmware);
        progressCalculator.addStep(Step.RefreshingFirmwareVersion);
    }

    @Override
    public synchronized void addListener(Progress.Listener listener) {
        progressCalculator.addListener(listener);
    }

    @Override
    public synchronized void removeListener(Progress.Listener listener) {
        progressCalculator.removeListener(listener);
    }

    @Override
    public boolean didUpdateSucceed() {
        return updateSucceeded;
    }

    @Override
    public synchronized long getExpectedDuration() {
        return progressCalculator.getExpectedDuration();
    }

    @Override
    public void run() {
        // The fields are protected and mutable, so they are checked again here; the file must also
        // still exist and be readable at run time.
        if (null == lockId) throw new IllegalStateException("Can't run the LegacyFirmwareUpdateTask on a lockId that is null");
        if (null == chip || chip.isEmpty()) throw new IllegalStateException("Chip parameter is null or empty in call to LegacyFirmwareUpdateTask.run");
        if (null == firmwareFile || !firmwareFile.exists() || !firmwareFile.canRead()) throw new IllegalStateException("FirmwareFile parameter is invalid in call to LegacyFirmwareUpdateTask.run");

        // Revises only the programming estimate; for "st" this is where the longer ST duration
        // takes effect.
        switch(chip) {
            case "arm":
                Step.ProgrammingFirmware.expectedDuration = DURATION_PROGRAMMING_ARM_MS;
                break;
            case "st":
                Step.ProgrammingFirmware.expectedDuration = DURATION_PROGRAMMING_ST_MS;
                break;
            case "ti":
                Step.ProgrammingFirmware.expectedDuration = DURATION_PROGRAMMING_TI_MS;
                break;
            default:
                throw new IllegalStateException(String.format("Chip %s is not recognized when calculating expectedDuration inside LegacyFirmwareUpdateTask.run", chip));
        }

        // Paired with clearFirmwareUpdateGuard in the finally block, so the guard is lifted on
        // every exit path.
        setFirmwareUpdateGuard(firmwareFile);
        LOG.info("Starting to install {} firmware update from file {}", chip, firmwareFile);

        // Every Exception inside this block is logged and turns into updateSucceeded = false
        // instead of leaving run().
        try {
            progressCalculator.setProgress(Step.GettingBluetoothConnection);
            // Reuses a connection that is already open rather than opening one; null means the
            // lock is no longer connected.
            bluetoothAgent = AugustBluetoothManager.getInstance().getWeakConnection(lockId);
            if (bluetoothAgent == null) {
                throw new BluetoothConnectionException("Can't install firmware for lockId %s because we're no longer connected to this lock", lockId);
            }

            progressCalculator.setProgress(Step.CheckingFirmwareState);
            // Compares the CRC32 of the whole file with the asset CRC the peripheral holds. If
            // they are equal, an earlier partial transfer of the same file is resumed from the
            // reported cluster.
            long fileCrc = calculateCRC(firmwareFile);
            OtaStatusResponse response = bluetoothAgent.sendOtaGetStatusAndWait();

            long assetCrc = response.getAssetCrc();
            if (fileCrc != assetCrc) {
                LOG.warn("The CRC from the file 0x{} does not match the CRC reported by the peripheral 0x{}." +
                                " This means that the asset has changed.  We'll need to reset and create a new asset",
                        Long.toHexString(fileCrc), Long.toHexString(assetCrc));

                // Discards the old asset and declares a new one with this file's length and CRC,
                // then queries status again; a second mismatch aborts the update.
                bluetoothAgent.sendOtaResetAssetAndWait();
                bluetoothAgent.sendOtaCreateAssetAndWait(firmwareFile.length(), fileCrc);

                response = bluetoothAgent.sendOtaGetStatusAndWait();

                assetCrc = response.getAssetCrc();
                if (fileCrc != assetCrc) {
                    LOG.error("After reset, the CRC from the file {} still doesn't match the CRC from the peripheral {}." +
                            " This means that something is wrong with our reset process.  We can't update the firmware", Long.toHexString(fileCrc), Long.toHexString(assetCrc));
                    throw new BluetoothMessagingException("Assets CRCs don't match after reset");
                }
            }

            // The cluster the peripheral is waiting for. The file reader skips to it, so clusters
            // that were already accepted are not read or sent again.
            int clusterIndex = response.getCurrentCluster();
            LOG.info("The peripheral is ready to receive OTA cluster {}", clusterIndex);

            OtaCluster.FileReader fileReader = new OtaCluster.FileReader(firmwareFile);
            fileReader.skipToCluster(clusterIndex);

            // 768 bytes per cluster, 64 slivers per cluster
            int totalClusters = (int)Math.ceil(firmwareFile.length() / 768.0);

            int totalSlivers = totalClusters * 64;
            // Used only in the log line below; the estimate and the percentages use totalSlivers.
            int sliversToTransfer = (totalClusters - clusterIndex) * 64;

            LOG.info("The file has {} slivers, of which {} still need to be transferred", totalSlivers, sliversToTransfer);

            // Replaces the file-size estimate with 60 ms per sliver for the whole file, including
            // clusters skipped on resume; 4,224 slivers give 253,440 ms.
            Step.TransmittingUpdate.expectedDuration = totalSlivers * 60L;
            progressCalculator.setProgress(Step.TransmittingUpdate);

            // The outer loop walks clusters from the file. The inner loop repeats on one cluster
            // until the CRC of every one of its slices matches the peripheral's.
            OtaCluster ota = fileReader.readNextCluster();
            while (ota != null) {
                boolean clusterComplete = false;
                // Holds the missing count from the previous write pass, with 0 meaning there was
                // none. An equal count on the next pass is treated as a stall.
                int prevMissingSlivers = 0;
                while (!clusterComplete) {
                    ArrayList<Integer> missingSlivers = new ArrayList<>();
                    // For each slice whose CRC differs, the slice's missing sliver indexes from
                    // the latest status are passed through the cluster's removeUnneededSlivers,
                    // and the result is gathered for this pass.
                    for (int sliceIndex = ota.getFirstSliceIndex(); sliceIndex <= ota.getLastSliceIndex(); sliceIndex++) {
                        if (ota.getCrcForSlice(sliceIndex) != response.getCrcForSlice(sliceIndex)) {
                            ArrayList<Integer> sliceMissingSlivers = ota.removeUnneededSlivers(response.getMissingSlivers(sliceIndex));
                            LOG.info("There are {} missing slivers in slice {}", sliceMissingSlivers.size(), sliceIndex);
                            missingSlivers.addAll(sliceMissingSlivers);
                        }
                    }

                    int clusterSlivers = ota.getNumSlivers();
                    // Starts at the slivers the peripheral already holds and is raised by one per
                    // write below, only to drive progress.
                    int completedSlivers = clusterSlivers - missingSlivers.size();
                    LOG.info("Cluster starting at sliceIndex {} has {} total slivers ({} completed, {} missing)", ota.getFirstSliceIndex(), clusterSlivers, completedSlivers, missingSlivers.size());
                    if (missingSlivers.size() == 1) {
                        LOG.debug("The missing sliver is sliverIndex {}", missingSlivers.get(0));
                    }

                    if (missingSlivers.size() > 0) {
                        // Example: 5 missing, all 5 written, and the next status still lists 5.
                        // The cluster is reset and its status fetched again, and
                        // prevMissingSlivers goes back to 0 so the next pass writes instead of
                        // resetting again.
                        if (missingSlivers.size() == prevMissingSlivers) {
                            LOG.warn("We still have {} missing slivers in cluster {}.  We're clearly not making progress.  Resetting this cluster", missingSlivers.size(), ota.getFirstSliceIndex());
                            bluetoothAgent.sendOtaResetClusterAndWait(ota.getFirstSliceIndex());
                            response = bluetoothAgent.sendOtaGetStatusAndWait();
                            prevMissingSlivers = 0;
                        } else {
                            prevMissingSlivers = missingSlivers.size();
                            // Writes the listed slivers in order; a null sliver ends this pass
                            // early, and the status query that follows decides what remains.
                            for (int sliverIndex : missingSlivers) {
                                byte[] data = ota.getSliver(sliverIndex);
                                if (data == null) {
                                    break;
                                }

                                bluetoothAgent.sendOtaWriteSliver(sliverIndex, data);
                                completedSlivers++;
                                // Progress is reported on every 8th count. With first slice index
                                // 10 and 24 completed, 640 + 24 = 664 slivers are reported out of
                                // totalSlivers.
                                if (completedSlivers % 8 == 0) {
                                    int clusterOffset = ota.getFirstSliceIndex() * 64;
                                    int totalCompleted = clusterOffset + completedSlivers;
                                    float percentComplete = (float)totalCompleted / (float)totalSlivers;
                                    LOG.debug("{} out of {} slivers have been transmitted.  Transmission is {}% complete", totalCompleted, totalSlivers, 100f*percentComplete);
                                    progressCalculator.setProgress(Step.TransmittingUpdate, percentComplete);
                                }
                                // A 60 ms pause between writes; this same 60 ms is used by both
                                // duration estimates.
                                Thread.sleep(60L);
                            }

                            LOG.info("Finished writing {} slivers for cluster starting at slice index {}.  Checking to see which ones were received correctly", missingSlivers.size(), ota.getFirstSliceIndex());

                            // Fresh status so the next pass sees which of the written slivers
                            // arrived.
                            response = bluetoothAgent.sendOtaGetStatusAndWait();
                        }
                    } else {
                        // With nothing missing, the cluster is accepted only if the CRC of every
                        // slice matches. Otherwise it is reset and resent from a fresh status.
                        boolean allCrcsMatch = true;
                        for (int i = ota.getFirstSliceIndex(); i <= ota.getLastSliceIndex(); i++) {
                            LOG.info("Validating CRC for slice {}", i);
                            long otaCrc = response.getCrcForSlice(i);
                            long sliceFileCrc = ota.getCrcForSlice(i);
                            if (otaCrc != sliceFileCrc) {
                                LOG.warn("All slivers have been transmitted, but the CRCs for slice {} don't match. CRC from file = {}, CRC from peripheral = {}.", i, sliceFileCrc, otaCrc);
                                allCrcsMatch = false;
                            }
                        }

                        if (allCrcsMatch) {
                            LOG.info("Done with cluster starting at sliceIndex {}", ota.getFirstSliceIndex());
                            clusterComplete = true;
                        } else {
                            LOG.info("Resetting cluster {} and trying again", ota.getFirstSliceIndex());
                            bluetoothAgent.sendOtaResetClusterAndWait(ota.getFirstSliceIndex());
                            response = bluetoothAgent.sendOtaGetStatusAndWait();
                            prevMissingSlivers = 0;
                        }
                    }
                }

                // The peripheral is told which cluster comes next, and its status is fetched for
                // the inner loop; when the reader returns null the transfer is over.
                ota = fileReader.readNextCluster();
                if (null != ota) {
                    bluetoothAgent.sendOtaSelectClusterAndWait(ota.getFirstSliceIndex());
                    response = bluetoothAgent.sendOtaGetStatusAndWait();
                }
            }

            LOG.info("Programming chip {} with firmware from file {}", chip, firmwareFile);
            // The chip was already checked in run(), so the default branch is reached only if the
            // field changes while the transfer is running.
            switch(chip) {
                case "arm":
                    programArmFirmware();
                    break;
                case "st":
                    programStFirmware();
                    break;
                case "ti":
                    programBluetoothFirmware();
                    break;
                default:
                    throw new IllegalStateException(String.format("Unrecognized chip '%s' when programming firmware", chip));
            }

            // Reached only after the chip-specific routine returns without throwing.
            updateSucceeded = true;
        } catch (Exception e) {
            LOG.error("Firmware update failed", e);
            updateSucceeded = false;
        } finally {
            // Runs on success and on failure alike, so listeners always see completion and the
            // guard is always cleared.
            progressCalculator.setDone();
            clearFirmwareUpdateGuard();
        }
    }

    /**
     * Sends the program command over the still-open link, waits the fixed ARM time while reporting
     * progress, then reconnects and refreshes the lock info to log the old and new ARM versions.
     * The refresh step is animated by a background AutoUpdater, which is cancelled in the finally
     * block along with the release of the connection.
     */
    private void programArmFirmware() throws BluetoothException, InterruptedException {
        progressCalculator.setProgress(Step.ProgrammingFirmware);

        LockInfo lockInfo = bluetoothAgent.getLockInfo();
        String oldArmVersion = lockInfo.getArmFirmwareVersion();

        long sleepMs = DURATION_PROGRAMMING_ARM_MS;

        bluetoothAgent.sendOtaProgram();

        LOG.info("Waiting {} ms for ARM programming to complete", sleepMs);
        waitWithProgress(sleepMs);

        progressCalculator.setProgress(Step.RefreshingFirmwareVersion);
        Progress.AutoUpdater autoUpdater = new Progress.AutoUpdater(progressCalculator, Step.RefreshingFirmwareVersion);
        ThreadUtil.runNowInBackground(autoUpdater);

        AugustBluetoothManager.BlockingGetConnection blockingGetConnection = new AugustBluetoothManager.BlockingGetConnection();
        // Cleared before reconnecting, so a failed reconnect leaves no stale agent behind.
        bluetoothAgent = null;
        try {
            // Blocks until the manager hands back a lock connection; the same
            // BlockingGetConnection object is passed to releaseConnection afterwards.
            bluetoothAgent = (AugustBluetoothAgent)blockingGetConnection.getConnectionAndWait(
                    lockId,
                    new AugustBluetoothManager.ConnectionOptions(AugustBluetoothManager.GetConnectionOptions.LOCK, lockType)
            );

            lockInfo = bluetoothAgent.getLockInfo();
            lockInfo.refreshAndWait(bluetoothAgent, lockType);

            String newArmVersion = lockInfo.getArmFirmwareVersion();

            LOG.info("Firmware update complete. The ARM firmware has been upgraded from version {} to version {}", oldArmVersion, newArmVersion);
        } finally {
            ThreadUtil.cancel(autoUpdater);
            AugustBluetoothManager.getInstance().releaseConnection(lockId, blockingGetConnection);
        }
    }

    /**
     * Sends the program command without waiting for a reply, blocks new Bluetooth connections
     * while the ST chip programs, then reconnects and compares the version read before and after.
     * If the version is unchanged it throws IllegalStateException, which run() records as a failed
     * update.
     */
    private void programStFirmware() throws BluetoothException, InterruptedException {
        progressCalculator.setProgress(Step.ProgrammingFirmware);

        LockInfo lockInfo = bluetoothAgent.getLockInfo();
        String oldBluetoothVersion = lockInfo.getArmFirmwareVersion();

        // This is an ACK-less request
        bluetoothAgent.sendOtaProgramNoResponse();

        Object prohibitionHandle = null;
        try {
            long sleepMs = DURATION_PROGRAMMING_TI_MS;

            LOG.info("Waiting {} ms for ST programming to finish. During this time, you cannot use Bluetooth", sleepMs);
            // A null handle means connections could not be blocked; the update goes on with a
            // warning, and endProhibition is called only for a real handle.
            prohibitionHandle = AugustBluetoothManager.getInstance().prohibitConnections();
            // The old link is not used again after the program command; a new agent is obtained
            // after the wait.
            bluetoothAgent = null;
            if (prohibitionHandle == null) {
                LOG.warn("Failed to get a prohibit connections handle during ST firmware update." +
                        " There's a chance that some other client could disrupt the firmware update by connecting to the lock");
            }

            // The wait that actually happens uses the ST duration; the earlier value only appears
            // in the first log line.
            sleepMs = DURATION_PROGRAMMING_ST_MS;
            LOG.info("Waiting {} ms for ST programming to complete", sleepMs);
            waitWithProgress(sleepMs);
        } finally {
            if (prohibitionHandle != null) {
                AugustBluetoothManager.getInstance().endProhibition(prohibitionHandle);
            }
        }

        progressCalculator.setProgress(Step.RefreshingFirmwareVersion);
        Progress.AutoUpdater autoUpdater = new Progress.AutoUpdater(progressCalculator, Step.RefreshingFirmwareVersion);
        ThreadUtil.runNowInBackground(autoUpdater);

        AugustBluetoothManager.BlockingGetConnection blockingGetConnection = new AugustBluetoothManager.BlockingGetConnection();
        bluetoothAgent = null;
        try {
            bluetoothAgent = (AugustBluetoothAgent)blockingGetConnection.getConnectionAndWait(
                    lockId,
                    new AugustBluetoothManager.ConnectionOptions(AugustBluetoothManager.GetConnectionOptions.LOCK, lockType)
            );

            lockInfo = bluetoothAgent.getLockInfo();
            lockInfo.refreshAndWait(bluetoothAgent, lockType);

            String newBluetoothVersion = lockInfo.getArmFirmwareVersion();
            // The match ignores case, so versions that differ only in letter case count as
            // unchanged.
            if (oldBluetoothVersion.equalsIgnoreCase(newBluetoothVersion)) {
                LOG.error("Firmware programming did not complete. The firmware version did not change {} to version {}", oldBluetoothVersion, newBluetoothVersion);
                throw new IllegalStateException("old version equals new version, update didn't actually succeed");
            }

            LOG.info("Firmware update complete. The Bluetooth firmware has been upgraded from version {} to version {}", oldBluetoothVersion, newBluetoothVersion);
        } finally {
            ThreadUtil.cancel(autoUpdater);
            AugustBluetoothManager.getInstance().releaseConnection(lockId, blockingGetConnection);
        }
    }

    /**
     * Sets the OTA_TI_UPDATE_COUNTER parameter to 1, which disconnects the lock and starts TI
     * programming, then blocks connections for the programming time. After that it reconnects with
     * up to two attempts and requires the Bluetooth firmware version to have changed.
     */
    private void programBluetoothFirmware() throws BluetoothException, InterruptedException {

        progressCalculator.setProgress(Step.ProgrammingFirmware);

        LockInfo lockInfo = bluetoothAgent.getLockInfo();
        String oldBluetoothVersion = lockInfo.getBluetoothFirmwareVersion();

        LOG.info("Setting flag to program the TI firmware.  This will trigger a disconnect");
        bluetoothAgent.sendSetParameterAndWait("OTA_TI_UPDATE_COUNTER", 1);

        Object prohibitionHandle = null;
        try {
            // The wait is the fixed TI constant, not the step's expectedDuration.
            long sleepMs = DURATION_PROGRAMMING_TI_MS;

            LOG.info("Waiting {} ms for TI programming to finish. During this time, you cannot use Bluetooth", sleepMs);
            prohibitionHandle = AugustBluetoothManager.getInstance().prohibitConnections();
            bluetoothAgent = null;
            if (prohibitionHandle == null) {
                LOG.warn("Failed to get a prohibit connections handle during TI firmware update." +
                        " There's a chance that some other client could disrupt the firmware update by connecting to the lock");
            }

            waitWithProgress(sleepMs);
        } finally {
            if (prohibitionHandle != null) {
                AugustBluetoothManager.getInstance().endProhibition(prohibitionHandle);
            }
        }

        progressCalculator.setProgress(Step.RefreshingFirmwareVersion);
        Progress.AutoUpdater autoUpdater = new Progress.AutoUpdater(progressCalculator, Step.RefreshingFirmwareVersion);
        ThreadUtil.runNowInBackground(autoUpdater);
        try {
            LOG.info("Reconnecting in order to check the Bluetooth firmware version after the firmware update");
            AugustBluetoothManager.BlockingGetConnection blockingGetConnection = new AugustBluetoothManager.BlockingGetConnection();
            bluetoothAgent = null;

            // Only BluetoothConnectionException is retried. Each failure uses up one attempt and,
            // if any remain, replaces the BlockingGetConnection so the next try starts fresh. The
            // loop ends on the first connection or after the second failure.
            int attemptsRemaining = 2;
            try {
                do {
                    try {
                        bluetoothAgent = (AugustBluetoothAgent)blockingGetConnection.getConnectionAndWait(
                                lockId,
                                new AugustBluetoothManager.ConnectionOptions(AugustBluetoothManager.GetConnectionOptions.LOCK, lockType)
                        );
                    } catch (BluetoothConnectionException exp) {
                        attemptsRemaining--;
                        LOG.warn("Connection attempt failed after firmware update." +
                                " This is particularly common after Bluetooth firmware updates." +
                                " Num attempts remaining = {}", attemptsRemaining);
                        if (attemptsRemaining > 0) {
                            blockingGetConnection = new AugustBluetoothManager.BlockingGetConnection();
                        }
                    }
                } while (attemptsRemaining > 0 && bluetoothAgent == null);

                // Reads and refreshes lock info on the reconnected agent before comparing
                // versions.
                lockInfo = bluetoothAgent.getLockInfo();
                lockInfo.refreshAndWait(bluetoothAgent, lockType);

                String newBluetoothVersion = lockInfo.getBluetoothFirmwareVersion();
                if (oldBluetoothVersion.equalsIgnoreCase(newBluetoothVersion)) {
                    LOG.error("Firmware programming did not complete. The firmware version did not change {} to version {}", oldBluetoothVersion, newBluetoothVersion);
                    throw new IllegalStateException("old version equals new version, update didn't actually succeed");
                }

                LOG.info("Firmware update complete. The Bluetooth firmware has been upgraded from version {} to version {}", oldBluetoothVersion, newBluetoothVersion);
            } finally {
                // Releases whichever BlockingGetConnection was used last, including when the
                // version check throws.
                AugustBluetoothManager.getInstance().releaseConnection(lockId, blockingGetConnection);
            }
        } finally {
            // The outer finally cancels the progress animation even when the connection release
            // throws.
            ThreadUtil.cancel(autoUpdater);
        }
    }

    /**
     * Streams the file through CRC32 in 3 KiB reads until read() returns -1. The stream is closed
     * by try-with-resources, and I/O errors reach the caller.
     */
    public static long calculateCRC(File file) throws IOException {
        CRC32 crc = new CRC32();
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[3 * 1024];
            for (int bytesRead = inputStream.read(buffer); bytesRead > 0; bytesRead = inputStream.read(buffer)) {
                crc.update(buffer, 0, bytesRead);
            }
        }

        long crcResult = crc.getValue();
        LOG.info("CRC from file is 0x{}.  File size is {} bytes", Long.toHexString(crcResult), file.length());
        return crcResult;
    }

    /**
     * Sleeps in 500 ms steps and after each one reports the fraction of the current step. A pause
     * of 10,000 ms gives 20 updates from 0.05 to 1.0, a pause of 1,200 ms sleeps three times
     * (1,500 ms), and zero or a negative pause returns at once.
     */
    protected void waitWithProgress(long pauseMs) throws InterruptedException {
        final long updateInterval = 500;

        long timeWaited = 0;
        while (timeWaited < pauseMs) {
            Thread.sleep(updateInterval);
            timeWaited += updateInterval;

            progressCalculator.setProgress(progressCalculator.getCurStep(),(float)timeWaited / (float)pauseMs);
        }
    }
    
    @Override
    public String toString() {
        // Names the task by the firmware file's name only, without its directory.
        return String.format("Install-%s", firmwareFile.getName());
    }

    /**
     * The constructor arguments are only starting estimates in milliseconds. The field can be
     * changed from within this package, and a change applies to every task that uses the enum.
     */
    public enum Step implements Progress.Step {
        GettingBluetoothConnection(1000),
        CheckingFirmwareState(1000),
        TransmittingUpdate(90 * 1000),
        ValidatingTransfer(2000),
        ProgrammingFirmware(10 * 1000),
        RefreshingFirmwareVersion(3000);

        /**
         * Deliberately not final; the constructor and run() of each task overwrite it.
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
