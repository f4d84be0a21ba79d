/*
 * Models the schedule shapes attached to rules as Gson-mapped variants of one sealed type: lock
 * PIN credential schedules, other schedules with an id and time zone, and alarm schedules with arm
 * and disarm areas. Every field is nullable, so a missing JSON key leaves null. Only the alarm
 * variant adds logic: it reads start and end values out of its packed accessTimes string.
 */
package com.tallevo.model.data

import com.tallevo.model.credentials.Credential
import com.google.gson.annotations.SerializedName

/**
 * All subclasses are declared here, so a when over RuleScheduleData can be exhaustive.
 */
sealed class RuleScheduleData {

    // Schedule of a lock PIN credential
    data class LockPinCredentialSchedules(
        @SerializedName("accessType")
        val accessType: String?,

        @SerializedName("startTime")
        val startTime: String?,

        @SerializedName("duration")
        val duration: Long?,

        @SerializedName("type")
        val type: String?,

        @SerializedName("schedule")
        val schedule: String?,

        @SerializedName("recurrence")
        val recurrence: String?,

        @SerializedName("iCalSchedule")
        val iCalSchedule: String?,

        @SerializedName("state")
        val state: Credential.State?
    )

    /**
     * Unlike the lock PIN variant, this carries an id and eventTimeZoneName but no type or state.
     */
    data class OtherSchedules(
        @SerializedName("id")
        val id: String?,

        @SerializedName("accessType")
        val accessType: String?,

        @SerializedName("startTime")
        val startTime: String?,

        @SerializedName("schedule")
        val schedule: String?,

        @SerializedName("duration")
        val duration: Long?,

        @SerializedName("recurrence")
        val recurrence: String?,

        @SerializedName("eventTimeZoneName")
        val eventTimeZoneName: String?
    )

    // Schedule of an alarm
    data class AlarmSchedule(
        @SerializedName("accessType")
        val accessType: String?,

        @SerializedName("accessTimes")
        val accessTimes: String?,

        @SerializedName("accessRecurrence")
        val accessRecurrence: String?,

        @SerializedName("schedule")
        val schedule: String?,

        @SerializedName("areaArm")
        val areaArm: List<String>?,

        @SerializedName("areaDisarm")
        val areaDisarm: List<String>?
    ) {
        // Helper function to extract access start time
        fun getAccessStartTime(): String? {
            // Both checks are required: a single "start=08:00" without ";" yields null even though
            // it holds a value.
            return if (!accessTimes.isNullOrEmpty() && accessTimes.contains(";")) {
                val parts = accessTimes.split(";")
                parts.first().let {
                    // Keeps the text after the last "=", so "start=08:00;end=17:00" gives "08:00";
                    // a first segment without "=" gives null.
                    if (it.contains("=")) it.split("=").last() else null
                }
            } else {
                null
            }
        }

        // Helper function to extract access end time
        fun getAccessEndTime(): String? {
            return if (!accessTimes.isNullOrEmpty() && accessTimes.contains(";")) {
                val parts = accessTimes.split(";")
                // Takes the final segment, so with "a=1;b=2;c=3" the middle segment is ignored and
                // "3" is returned.
                parts.last().let {
                    if (it.contains("=")) it.split("=").last() else null
                }
            } else {
                null
            }
        }
    }
}
