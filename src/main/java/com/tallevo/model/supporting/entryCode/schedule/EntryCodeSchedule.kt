package com.tallevo.model.supporting.entryCode.schedule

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

class EntryCodeSchedule() : AbstractSchedule() {
    var type: ScheduleType = ScheduleType.Always
    override var startDateTime: DateTime? = null
    override var endDateTime: DateTime? = null
    override var recurrenceDays: Set<DayOfWeek>? = null
    var recurrenceRule: RecurrenceRule? = null

    constructor(accessType: String, accessTime: String?, recurrence: String?, schedule: String?) : this() {
        // valueOf matches the enum constant name exactly and throws IllegalArgumentException for
        // any other string, so accessType must be a constant name.
        type = ScheduleType.valueOf(accessType)

        when (type) {
            ScheduleType.Always, ScheduleType.Unknown -> {
                // Do nothing
            }
            ScheduleType.Recurring -> {
                //use RFC 5545 value if available
                if (schedule != null) {
                    // Only the first calendar in the text and its first event are read; any others
                    // are ignored, and a calendar with no events leaves every field null.
                    val iCalendar = Biweekly.parse(schedule).first()
                    val vEvent = iCalendar.events.firstOrNull()
                    vEvent?.let {
                        // Start and end are read against the calendar's own timezone info rather
                        // than the device zone.
                        val zone = iCalendar.timezoneInfo
                        startDateTime = getDateTime(vEvent.dateStart, zone)
                        endDateTime = getDateTime(vEvent.dateEnd, zone)
                        recurrenceRule = vEvent.recurrenceRule
                        recurrenceDays = recurrenceRule?.value?.byDay?.mapTo(EnumSet.noneOf(DayOfWeek::class.java)) { it.day }
                    }
                } else {
                    accessTime?.let { parseAccessTimeString(it) }
                    recurrenceRule = Rule.parseRRuleFromString(recurrence)
                    // The set starts empty and each BYDAY entry adds its weekday, so repeated days
                    // collapse into one.
                    recurrenceDays = EnumSet.noneOf(DayOfWeek::class.java)
                    recurrenceRule?.value!!.byDay.forEach { weekdayNum ->
                        recurrenceDays = recurrenceDays?.plus(weekdayNum.day)
                    }
                }
            }
            ScheduleType.Temporary -> {
                accessTime?.let {
                    parseAccessTimeString(it)
                }
            }
        }
    }

    /**
     * This is used for on-the-fly mapping of an EntryCodeSchedule to a JsonObject.
     */
    fun addToJsonObject(jsonObject: JsonObject) {
        jsonObject.add(ACCESS_TYPE, JsonPrimitive(type.value))

        // Local copies of the mutable properties let the null checks below smart-cast them.
        val startDateTime = startDateTime
        val endDateTime = endDateTime

        if (type == ScheduleType.Recurring) {
            // Recurring schedules go out only as an RFC 5545 string built in the device's default
            // zone; no accessTimes key is written.
            val schedule = getRFC5545String(DateTimeZone.getDefault())
            jsonObject.add(SCHEDULE, JsonPrimitive(schedule))
        } else if (type == ScheduleType.Temporary) {
            // A Temporary schedule missing either end gets no accessTimes key at all.
            if (startDateTime != null && endDateTime != null) {
                val accessTimes = createAccessTimeString(startDateTime, endDateTime)
                jsonObject.add(ACCESS_TIMES, JsonPrimitive(accessTimes))
            }
        }
    }

    /**
     * Parses the incoming access time string into [DateTime] objects for [EntryCodeSchedule.startDateTime] and
     * [EntryCodeSchedule.endDateTime].
     *
     * @param accessTime a string with the format `STARTSEC=<START_SECONDS>;ENDSEC=<END_SECONDS>`, where the values
     * represent seconds from midnight (in the case of [ScheduleType.Recurring]), or
     * `DTSTART=<START_DATE_TIME>;DTEND=<END_DATE_TIME>`, where the values are ISO 8601 date times (otherwise)
     */
    private fun parseAccessTimeString(accessTime: String) {
        // An empty string leaves both times untouched.
        if (TextUtils.isEmpty(accessTime)) return
        if (type == ScheduleType.Recurring) {
            val startStartIndex = accessTime.indexOf(RECURRING_START)
            // The first ';' ends the start value, and the end value is taken as whatever follows
            // the next RECURRING_END.length characters, so the start key must come first. For
            // example, "STARTSEC=3600;ENDSEC=7200" gives 01:00 and 02:00.
            val startEndIndex = accessTime.indexOf(';')
            // Without the start key neither time is set.
            if (startStartIndex > -1) {
                val startString = accessTime.substring(startStartIndex + RECURRING_START.length, startEndIndex)
                val startSeconds = startString.toInt()
                // Seconds are added to today's midnight in the default zone, so the date part is
                // always the day of parsing.
                startDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(startSeconds)
                val endStartIndex = startEndIndex + 1 + RECURRING_END.length
                val endString = accessTime.substring(endStartIndex)
                val endSeconds = endString.toInt()
                endDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(endSeconds)
            }
        } else {
            val startStartIndex = accessTime.indexOf(TEMPORARY_START)
            val startEndIndex = accessTime.indexOf(';')
            // This parser accepts the offset and millisecond form that createAccessTimeString
            // prints, so the two round-trip.
            val parser = ISODateTimeFormat.dateTimeParser()
            if (startStartIndex > -1) {
                val startString = accessTime.substring(startStartIndex + TEMPORARY_START.length, startEndIndex)
                startDateTime = parser.parseDateTime(startString)
                val endStartIndex = startEndIndex + 1 + TEMPORARY_END.length
                val endString = accessTime.substring(endStartIndex)
                endDateTime = parser.parseDateTime(endString)
            }
        }
    }

