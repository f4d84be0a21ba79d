package com.tallevo.ble2.proto;

import com.tallevo.Logger;
import com.tallevo.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Represents a single OTA cluster (see {@link OtaConstants}).  This class can generate slivers
 * for this cluster and CRC information
 */
public class OtaCluster {
    private static final Logger LOG = LoggerFactory.getLogger(OtaCluster.class);


    /**
     * An index to the first slice in this cluster means that Slivers can be translated to the
     * correct index in the OTA asset.
     */
    private final int firstSliceIndex;

    /**
     * This byte[] contains the entire Cluster.
     * It has max. Length = {@link OtaConstants#SIZE_CLUSTER}
     */
    private final byte[] byteArray;

    /**
     * @param firstSliceIndex The first 'unaligned' slice this cluster contains.  Ex, if firstSliceIndex == 3,
     *                        This cluster contains slice index [3..6].
     * @param byteArray       The actual data in this cluster.
     * @throws IllegalArgumentException if firstSliceIndex is out of range or byteArray is null.
     */
    public OtaCluster(int firstSliceIndex, byte[] byteArray) {
        // Rejects indices outside 0..255 before anything is stored. An empty byteArray is accepted
        // and gives zero slices.
        OtaConstants.validateSliceIndex(firstSliceIndex);

        if (byteArray == null) {
            throw new IllegalArgumentException("Can't create an OtaCluster with byteArray = null");
        }

        this.firstSliceIndex = firstSliceIndex;
        this.byteArray = byteArray;
    }

    public int getFirstSliceIndex() {
        return firstSliceIndex;
    }

    public int getLastSliceIndex() {
        // With zero slices this is one below firstSliceIndex.
        return firstSliceIndex + getNumSlices() - 1;
    }

    public int getNumSlivers() {
        // Each slice is 64 slivers, so a full cluster of 4 slices gives 256 slivers.
        return getNumSlices() * OtaConstants.NUM_SLIVERS_PER_SLICE;
    }

    /**
     * In almost all cases, this is {@link OtaConstants#NUM_SLICES_PER_CLUSTER} unless it's
     * the end of the file
     *
     * @return The number of slices in this cluster.
     */
    public int getNumSlices() {
        // Rounds up so a partial final slice still counts: 2000 bytes / 768 gives 3 slices.
        return (int) Math.ceil(1.0 * byteArray.length / OtaConstants.SIZE_SLICE);
    }

    /**
     * @param sliceIndex A sliceIndex that hasn't been translated (ex, OtaStatus max = 256 slices not 1024 slivers).
     * @return Number of bytes in the current slice.
     */
    public int getSizeOfSlice(int sliceIndex) {
        if (sliceIndex == getLastSliceIndex()) {
            // Only the last slice can be short. With firstSliceIndex 4 and 2000 bytes, slice 6
            // starts at byte 1536 and holds 464 bytes.
            final int sliceOffset = (sliceIndex - firstSliceIndex) * OtaConstants.SIZE_SLICE;
            return byteArray.length - sliceOffset;
        } else {
            return OtaConstants.SIZE_SLICE;
        }
    }

    /**
     * Returns a new array which contains only the sliverIndex's which are needed by this Cluster.
     * This is NOT a list of which slivers have already been sent
     */
    public ArrayList<Integer> removeUnneededSlivers(final ArrayList<Integer> neededSlivers) {
        final ArrayList<Integer> clusterSlivers = new ArrayList<>();

        final int numSlivers = getNumSlivers();
        for (Integer i : neededSlivers) {
            // Indices are relative to this cluster, so anything outside 0 to getNumSlivers() - 1
            // is dropped. Duplicates are kept.
            if (i >= 0 && i < numSlivers) {
                clusterSlivers.add(i);
            } else {
                LOG.debug("Sliver {} is unneeded and has been removed", i);
            }
        }

        return clusterSlivers;
    }

    /**
     * @param sliverIndex the index of this sliver in the context of the entire OTA sliver
     * @return a byte[] containing the data for this sliver or null if the sliverIndex corresponds to data
     * that is past the end of this asset.
     * @throws IllegalArgumentException if sliverIndex is out of bounds.
     */
    public byte[] getSliver(int sliverIndex) {
        OtaConstants.validateSliverIndex(sliverIndex);
        // Offsets are counted in 12-byte slivers from the start of byteArray, so sliver 3 starts
        // at byte 36.
        final int byteIndex = sliverIndex * OtaConstants.SIZE_SLIVER;
        if (byteIndex >= byteArray.length) {
            LOG.debug("Sliver {} is past the end of the asset.  Returning empty bytes", sliverIndex);
            return null;
        }
        // Arrays.copyOfRange pads with zeros when the end passes byteArray.length, so a sliver is
        // always 12 bytes long.
        return Arrays.copyOfRange(byteArray, byteIndex, byteIndex + OtaConstants.SIZE_SLIVER);
    }

