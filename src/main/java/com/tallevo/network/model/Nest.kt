/*
 * Parcelable holder for a device name, activity zones, image and app URLs, and start and end
 * times.
 */
package com.tallevo.network.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Nest(
    val deviceName: String?,
    val activityZones: List<String>,
    val animatedURL: String?,
    val imageURL: String?,
    val startTime: String?,
    val endTime: String?,
    val appURL: String?
) : Parcelable
