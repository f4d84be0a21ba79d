/*
 * Holds what a managed user can access, grouped by device kind and read from JSON by Gson.
 */
package com.tallevo.model.data.manageduser

import com.google.gson.annotations.SerializedName

/**
 * The device lists are declared non-null, while the alarm is a single nullable object rather than
 * a list.
 */
data class ManagedUserData(
    @SerializedName("locks")
    val locks: List<UserAccessibleLockData>,
    @SerializedName("doorbells")
    val doorbells: List<UserAccessibleDoorbellData>,
    @SerializedName("waSystems")
    val waSystems: List<UserAccessibleWASystemData>,
    @SerializedName("alarm")
    val alarm: UserAccessibleAlarmData?,
)
