package com.tallevo.network.model.lock

import com.google.gson.annotations.SerializedName

/**
 * Retrieved battery status of a device
 * @property level Current battery level
 * @property warningState The battery's warning state
 * @property infoUpdated Date string of the last update of the battery information
 * @property lastChanged Date string of the last change of the battery state
 * @property latestVoltage Voltage at the last change of the battery state
 */
data class BatteryInfoData(
        @SerializedName("level")
        val level: Double?,
        @SerializedName("warningState")
        val warningState: String?,
        @SerializedName("infoUpdatedDate")
        val infoUpdated: String?,
        @SerializedName("lastChangeDate")
        val lastChanged: String?,
        @SerializedName("lastChangeVoltage")
        val latestVoltage: Int?,
)
