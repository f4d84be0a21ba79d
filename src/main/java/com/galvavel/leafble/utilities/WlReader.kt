package com.galvavel.leafble.utilities

/**
 * The reader's GATT profile: readers advertise BLE_CRED_SERVICE, and the transaction runs over
 * DATA_TRANSFER_CHARAC (the phone writes, the reader notifies).
 */
object WlReader {
    const val BLE_CRED_SERVICE = "4d7d2e99-5364-40d0-8e51-1527fb321087"
    const val DATA_TRANSFER_CHARAC = "794af08e-cd42-45db-8878-0bcb26c4e134"
}
