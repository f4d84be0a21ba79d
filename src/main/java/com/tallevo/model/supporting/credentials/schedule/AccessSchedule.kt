/*
 * Models when a credential grants access and converts it between its text and JSON forms. Always
 * and Unknown carry no times, Temporary holds an absolute start and end, and Recurring holds a
 * daily window plus an iCalendar recurrence rule. The secondary constructor parses incoming
 * strings into the mutable properties, and addToJsonObject writes them back out. The companion
 * helpers turn a schedule into a numeric access code and a pair of epoch seconds. AbstractSchedule
 * supplies the time-zone resolution and the RFC 5545 output.
 */
package com.tallevo.model.supporting.credentials.schedule

import android.text.TextUtils

import androidx.core.util.Pair

import biweekly.Biweekly
import biweekly.property.RecurrenceRule
import biweekly.util.DayOfWeek

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

import java.util.EnumSet
import java.util.concurrent.TimeUnit

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat

/**
 * The no-argument form yields an Always schedule with every time field null.
 */
class AccessSchedule() : AbstractSchedule() {
    var type: ScheduleType = ScheduleType.Always
    override var startDateTime: DateTime? = null
    override var endDateTime: DateTime? = null
    override var recurrenceDays: Set<DayOfWeek>? = null
    var recurrenceRule: RecurrenceRule? = null

    /**
     * The type decides which arguments are read: Always and Unknown read none, Recurring prefers
     * schedule over accessTime and recurrence, and Temporary reads only accessTime.
     */
    constructor(accessType: String,
                accessTime: String?,
                recurrence: String?,
                schedule: String?) : this() {
        type = ScheduleType.valueOf(accessType)
        if (type == ScheduleType.Always || type == ScheduleType.Unknown) {
            // do nothing
        } else if (type == ScheduleType.Recurring) {
            if (schedule != null) {
                // Only the first parsed calendar and its first event are used, and that calendar's
                // timezone info resolves the event's start and end.
                val cal = Biweekly.parse(schedule).first()
                val events = cal.events
                if (!events.isEmpty()) {
                    val vEvent = events[0]
                    val timezoneInfo = cal.timezoneInfo
                    startDateTime = AbstractSchedule.getDateTime(vEvent.dateStart, timezoneInfo)
                    endDateTime = AbstractSchedule.getDateTime(vEvent.dateEnd, timezoneInfo)
                    recurrenceRule = vEvent.recurrenceRule
                    // Keeps just the weekday of each BYDAY entry, dropping any numeric prefix, and
                    // stays null when the event has no rule.
                    recurrenceDays = recurrenceRule?.value?.byDay?.mapTo(EnumSet.noneOf(DayOfWeek::class.java)) { it.day }
                }
            } else {
                if (accessTime != null) {
                    parseAccessTimeString(accessTime)
                }

                recurrenceRule = Rule.parseRRuleFromString(recurrence)
                recurrenceDays = EnumSet.noneOf(DayOfWeek::class.java)
                // Each plus returns a new set, so recurrenceDays ends up as an ordinary read-only
                // set rather than the EnumSet created above.
                for (byDay in recurrenceRule?.value!!.byDay) {
                    recurrenceDays = recurrenceDays?.plus(byDay.day)
                }
            }
        } else if (type == ScheduleType.Temporary) {
            // DTSTART=<ISO date time>;DTEND=<ISO date time>
            if (accessTime != null) {
                parseAccessTimeString(accessTime)
            }
        }
    }

    /**
     * Start text runs from the end of the start prefix to the first ';', and end text is
     * everything after that ';' minus the end prefix's length. Empty input leaves both times
     * unchanged.
     */
    private fun parseAccessTimeString(accessTime: String) {
        if (TextUtils.isEmpty(accessTime)) {
            return
        }
        if (type == ScheduleType.Recurring) {
            // STARTSEC=38760;ENDSEC=52800
            // where STARTSEC=##### is an integer value representing the number of
            // seconds after midnight when the period starts.
            // The integer value in ENDSEC=##### represents the number of seconds
            // after midnight when the period ends
            var startIdx = accessTime.indexOf(RECURRING_START)
            val semicolonIdx = accessTime.indexOf(';')
            if (startIdx > -1) {
                var startAsString: String
                startIdx += RECURRING_START.length
                startAsString = accessTime.substring(startIdx, semicolonIdx)
                val startSeconds = Integer.parseInt(startAsString)
                // For "STARTSEC=38760;ENDSEC=52800", start text is indices 9 to 14, so the start
                // is 38760 s, or 10:46, and the end is 52800 s, or 14:40. Both are anchored to
                // today's midnight in the default zone, so only the time of day is meaningful.
                startDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(startSeconds)

                var endAsString: String
                endAsString = accessTime.substring(semicolonIdx + 1 + RECURRING_END.length, accessTime.length)
                val endSeconds = Integer.parseInt(endAsString)
                endDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(endSeconds)
            }
        } else {
            // most likely type == ScheduleType.Temporary
            var startIdx = accessTime.indexOf(TEMPORARY_START)
            val semicolonIdx = accessTime.indexOf(';')
            // Offsets in the text are honoured, but the resulting DateTimes are expressed in UTC.
            val fmt = ISODateTimeFormat.dateTimeParser().withZoneUTC()
            if (startIdx > -1) {
                var startAsString: String
                startIdx += TEMPORARY_START.length
                startAsString = accessTime.substring(startIdx, semicolonIdx)
                startDateTime = fmt.parseDateTime(startAsString)


                var endAsString: String
                endAsString = accessTime.substring(semicolonIdx + 1 + TEMPORARY_END.length, accessTime.length)
                endDateTime = fmt.parseDateTime(endAsString)
            }
        }
    }

