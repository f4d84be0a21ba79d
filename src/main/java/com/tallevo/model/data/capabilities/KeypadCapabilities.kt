/*
 * Keypad capability flags and limits, as a Capabilities subtype whose PIN length bounds are
 * clamped into a valid range.
 */
package com.tallevo.model.data.capabilities

data class KeypadCapabilities(
    val supportsPinCodes: Boolean,
    val supportsKeyTags: Boolean,
    val supportsFingerprintCredential: Boolean,
    val rawPinLengthMin: Int,
    val rawPinLengthMax: Int,
    val usesSlots: Boolean,
    val isStandAlone: Boolean,
    val settingsVersion: String,
    val alexaModelName: String?,
    val supportsDoorbellButtonPush: Boolean,
    val otaVersion: Int,
    val supportsFirmwareDowngrade: Boolean,
    val attemptsAllowedUntilDisabled: Int,
) : Capabilities() {

    /**
     * A negative raw minimum clamps to zero, so -2 gives 0.
     */
    val pinLengthMin: Int
        get() = rawPinLengthMin.coerceAtLeast(0)

    /**
     * Clamps against the already clamped minimum, so a raw max of 3 with a min of 4 gives 4.
     */
    val pinLengthMax: Int
        get() = rawPinLengthMax.coerceAtLeast(pinLengthMin)
}
