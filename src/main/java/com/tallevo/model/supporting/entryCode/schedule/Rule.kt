package com.tallevo.model.supporting.entryCode.schedule

import biweekly.Biweekly
import biweekly.ICalVersion
import biweekly.io.ParseContext
import biweekly.io.scribe.property.RecurrenceRuleScribe
import biweekly.parameter.ICalParameters
import biweekly.property.RecurrenceRule
import biweekly.util.DayOfWeek
import biweekly.util.Frequency
import biweekly.util.Recurrence

import com.tallevo.model.data.RuleScheduleData
import com.google.gson.JsonObject

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat

/** Rule which has a start time, end time, Type and RFC5545 formatted Rrule string.
 */
class Rule : AbstractSchedule, Comparable<Rule> {

    /** Date time accessIterator */
    private var accessIterator: DateTimeAccessIterable? = null
    /** Start time of schedule */
    override var startDateTime: DateTime? = null
    /** End time of schedule */
    override var endDateTime: DateTime? = null
    /** List of applicable days for recurring operations */
    override var recurrenceDays: Set<DayOfWeek>? = null
    /** Id (if any) associated with this schedule */
    var id: String? = null
    /** RecurrenceRule associated with this schedule */
    var recurrenceRule: RecurrenceRule? = null
    /** The type of schedule represented by this object (@see ScheduleType) */
    var type: ScheduleType? = null
    /** Original timezone for this schedule */
    var originalTimeZone: DateTimeZone? = null
    /** Credential access type for this schedule */
    var credentialAccessType: CredentialAccessType? = null

    /**
     * Constructor used with fromCredentialSchedules and fromOtherSchedule
     */
    internal constructor() {}

    /**
     * Temporary access
     *
     * @param start start time
     * @param end   end time
     */
    constructor(start: DateTime, end: DateTime, identifier: String?) {
        type = ScheduleType.Temporary
        startDateTime = start
        endDateTime = end
        id = identifier
    }

    /**
     * Recurring access
     *
     * @param startDateTime     start time
     * @param endDateTime       end time
     * @param recurrenceRule    recurrence-rule of schedule
     * @param lockTimezone      original timezone for schedule
     * @param identifier        identifier
     */
    constructor(startDateTime: DateTime, endDateTime: DateTime, recurrenceRule: RecurrenceRule, lockTimezone: DateTimeZone, identifier: String?) {
        type = ScheduleType.Recurring
        this.recurrenceRule = recurrenceRule
        this.originalTimeZone = lockTimezone
        // Times are stored in UTC, and the lock's zone is kept apart in originalTimeZone so toBody
        // can render the RFC 5545 string in that zone.
        this.startDateTime = startDateTime.withZone(DateTimeZone.UTC)
        this.endDateTime = endDateTime.withZone(DateTimeZone.UTC)
        id = identifier
        // This uses the constructor parameter, not the UTC copy, so the iterator starts one day
        // before the start in the caller's zone.
        accessIterator = DateTimeAccessIterable(
                startDateTime.minusDays(1), recurrenceRule, lockTimezone)
    }

    fun toBody(userName: String): JsonObject? {
        val body = JsonObject()
        val dateTimeFormatter = ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC)

