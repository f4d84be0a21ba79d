package com.tallevo.model.data.capabilities

import com.google.gson.annotations.SerializedName

/**
 * Device-specific capability response
 *
 * @property lock Specific capabilities for a lock, null indicates not applicable
 * @property keypad Specific capabilities for a keypad, null indicates not applicable
 */
data class DeviceCapabilitiesResponse(
        @SerializedName("lock") val lock: LockCapabilitiesResponse? = null,
        @SerializedName("keypad") val keypad: KeypadCapabilitiesResponse? = null)
