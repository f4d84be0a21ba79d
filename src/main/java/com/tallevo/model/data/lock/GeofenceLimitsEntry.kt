/*
 * Geofence tuning values, all non-null, with a float GPS accuracy multiplier.
 */
package com.tallevo.model.data.lock

data class GeofenceLimitsEntry(
    val debounceInterval: Int,
    val gpsAccuracyMultiplier: Float,
    val maximumGeofence: Int,
    val minimumGeofence: Int,
    val minimumGpsAccuracyRequired: Int
)
