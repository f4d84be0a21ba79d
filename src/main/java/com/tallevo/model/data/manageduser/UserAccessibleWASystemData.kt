/*
 * Holds one system that a managed user can reach, decoded by Gson from JSON, with its hub name,
 * access level and rules.
 */
package com.tallevo.model.data.manageduser

import com.tallevo.model.data.HouseUserRulesData
import com.google.gson.annotations.SerializedName

/**
 * The JSON key systemID is read into systemId, and rule into rules.
 */
data class UserAccessibleWASystemData(
    @SerializedName("systemID") val systemId: String,
    @SerializedName("hubName") val hubName: String,
    @SerializedName("accessLevel") val accessLevel: String,
    @SerializedName("rule") val rules: HouseUserRulesData
)
