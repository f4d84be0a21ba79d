/*
 * Holds geofence limits under a single nullable ios entry.
 */
package com.tallevo.model.data.lock

data class GeofenceLimits(
    val ios: GeofenceLimitsEntry?
)