        body.addProperty("startTime", dateTimeFormatter.print(startDateTime ?: return null))
        body.addProperty("endTime", dateTimeFormatter.print(endDateTime ?: return null))
        body.addProperty("Name", userName)
        // A recurring rule without a zone or an RFC 5545 string yields null rather than a body
        // missing its recurrence fields.
        if (type == ScheduleType.Recurring) {
            val unwrappedTimezone = originalTimeZone
                    ?: return null
            val rfc5545String = getRFC5545String(unwrappedTimezone)
                    ?: return null

            // "recurrence" holds only the RRULE part, while "schedule" holds the whole RFC 5545
            // string.
            body.addProperty("recurrence", extractRRuleFromRFC5545String(rfc5545String))
            body.addProperty("schedule", rfc5545String)
        }
        return body
    }

    override fun toString(): String {
        return "Rule[$type::$id]"
    }

    override fun compareTo(other: Rule): Int {
        return 0
    }

    companion object {
        /**
         * One shared context set to iCalendar 2.0 once; every parseRRuleFromString call parses
         * with it.
         */
        private val SCRIBE_PARSE_CONTEXT = ParseContext()

        init {
            SCRIBE_PARSE_CONTEXT.setVersion(ICalVersion.V2_0)
        }

        /**
         * Parsing of rule String into RecurrenceRule, does not attach start time or date to this rule
         *
         * @param recurrenceRuleString the rule of this object formatted as a string
         * @return a new RecurrenceRule (weekly on Monday for a null string), or null if parsing fails
         */
        fun parseRRuleFromString(recurrenceRuleString: String?): RecurrenceRule? {
            // Null input gives a default weekly-on-Monday rule, never null.
            if (recurrenceRuleString == null) {
                val recurrence = Recurrence.Builder(Frequency.WEEKLY)
                        .byDay(DayOfWeek.MONDAY)
                        .build()
                return RecurrenceRule(recurrence)
            }
            var rruleBody = recurrenceRuleString
            // Both a bare rule and one prefixed by "RRULE:" are accepted; "RRULE:FREQ=DAILY"
            // parses as "FREQ=DAILY".
            val start = recurrenceRuleString.indexOf("RRULE:")
            if (start >= 0) {
                rruleBody = recurrenceRuleString.substring(start + "RRULE:".length)
            }
            val scribe = RecurrenceRuleScribe()

            // Any parse failure becomes null, so malformed text and a null result look the same to
            // callers.
            return try {
                scribe.parseText(rruleBody, null, ICalParameters(), SCRIBE_PARSE_CONTEXT)

            } catch (e: Exception) {
                null
            }

        }

        fun create(start: DateTime, end: DateTime): Rule {
            return Rule(start, end, null)
        }

        fun create(startTime: DateTime, endTime: DateTime, daysSelected: Set<DayOfWeek>, lockTimeZone: DateTimeZone): Rule {
            // Interval 1 means every week, on each selected day.
            val recurrenceRule = RecurrenceRule(Recurrence.Builder(Frequency.WEEKLY)
                    .byDay(daysSelected)
                    .interval(1)
                    .build())
            return Rule(startTime, endTime, recurrenceRule, lockTimeZone, null)
        }

        /**
         * Use a generic OtherSchedules object passed from lock and create a rule
         */
        internal fun fromOtherSchedule(ruleData: RuleScheduleData.OtherSchedules): Rule {
            val rule = Rule()

            rule.startDateTime = ruleData.startTime?.let { DateTime(it) }
            // End is null when either the start time or the duration is missing.
            rule.endDateTime = ruleData.duration?.let { rule.startDateTime?.plus(it) }
            rule.originalTimeZone = ruleData.eventTimeZoneName?.let { DateTimeZone.forID(it) }
            rule.recurrenceRule = ruleData.recurrence?.let { parseRRuleFromString((it)) }
            // Only the weekday of each BYDAY entry is kept; any ordinal on it is dropped.
            rule.recurrenceRule?.let {
                rule.recurrenceDays = HashSet()
                (it.value as Recurrence).byDay.forEach { byDay ->
                    (rule.recurrenceDays as HashSet<DayOfWeek>).add(byDay.day)
                }
            }
            // The type follows whether recurrence text is present, not whether it parsed, so
            // unparseable text still gives Recurring with a null recurrenceRule.
            rule.type = if (ruleData.recurrence == null) ScheduleType.Temporary else ScheduleType.Recurring

            return rule
        }

        /**
         * Use a generic LockPinCredentialSchedules object passed from lock and create a rule
         */
        internal fun fromCredentialSchedules(ruleData: RuleScheduleData.LockPinCredentialSchedules): Rule {
            val rule = Rule()

            // Matched case-sensitively against the lowercase constants; any other value leaves
            // times and rule unset.
            when (ruleData.accessType) {
                ScheduleType.RECURRING -> {
                    if (ruleData.iCalSchedule != null) {
                        // iCalSchedule takes precedence over schedule and recurrence; only the
                        // first calendar and its first event are read.
                        val calendar = Biweekly.parse(ruleData.iCalSchedule).first()
                        val events = calendar.events
                        if (events.isNotEmpty()) {
                            val event = events[0]
                            val timezones = calendar.timezoneInfo
                            rule.startDateTime = getDateTime(event.dateStart, timezones)
                            rule.endDateTime = getDateTime(event.dateEnd, timezones)
                            rule.recurrenceRule = event.recurrenceRule
                            // The lock zone is the one assigned to the event's DTSTART.
                            // A UTC start maps to UTC and a floating start to the default zone.
                            val assignment = timezones.getTimezone(event.dateStart)
                            rule.originalTimeZone = when {
                                assignment != null -> DateTimeZone.forTimeZone(assignment.timeZone)
                                timezones.isFloating(event.dateStart) -> DateTimeZone.getDefault()
                                else -> DateTimeZone.UTC
                            }
                        }
                    } else {
                        if (ruleData.schedule != null && ruleData.schedule.isNotEmpty()) {
                            // The start seconds sit between "STARTSEC=" and the first ';'.
                            val startSecStart = ruleData.schedule.indexOf("STARTSEC=")
                            val startEndSemiColon = ruleData.schedule.indexOf(';')
                            if (startSecStart > -1) {
                                val startSec = ruleData.schedule.substring(
                                        startSecStart + "STARTSEC=".length,
                                        startEndSemiColon).toInt()
                                // Seconds are offsets from today's midnight in the default zone;
                                // STARTSEC=3600 gives 01:00 today.
                                rule.startDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(startSec)
                            }
                            // the end value follows a 7-character key after the ';'
                            val endSec = ruleData.schedule.substring(
                                    startEndSemiColon + 1 + 7,
                                    ruleData.schedule.length).toInt()
                            rule.endDateTime = DateTime.now().withTimeAtStartOfDay().plusSeconds(endSec)
                        }
                        // A null recurrence yields the weekly-on-Monday default.
                        rule.recurrenceRule = parseRRuleFromString(ruleData.recurrence)
                    }
                    rule.recurrenceRule?.let {
                        rule.recurrenceDays = HashSet()
                        (it.value as Recurrence).byDay.forEach { byDay ->
                            (rule.recurrenceDays as HashSet<DayOfWeek>).add(byDay.day)
                        }
                    }
                }
                ScheduleType.TEMPORARY -> {
                    rule.startDateTime = ruleData.startTime?.let { DateTime(it) }
                    rule.endDateTime = ruleData.duration?.let { rule.startDateTime?.plus(it) }
                }
            }

            // Unlike the match above, this is case-insensitive; unmatched text becomes Unknown,
            // and a null accessType leaves type null.
            ruleData.accessType?.let { rule.type = ScheduleType.valueOf(it) }
            rule.credentialAccessType = CredentialAccessType.translate(ruleData.type)

            return rule
        }
    }
}