    /**
     * For the given start and end dates, returns a String that fits with the format expected by
     * [parseAccessTimeString]
     *
     * @param start the start time for the schedule
     * @param end the end time for the schedule
     * @return a String following the format `DTSTART=&lt;START_DATE_TIME&gt;;DTEND=&lt;END_DATE_TIME&gt;` where
     * `START_DATE_TIME` and `END_DATE_TIME` are the [DateTime] values represented in ISO 8601 format:
     * `yyyy-MM-dd'T'HH:mm:ss.SSSZZ`
     */
    private fun createAccessTimeString(start: DateTime, end: DateTime): String {
        val formatter = ISODateTimeFormat.dateTime()
        val formattedStart = formatter.print(start)
        val formattedEnd = formatter.print(end)
        // The result reads "DTSTART=<start>;DTEND=<end>", with each value in ISO 8601 form
        // including its offset.
        return FORMAT_ACCESS_TIME.format(
            TEMPORARY_START,
            formattedStart,
            TEMPORARY_END,
            formattedEnd
        )
    }

    override fun toString(): String =
            "Schedule{" +
                    "type=" + type +
                    ", startDateTime=" + startDateTime +
                    ", endDateTime=" + endDateTime +
                    ", recurrenceDays=" + recurrenceDays +
                    ", rrule=" + recurrenceRule +
                    '}'

    companion object {

        /**
         * Key for sending this value to the Cloud
         */
        const val ACCESS_TYPE = "accessType"

        /**
         * Key for sending this value to the Cloud
         */
        const val ACCESS_TIMES = "accessTimes"

        /**
         * Key for sending this value to the Cloud
         */
        const val SCHEDULE = "schedule"

        /**
         * Useful for building the accessTimes String parameter
         */
        const val FORMAT_ACCESS_TIME = "%s%s;%s%s"

        /**
         * Used to define a recurring activation start time in terms of seconds since midnight
         */
        const val RECURRING_START = "STARTSEC="

        /**
         * Used to define a recurring activation end time in terms of seconds since midnight
         */
        const val RECURRING_END = "ENDSEC="

        /**
         * Used to define the start DateTime value for a TEMPORARY Schedule
         */
        const val TEMPORARY_START = "DTSTART="

        /**
         * Used to define the end DateTime value for a TEMPORARY Schedule
         */
        const val TEMPORARY_END = "DTEND="

        /**
         * Given an EntryCodeSchedule it will determine the entry code access type and returns
         * an Int representing that access type for an entry code
         *
         * @param schedule the EntryCodeSchedule to evaluate
         * @return an Int representing the entry code access type: 0x80 == ALWAYS, 0x81 == TEMPORARY,
         * and 0x00 == UNKNOWN (i.e. this schedule is of a type that is not supported for EntryCodes)
         */
        internal fun computeEntryCodeAccessType(schedule: EntryCodeSchedule): Int {
            // Recurring falls through to 0x0 along with Unknown, so only Always and Temporary get
            // a nonzero code.
            val type = schedule.type
            return when {
                type == ScheduleType.Always -> {
                    0x80
                }
                type == ScheduleType.Temporary -> {
                    0x81
                }
                else -> {
                    0x0
                }
            }
        }

        /**
         * Given an EntryCodeSchedule it will determine the entry code access times schedule
         * and returns a [Pair] with the access start and end times, respectively
         *
         * @param schedule the EntryCodeSchedule to evaluate
         *
         * @return a Pair representing the entry code access times schedule: for the [ScheduleType.Always]
         * values will be 0, for the [ScheduleType.Temporary] values will represent the access start
         * and end times in UTC epoch times
         */
        internal fun computeEntryCodeTimes(schedule: EntryCodeSchedule): Pair<Int, Int> {
            val type = schedule.type
            return when {
                type == ScheduleType.Always -> {
                    Pair.create(0, 0)
                }
                type == ScheduleType.Temporary -> {
                    // start and end as seconds since epoch, UTC
                    Pair.create(
                            TimeUnit.MILLISECONDS.toSeconds(schedule.startDateTime!!.withZone(DateTimeZone.UTC).millis).toInt(),
                            TimeUnit.MILLISECONDS.toSeconds(schedule.endDateTime!!.withZone(DateTimeZone.UTC).millis).toInt()
                    )
                }
                else -> {
                    // Recurring and Unknown schedules both report (0, 0), the same as Always.
                    Pair.create(0, 0)
                }
            }
        }

    }
}
