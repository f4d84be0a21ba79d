package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

/**
 * Class representing a [LockCapabilitiesResponse], providing general capabilities of a given lock model.
 */
data class LockCapabilitiesResponse(
    val type: Int?,
    val bluetooth: Boolean?,
    val concurrentBLE: Int?,
    val supportsFastBridge: Boolean?,
    val doorSense: Boolean?,
    val zwave: Boolean?,
    val homekit: Boolean?,
    val hasSpeaker: Boolean?,
    val rtc: Boolean?,
    val scheduledSmartAlerts: Boolean?,
    val led: Boolean?,
    val standalone: Boolean?,
    val integratedDeadbolt: Boolean?,
    val hasIntegratedWiFi: Boolean?,
    val hasQRCode: Boolean?,
    @SerializedName("autolock") val autoLock: List<AutoLockCapabilityResponse>?,
    val chipset: List<ChipsetResponse>?,
    val hardwareProfiles: List<HardwareProfileResponse>?,
    val validAccessories: List<HardwareProfileResponse>?,
    val wifiFrequencies: List<WifiFrequencyResponse>?,
    val batteryType: BatteryResponse?,
    val lockPositionDetection: LockPositionDetectionResponse?,
    val calibrationType: CalibrationResponse?,
    val installInstructions: InstallInstructionsResponse?,
    val hostLock: HostLockCapabilitiesResponse?,
    val supportedProtocols: List<String>?,
    val hostLockRequiresAuthorization: Boolean?
)
