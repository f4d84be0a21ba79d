/*
 * Carries geofence tuning values that Gson reads from the keys named in each annotation, such as
 * minGPSAccuracyRequired mapped to minimumGpsAccuracyRequired; every property is nullable.
 */
package com.tallevo.network.model.lock

import com.google.gson.annotations.SerializedName

data class GeofenceLimitsEntryData(
    @SerializedName("debounceInterval")
    val debounceInterval: Int?,
    @SerializedName("gpsAccuracyMultiplier")
    val gpsAccuracyMultiplier: Float?,
    @SerializedName("maximumGeofence")
    val maximumGeofence: Int?,
    @SerializedName("minimumGeofence")
    val minimumGeofence: Int?,
    @SerializedName("minGPSAccuracyRequired")
    val minimumGpsAccuracyRequired: Int?
)
