/*
 * Builds and serializes a credential's access window, either a one-off start/end period or a
 * weekly recurrence in the lock's time zone. The companion's factory methods turn three kinds of
 * stored schedule data into a Rule. Each one fills the times, parses any RRULE text through the
 * shared parse helper, and copies the rule's BYDAY days into recurrenceDays. The two secondary
 * constructors build rules directly: the recurring one stores its times in UTC and keeps the lock
 * zone separately. toBody turns a Rule back into a JSON request body.
 */
package com.tallevo.model.supporting.credentials.schedule

import biweekly.Biweekly
import biweekly.ICalVersion
import biweekly.io.ParseContext
import biweekly.io.scribe.property.RecurrenceRuleScribe
import biweekly.parameter.ICalParameters
import biweekly.property.RecurrenceRule
import biweekly.util.DayOfWeek
import biweekly.util.Frequency
import biweekly.util.Recurrence

import com.tallevo.model.credentials.Credential
import com.tallevo.model.data.RuleScheduleData
import com.google.gson.JsonObject

import java.util.HashSet

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat

/****************************************************************************************************/
/**
 Rule. Access schedule (temporary or recurring) of a credential.
 */
/****************************************************************************************************/
class Rule: AbstractSchedule, Comparable<Rule> {

    override var startDateTime: DateTime? = null
    override var endDateTime: DateTime? = null
    /**
     * Weekdays copied from the recurrence rule's BYDAY parts; null when no recurrence rule was
     * parsed.
     */
    override var recurrenceDays: Set<DayOfWeek>? = null
    var id: String? = null
    var recurrenceRule: RecurrenceRule? = null
    var type: ScheduleType? = null
    /**
     * Zone the recurrence is evaluated in. Start and end may already be converted to UTC, so this
     * is where the local zone is kept.
     */
    var originalTimeZone: DateTimeZone? = null
    var credentialAccessType: CredentialAccessType? = null
    var state: Credential.State? = null
    /**
     * Only assigned by the recurring constructor; rules built by the factory methods or the
     * temporary constructor leave it null.
     */
    private var accessIterator: DateTimeAccessIterable? = null

