/*
 * Holds a nullable list of firmware update entries, each with nullable version, chip and githash
 * strings.
 */
package com.tallevo.ble.connection.synchronizers

class FirmwareUpdateInfoResponse {
    var updateInfo: MutableList<FirmwareUpdateInfo>? = null

    class FirmwareUpdateInfo {
        var version: String? = null
        var chip: String? = null
        var githash: String? = null
    }
}
