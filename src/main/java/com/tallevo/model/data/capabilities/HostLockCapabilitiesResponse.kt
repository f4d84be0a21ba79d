package com.tallevo.model.data.capabilities

/**
 * Capabilities specific to lock devices
 *
 * @property insideLED The lock model uses the inside LED
 * @property wrongCode The lock model supports wrongCode
 * @property shutdownTime The lock model supports shutdownTime
 * @property oneTouch The lock model supports oneTouch
 * @property hasModelNumber The lock model has a model number
 * @property hasSerialNumber PCBA supports serial number
 * @property integratedKeypad The lock model has integrated keypad
 * @property integratedDoorbolt The lock model has integrated doorbolt
 * @property entryCodeSlots The lock model supports entry code slots
 * @property languages Languages settable in the UI
 * @property volume Volumes settable in the UI
 * @property operatingModes Modes settable in the UI
 * @property installInstructions Links to install instructions
 */
data class HostLockCapabilitiesResponse(
        val insideLED: Boolean?,
        val wrongCode: Boolean?,
        val shutdownTime: Boolean?,
        val oneTouch: Boolean?,
        val hasModelNumber: Boolean?,
        val hasSerialNumber: Boolean?,
        val integratedKeypad: Boolean?,
        val integratedDoorbolt: Boolean?,
        val entryCodeSlots: Boolean?,
        val languages: List<UnitySettingsResponse.UnityLanguage>,
        val volume: List<UnitySettingsResponse.UnityVolume>,
        val operatingModes: List<UnitySettingsResponse.UnityOperatingMode>,
        val installInstructions: InstallInstructions?)