    companion object {
        /**
         * Shared iCalendar 2.0 context, so every RRULE string is read with the same version rules.
         */
        private val SCRIBE_PARSE_CONTEXT = ParseContext().apply {
            version = ICalVersion.V2_0
        }

        /**
         * A null input yields a default weekly-on-Monday rule, while text that fails to parse
         * yields null because the exception is swallowed. Callers must handle both outcomes.
         */
        fun parseRRuleFromString(recurrenceRuleString: String?): RecurrenceRule? {
            if (recurrenceRuleString == null) {
                return RecurrenceRule(Recurrence.Builder(Frequency.WEEKLY).byDay(DayOfWeek.MONDAY).build())
            } else {
                var recurrenceRuleString = recurrenceRuleString
                // Drops everything up to and including "RRULE:", so
                // "DTSTART:...\nRRULE:FREQ=WEEKLY;BYDAY=MO" is parsed as "FREQ=WEEKLY;BYDAY=MO".
                // Text without the prefix is parsed as it stands.
                val rruleIndex = recurrenceRuleString.indexOf("RRULE:")
                if (rruleIndex >= 0) {
                    recurrenceRuleString = recurrenceRuleString.substring(rruleIndex + "RRULE:".length)
                }
                val scribe = RecurrenceRuleScribe()
                var recurrenceRule : RecurrenceRule? = null
                try {
                    recurrenceRule =  scribe.parseText(recurrenceRuleString, null, ICalParameters(), SCRIBE_PARSE_CONTEXT)
                } catch (e: Exception) {
                }
                return recurrenceRule
            }
        }

        fun create(start: DateTime, end: DateTime): Rule {
            return Rule(start, end)
        }

        fun create(
            startTime: DateTime,
            endTime: DateTime,
            daysSelected: Set<DayOfWeek>,
            lockTimeZone: DateTimeZone
        ): Rule {
            // Every day in daysSelected becomes a BYDAY entry of one weekly rule with an interval
            // of 1, so {MO, FR} means every Monday and Friday.
            val recurrence = Recurrence.Builder(Frequency.WEEKLY).byDay(daysSelected).interval(1).build()
            val rrule = RecurrenceRule(recurrence)
            return Rule(startTime, endTime, rrule, lockTimeZone)
        }

        internal fun fromOtherSchedule(ruleData: RuleScheduleData.OtherSchedules): Rule {
            val rule = Rule()
            rule.startDateTime = ruleData.startTime?.let { DateTime(it) }
            // End is derived as start plus duration, so a missing start or a missing duration
            // leaves endDateTime null.
            val endTime = ruleData.duration?.let {
                rule.startDateTime?.plus(it)
            }
            rule.endDateTime = endTime
            val timezoneName = ruleData.eventTimeZoneName
            rule.originalTimeZone = timezoneName?.let { DateTimeZone.forID(timezoneName) }
            val rrule = ruleData.recurrence
            rule.recurrenceRule = rrule?.let {
                parseRRuleFromString(rrule)
            }
            // Runs only when parsing succeeded. A recurrence string that fails to parse still gets
            // the Recurring type below, but without days.
            rule.recurrenceRule?.let {
                rule.recurrenceDays = HashSet<DayOfWeek>()
                val recurrence = it.value as Recurrence
                for (byDay in recurrence.byDay) {
                    (rule.recurrenceDays as HashSet<DayOfWeek>).add(byDay.day)
                }
            }
            // An explicit accessType wins and is matched case-insensitively by
            // ScheduleType.valueOf. Otherwise the presence of recurrence text alone decides
            // between Temporary and Recurring.
            if (!ruleData.accessType.isNullOrEmpty()) {
                rule.type = ScheduleType.valueOf(ruleData.accessType!!)
            } else {
                rule.type = if (ruleData.recurrence == null)
                    ScheduleType.Temporary
                else
                    ScheduleType.Recurring
            }
            return rule
        }

        internal fun fromAlarmSchedule(ruleData: RuleScheduleData.AlarmSchedule): Rule {
            val rule = Rule()
            if (!ruleData.accessType.isNullOrEmpty()) {
                rule.type = ScheduleType.valueOf(ruleData.accessType!!)
            } else {
                rule.type = if (ruleData.schedule.isNullOrEmpty())
                    ScheduleType.Temporary
                else
                    ScheduleType.Recurring
            }
            // Start and end are only read for temporary schedules, so a recurring alarm schedule
            // keeps null times and carries only its recurrence.
            if (rule.type == ScheduleType.Temporary) {
                rule.startDateTime = ruleData.getAccessStartTime()?.let { DateTime(it) }
                rule.endDateTime = ruleData.getAccessEndTime()?.let { DateTime(it) }
            }
            rule.recurrenceRule = ruleData.accessRecurrence?.let {
                parseRRuleFromString(it)
            }
            rule.recurrenceRule?.let {
                rule.recurrenceDays = HashSet<DayOfWeek>()
                val recurrence = it.value as Recurrence
                for (byDay in recurrence.byDay) {
                    (rule.recurrenceDays as HashSet<DayOfWeek>).add(byDay.day)
                }
            }
            return rule
        }

        @Suppress("UNCHECKED_CAST")
        internal fun fromCredentialSchedules(ruleData: RuleScheduleData.LockPinCredentialSchedules): Rule {
            val rule = Rule()

            // These branches match the exact lowercase strings. Any other value, including null,
            // leaves times and recurrence unset, although the type is still assigned further down.
            when (ruleData.accessType) {
                "temporary" -> {
                    // This accessType is when a temporary keycode had been specified.
                    rule.startDateTime = ruleData.startTime?.let { DateTime(it) }
                    rule.endDateTime = ruleData.duration?.let {
                        rule.startDateTime?.plus(it)
                    }
                }
                "recurring" -> {
                    // This access type is when we have a recurring event.
                    if (ruleData.iCalSchedule != null) {
                        // This version of iCal uses the ICAL string.
                        val calendar = Biweekly.parse(ruleData.iCalSchedule).first()
                        val events = calendar.events
                        if (events.isNotEmpty()) {
                            val event = events[0]
                            val tzInfo = calendar.timezoneInfo
                            // Event times are resolved against the calendar's time zone
                            // definitions before the event's own RRULE is taken over unchanged.
                            rule.startDateTime = AbstractSchedule.getDateTime(event.dateStart, tzInfo)
                            rule.endDateTime = AbstractSchedule.getDateTime(event.dateEnd, tzInfo)
                            rule.recurrenceRule = event.recurrenceRule
                            val timeZoneRecord = tzInfo.getTimezone(event.dateStart)
                            // The original time zone is the one attached to the event start; a UTC
                            // start maps to UTC and a floating start to the default zone.
                            rule.originalTimeZone = when {
                                timeZoneRecord != null -> DateTimeZone.forTimeZone(timeZoneRecord.timeZone)
                                tzInfo.isFloating(event.dateStart) -> DateTimeZone.getDefault()
                                else -> DateTimeZone.UTC
                            }
                        }
                    } else {
                        // This is the old style schedule/recurrence setup.
                        if (ruleData.schedule != null) {
                            if (ruleData.schedule.isNotEmpty()) {
                                // Expects the legacy form "STARTSEC=3600;ENDSEC=7200": the start
                                // digits run from index 9 up to the ';' at 13 and give "3600", and
                                // the end digits start at 13+1+7=21 and give "7200". Both are
                                // offsets from today's local midnight, so the example gives 01:00
                                // to 02:00.
                                val startSecIndex = ruleData.schedule.indexOf("STARTSEC=")
                                val endSecIndex = ruleData.schedule.indexOf(';')

                                // look for the seconds offsets (from the start of today) of start and end.
                                if (startSecIndex > -1) {
                                    val startSecStartIndex = startSecIndex + "STARTSEC=".length
                                    val startSecsString =
                                        ruleData.schedule.substring(startSecStartIndex, endSecIndex)
                                    val startSecs = startSecsString.toInt()
                                    rule.startDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(startSecs)
                                }
                                val endSecStartIndex = endSecIndex + 1 + "ENDSEC=".length
                                val endSecsString =
                                    ruleData.schedule.substring(endSecStartIndex, ruleData.schedule.length)
                                val endSecs = endSecsString.toInt()
                                rule.endDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(endSecs)
                            }
                        }
                        // In the legacy form the recurrence comes from a separate field, so a null
                        // there produces the default Monday rule rather than no rule.
                        rule.recurrenceRule = parseRRuleFromString(ruleData.recurrence)
                    }

                    rule.recurrenceRule?.let {
                        rule.recurrenceDays = HashSet<DayOfWeek>()
                        val recurrence = it.value as Recurrence
                        for (byDay in recurrence.byDay) {
                            (rule.recurrenceDays as HashSet<DayOfWeek>).add(byDay.day)
                        }
                    }
                }
            }
            // Only overwrites state when the data supplies one, so a null in the data leaves the
            // property null.
            ruleData.state?.let {
                rule.state = ruleData.state
            }
            ruleData.accessType?.let {
                // The type comes from the raw accessType with valueOf, which lowercases first. An
                // unrecognised string becomes Unknown, and a null accessType leaves the type null.
                rule.type = ScheduleType.valueOf(it)
            }

            // Maps the data's credential type field into the model's access-type enum.
            rule.credentialAccessType = CredentialAccessType.translate(ruleData.type)

            return rule
        }
    }

