/*
 * Holds a managed user's alarm access as read by Gson: the alarm's rule schedule, access level,
 * areas and credentials.
 */
package com.tallevo.model.data.manageduser

import com.tallevo.model.data.RuleScheduleData
import com.google.gson.annotations.SerializedName

/**
 * The arm and disarm area lists and the credentials are declared nullable, so callers must handle
 * their absence.
 */
data class UserAccessibleAlarmData(
    @SerializedName("alarmID")
    val alarmId: String,
    @SerializedName("rules")
    val rules: RuleScheduleData.AlarmSchedule,
    @SerializedName("accessLevel")
    val accessLevel: String,
    @SerializedName("areaDisarm")
    val areaDisarm: List<String>?,
    @SerializedName("areaArm")
    val areaArm: List<String>?,
    @SerializedName("credentials")
    val credentials: List<UserAccessibleAlarmCredentials>?,
)
