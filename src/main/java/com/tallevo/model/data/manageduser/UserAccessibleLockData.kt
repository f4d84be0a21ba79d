/*
 * Holds one lock that a managed user can reach, decoded by Gson from JSON, with its rules, access
 * level and a string for each credential type.
 */
package com.tallevo.model.data.manageduser

import com.tallevo.model.data.HouseUserRulesData
import com.google.gson.annotations.SerializedName

/**
 * Some properties differ from their JSON keys: contactlessKey is read into rfidAccess and rule
 * into rules. Only uiWarning is declared nullable.
 */
data class UserAccessibleLockData(
    @SerializedName("lockID") val lockId: String,
    @SerializedName("lockName") val lockName: String,
    @SerializedName("rule") val rules: HouseUserRulesData,
    @SerializedName("accessLevel") val accessLevel: String,
    @SerializedName("entryCode") val entryCode: String,
    @SerializedName("contactlessKey") val rfidAccess: String,
    @SerializedName("fingerprintAccess") val fingerprintAccess: String,
    @SerializedName("face") val face: String,
    @SerializedName("associatedPinToFinger") val associatedPinToFinger: String,
    @SerializedName("uiWarning") val uiWarning: String?
)
