/*
 * Wraps the geofence limits for one platform; only the JSON key "ios" is read.
 */
package com.tallevo.network.model.lock

import com.google.gson.annotations.SerializedName

data class GeofenceLimitsData(
    @SerializedName("ios")
    val iosLimits: GeofenceLimitsEntryData?
)
