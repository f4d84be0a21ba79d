/*
 * Device and app details serialized to JSON; every field may be null.
 */
package com.dorritro.access.utils

data class DeviceInfo(
    val appVersion: String?,
    val brand: String?,
    val model: String?,
    val system: String?,
    val systemVersion: String?
)