    constructor()

    constructor(
        startDateTime: DateTime,
        endDateTime: DateTime,
        recurrenceRule: RecurrenceRule,
        lockTimezone: DateTimeZone,
        identifier: String? = null,
        state: Credential.State? = null
    ) : this() {
        this.type = ScheduleType.Recurring
        this.recurrenceRule = recurrenceRule
        this.originalTimeZone = lockTimezone
        // Start and end are stored in UTC. The lock zone passed in is kept in originalTimeZone so
        // that local recurrence times can still be recovered.
        this.startDateTime = startDateTime.withZone(DateTimeZone.UTC)
        this.endDateTime = endDateTime.withZone(DateTimeZone.UTC)
        this.id = identifier
        this.state = state
        // The access iterator begins its search one day before the requested start, evaluating the
        // rule in the lock zone.
        val searchStartTime = startDateTime.minusDays(1)
        accessIterator = DateTimeAccessIterable(searchStartTime, recurrenceRule, lockTimezone)
    }

    constructor(
        start: DateTime,
        end: DateTime,
        identifier: String? = null
    ) : this() {
        this.type = ScheduleType.Temporary
        // Temporary rules keep the given times in whatever zone they carry. No recurrence rule or
        // iterator is built.
        this.startDateTime = start
        this.endDateTime = end
        this.id = identifier
    }

    /**
     * Returns null when start or end is missing. A recurring rule also needs an original zone and
     * an RFC 5545 rendering, or the whole body is null.
     */
    fun toBody(userName: String): JsonObject? {
        val parameters = JsonObject()
        // Both times are printed as ISO timestamps in UTC, so 09:00 at +02:00 is written as
        // 07:00:00.000Z.
        val timePrinter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC)

        parameters.addProperty("startTime", timePrinter.print(this.startDateTime ?: return null))
        parameters.addProperty("endTime", timePrinter.print(this.endDateTime ?: return null))
        parameters.addProperty("Name", userName)

        if (this.type == ScheduleType.Recurring) {
            val originalTimeZone = this.originalTimeZone ?: return null
            // The full RFC 5545 text goes into "schedule", and only its RRULE portion, extracted
            // from that same text, goes into "recurrence".
            val rfc5545String = this.getRFC5545String(originalTimeZone) ?: return null
            parameters.addProperty(
                "recurrence",
                extractRRuleFromRFC5545String(rfc5545String)
            )
            parameters.addProperty("schedule", rfc5545String)
        }

        return parameters
    }

    override fun toString(): String {
        // Shows only the type and id, for example "Rule[...::null]" when no id was set.
        return "Rule[$type::$id]"
    }

    override fun compareTo(other: Rule): Int {
        return 0
    }
}
