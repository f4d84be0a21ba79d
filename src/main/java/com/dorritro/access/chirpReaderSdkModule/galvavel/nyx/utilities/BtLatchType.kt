/*
 * Selects which BtLatch flag a set call updates.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities

enum class BtLatchType {
    BLE,
    PERMISSION,
    SERVICE
}
