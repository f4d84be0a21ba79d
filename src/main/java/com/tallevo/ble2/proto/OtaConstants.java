package com.tallevo.ble2.proto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * There are several constants used to define the size of messages and assets passed with the
 * Focus BLE OTA algorithm. There are also several types:
 * <p>
 * Asset - this is the entire device firmware (192kb)
 * Cluster - An internal division of the asset required to service the data and long significant bits
 * portion of the bitmap command. A cluster is associated with exactly one request to the Focus firmware for OTA status.
 * It represents all of the status needed to send the cluster over the BLE interface.
 * Slice - a unit of data represented by a single bit from the bitmap response. In most cases, a slice
 * will need to be broken into one or more slivers to send over the BLE interface.
 * Sliver - A unit of data that fits into a single write command to the BLE interface.
 */
public class OtaConstants {

    /**
     * Source-only retention. These are plain string constants grouped under the annotation's name.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Chip {
        public static final String BCM = "bcm";
        public static final String TI = "ti";
        public static final String ST = "st";
        public static final String DIALOG = "dlg";
        public static final String SD = "sd";
        public static final String ARM = "arm";
        public static final String YALE = "yale";
    }

    // The number of bytes in a sliver
    public static final int SIZE_SLIVER = 12;

    // The number of slivers per slice
    public static final int NUM_SLIVERS_PER_SLICE = 64;

    // The number of slivers per cluster
    public static final int NUM_SLIVERS_PER_CLUSTER = 256;

    // The number of clusters in an asset
    public static final int NUM_CLUSTERS_PER_ASSET = 64;

    // The number of slices in each cluster
    public static final int NUM_SLICES_PER_CLUSTER = 4;

    // The number of slices in asset
    public static final int NUM_SLICES_PER_ASSET = 256;

    // The number of slivers in asset
    public static final int NUM_SLIVERS_PER_ASSET = 16384;

    // the number of bytes in a slice: number of slivers per slice * number of bytes per sliver
    public static final int SIZE_SLICE = SIZE_SLIVER * NUM_SLIVERS_PER_SLICE;

    // The number of bytes in a cluster: number of slivers per cluster * bytes per sliver
    public static final int SIZE_CLUSTER = SIZE_SLIVER * NUM_SLIVERS_PER_CLUSTER;

    // The number of bytes in an asset: number of clusters in an asset * bytes in cluster
    public static final int SIZE_ASSET = SIZE_CLUSTER * NUM_CLUSTERS_PER_ASSET;

    // The number of bytes is a slice status bitmap from the Focus firmware
    public static final int SIZE_BITMAP = NUM_SLIVERS_PER_SLICE / 8;

    // The length of time in milliseconds between writing package, in ms
    public static final long WRITE_RATE_MS = 60;

    /**
     * Validate a sliverIndex.
     *
     * @throws IllegalArgumentException if sliverIndex is not between 0 and 255
     */
    public static void validateSliverIndex(int sliverIndex) throws IllegalArgumentException {
        if (sliverIndex < 0 || sliverIndex >= NUM_SLICES_PER_ASSET) {
            throw new IllegalArgumentException(String.format("sliverIndex %d is invalid. Valid range is %d to %d",
                    sliverIndex, 0, NUM_SLICES_PER_ASSET - 1));
        }
    }

    /**
     * Validates that a particular sliceIndex is between 0 to NUM_SLICES_PER_ASSET
     *
     * @throws IllegalArgumentException if sliceIndex is not between 0 and 255
     */
    public static void validateSliceIndex(int sliceIndex) throws IllegalArgumentException {
        // Slice indices run from 0 to 255. 256 slices of 12 * 64 = 768 bytes cover the 196608-byte
        // asset, which is 64 clusters of 3072 bytes.
        if (sliceIndex < 0 || sliceIndex >= NUM_SLICES_PER_ASSET) {
            throw new IllegalArgumentException(String.format("sliceIndex %d is invalid. Valid range is %d to %d",
                    sliceIndex, 0, NUM_SLICES_PER_ASSET - 1));
        }
    }

    /**
     * Validates that a particular sliceIndex is the start of a Cluster.
     *
     * @throws IllegalArgumentException if SliceIndex is not valid
     */
    public static void validateStartOfCluster(int sliceIndex) throws IllegalArgumentException {
        // The range is checked first, so an out-of-range value reports the range error rather than
        // an alignment error.
        validateSliceIndex(sliceIndex);

        // Clusters start every 4 slices, so 0, 4 and 8 pass while 6 fails.
        if (sliceIndex % NUM_SLICES_PER_CLUSTER != 0) {
            throw new IllegalArgumentException(String.format("SliceIndex %d does not align with the start of a cluster." +
                            "Note a cluster has %d bytes and %d slices",
                    sliceIndex, SIZE_CLUSTER, NUM_SLICES_PER_CLUSTER));
        }
    }
}
