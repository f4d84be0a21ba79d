/*
 * Factory reset options; each value is a distinct bit, so flags combine by OR.
 */
package com.tallevo.ble.connection.synchronizers

enum class FactoryResetFlag(val params: Int) {
    ResetOfflineKeys(0x01),
    ResetHomekitKeys(0x02),
    ResetParamsDefaults(0x04),
    ResetUnityStorage(0x08),
    ResetWifi(0x10),
    ResetRegist(0x20)
}