    /**
     * Always and Unknown write only the type, and Temporary writes its times only when both are
     * set.
     */
    fun addToJsonObject(jsonObject: JsonObject) {
        jsonObject.add(ACCESS_TYPE, JsonPrimitive(type.value))
        if (type == ScheduleType.Recurring) {
            // The recurring schedule is rendered in the device's current default zone, so the
            // output depends on where it runs.
            val schedule = getRFC5545String(DateTimeZone.getDefault())
            jsonObject.add(SCHEDULE, JsonPrimitive(schedule))
        } else if (type == ScheduleType.Temporary && startDateTime != null && endDateTime != null) {
            val accessTimes = createAccessTimeString(startDateTime!!, endDateTime!!)
            jsonObject.add(ACCESS_TIMES, JsonPrimitive(accessTimes))
        }
    }

    /**
     * Returns null unless both ends are set, whatever the type.
     */
    internal fun getAccessTimeString(): String? {
        return if (startDateTime != null && endDateTime != null) {
            createAccessTimeString(startDateTime!!, endDateTime!!)
        } else null
    }

    private fun createAccessTimeString(start: DateTime, end: DateTime): String {
        val fmtr = ISODateTimeFormat.dateTime()
        val startString = fmtr.print(start)
        val endString = fmtr.print(end)
        // Produces "DTSTART=<iso>;DTEND=<iso>" with milliseconds and offset, the same shape the
        // Temporary branch of parseAccessTimeString reads.
        return String.format(FORMAT_ACCESS_TIME, TEMPORARY_START, startString, TEMPORARY_END, endString)
    }

    override fun toString(): String {
        return "Schedule{" +
                "type=" + type +
                ", startDateTime=" + startDateTime +
                ", endDateTime=" + endDateTime +
                ", recurrenceDays=" + recurrenceDays +
                ", rrule=" + recurrenceRule +
                '}'.toString()
    }

    companion object {
        const val FORMAT_ACCESS_TIME = "%s%s;%s%s"
        const val TEMPORARY_START = "DTSTART="
        const val TEMPORARY_END = "DTEND="
        const val RECURRING_START = "STARTSEC="
        const val RECURRING_END = "ENDSEC="
        const val ACCESS_TYPE = "accessType"
        const val SCHEDULE = "schedule"
        const val ACCESS_TIMES = "accessTimes"
        /**
         * Shared default instance; its properties are mutable vars, so a change to it is seen by
         * every user.
         */
        val ALWAYS = AccessSchedule()

        /**
         * Always maps to 128, Temporary to 129, and every other type to 0.
         */
        internal fun computeEntryCodeAccessType(schedule: AccessSchedule): Int {
            return if (schedule.type == ScheduleType.Always) {
                128
            } else if (schedule.type == ScheduleType.Temporary) {
                129
            } else {
                0
            }
        }

        /**
         * Temporary yields start and end as epoch seconds truncated to Int, so 90,500 ms becomes
         * 90. withZone leaves the instant unchanged, and both times must be non-null or !! throws.
         * Every other type yields (0, 0).
         */
        internal fun computeCredentialTimes(schedule: AccessSchedule): Pair<Int, Int> {
            return if (schedule.type == ScheduleType.Always) {
                Pair.create(0, 0)
            } else if (schedule.type == ScheduleType.Temporary) {
                Pair.create(TimeUnit.MILLISECONDS.toSeconds(schedule.startDateTime!!.withZone(DateTimeZone.UTC).millis).toInt(),
                            TimeUnit.MILLISECONDS.toSeconds(schedule.endDateTime!!.withZone(DateTimeZone.UTC).millis).toInt())
            } else {
                Pair.create(0, 0)
            }
        }
    }
}
