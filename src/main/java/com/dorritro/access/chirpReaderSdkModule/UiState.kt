/*
 * States carried by UiEvent. The React module forwards only NEARBY_READERS to JS.
 */
package com.dorritro.access.chirpReaderSdkModule

enum class UiState {
    CONTACTING_SERVER,
    SERVER_ERR,
    NFC_ACTIVE,
    NFC_ERR,
    BLE_DISABLED,
    BLE_IDLE,
    BLE_IN_RANGE,
    BLE_TRANSACTION,
    BLE_SUCCESS,
    BLE_ERR,
    LR_IN_RANGE,
    LR_OUT_OF_RANGE,
    NEARBY_READERS
}