    /**
     * @param sliceIndex a value between firstSliceIndex and lastSliceIndex
     * @return the CRC for the slice with that sliceIndex.
     */
    public long getCrcForSlice(int sliceIndex) {
        if (sliceIndex < firstSliceIndex || sliceIndex > getLastSliceIndex()) {
            throw new IllegalArgumentException(String.format("Can't calculate CRC for sliceIndex %d because this sliceIndex is outside of the current cluster [%d, %d]",
                    sliceIndex, firstSliceIndex, getLastSliceIndex()));
        }

        // Covers only this slice's bytes, using the shorter size for a partial last slice.
        final CRC32 crc = new CRC32();
        final int sliceOffset = (sliceIndex - firstSliceIndex) * OtaConstants.SIZE_SLICE;
        crc.update(byteArray, sliceOffset, getSizeOfSlice(sliceIndex));
        return crc.getValue();
    }

    /**
     * Reads the firmware file one cluster at a time and tracks the slice index that the next read
     * starts at.
     */
    public static class FileReader {
        private final File file;
        private FileInputStream fileInputStream;
        private int sliceIndex;

        public FileReader(File file) throws IOException {
            this.file = file;
            fileInputStream = new FileInputStream(file);
        }

        public void skipToCluster(final int sliceIndex) throws IOException {
            OtaConstants.validateSliceIndex(sliceIndex);
            final int byteIndex = sliceIndex * OtaConstants.SIZE_SLICE;
            LOG.info("Advancing the firmware update file to position {}, which corresponds to sliceIndex {}", byteIndex, sliceIndex);
            // A fresh stream makes the skip count from the start of the file rather than from the
            // current position.
            fileInputStream.close();
            fileInputStream = new FileInputStream(file);
            long actualSkipped = fileInputStream.skip(byteIndex);

            // skip can stop early at end of file. If fewer bytes are skipped than asked for, the
            // file is too short for this slice.
            if (actualSkipped != byteIndex) {
                throw new IOException(String.format("Could not skip to sliceIndex %d (byte index %d).  There are only %d bytes in the file.",
                        sliceIndex, byteIndex, actualSkipped));
            }

            this.sliceIndex = sliceIndex;
        }

        /**
         * If there is less than {@link OtaConstants#SIZE_CLUSTER} left in the file, then the cluster will only
         * contain the bytes left in the file.  In any other case, {@link OtaCluster#byteArray} should always be
         * {@link OtaConstants#SIZE_CLUSTER} bytes large.
         *
         * @return The next cluster in the file or null if at the end of the file.
         * @throws IOException if there is an error with the file
         */
        public OtaCluster readNextCluster() throws IOException {
            final int currentSliceIndex = sliceIndex;

            // Read up to one full cluster; a short read means the end of the file was reached.
            final byte[] fullBuffer = new byte[OtaConstants.SIZE_CLUSTER];
            int bytesRead = fileInputStream.read(fullBuffer);
            // Advances by the slices just read, rounded up. At end of file read returns -1, which
            // rounds to 0 and leaves sliceIndex unchanged.
            sliceIndex += (int) Math.ceil(1.0 * bytesRead / OtaConstants.SIZE_SLICE);

            if (bytesRead <= 0) {
                LOG.info("Done reading data from file {}.  file.length = {}", file, file.length());
                fileInputStream.close();
                return null;
            }

            LOG.info("Read cluster {} from file.  Cluster.size = {}", currentSliceIndex, bytesRead);

            byte[] clusterBytes;

            //noinspection ArrayEquality
            if (bytesRead != OtaConstants.SIZE_CLUSTER) {
                // Trims a short final read so getNumSlices and the CRCs see only real file bytes.
                clusterBytes = Arrays.copyOf(fullBuffer, bytesRead);
            } else {
                clusterBytes = fullBuffer;
            }

            return new OtaCluster(currentSliceIndex, clusterBytes);
        }
    }
}
