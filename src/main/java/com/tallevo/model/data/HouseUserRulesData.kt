/*
 * Groups a house user's schedules by kind, each nullable when its JSON key is absent;
 * waSystemSchedules reuses the OtherSchedules element type, and the alarm entry is a single
 * schedule.
 */
package com.tallevo.model.data

import com.google.gson.annotations.SerializedName

data class HouseUserRulesData(
    @SerializedName("lockPinCredentialSchedules")
    val lockPinCredentialsSchedule: List<RuleScheduleData.LockPinCredentialSchedules>?,
    @SerializedName("waSystemSchedules")
    val waSystemSchedules: List<RuleScheduleData.OtherSchedules>?,
    @SerializedName("alarmSchedule")
    val alarmSchedules: RuleScheduleData.AlarmSchedule?,
    @SerializedName("otherSchedules")
    val otherSchedules: List<RuleScheduleData.OtherSchedules>?
)
