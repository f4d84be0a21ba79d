package com.tallevo.model.supporting.credentials.schedule

import biweekly.ICalVersion
import biweekly.ICalendar
import biweekly.component.VEvent
import biweekly.io.TimezoneAssignment
import biweekly.io.TimezoneInfo
import biweekly.io.text.ICalWriter
import biweekly.property.DateEnd
import biweekly.property.DateOrDateTimeProperty
import biweekly.property.DateStart
import biweekly.property.RecurrenceRule
import biweekly.util.DayOfWeek
import biweekly.util.Frequency
import biweekly.util.Recurrence

import java.io.StringWriter
import java.util.regex.Pattern

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Tells the credential when it's valid using an ical String with an RRULE.
 */
abstract class AbstractSchedule {

    abstract var startDateTime: DateTime?
    abstract var endDateTime: DateTime?
    abstract var recurrenceDays: Set<DayOfWeek>?

    /**
     * Produces an ical String with an RRULE representing the repeating time slots.
     */
    internal fun getRFC5545String(dateTimeZone: DateTimeZone): String {
        // Day That This Recurrence Starts On
        val vEvent = VEvent()
        // withZone keeps the same instant, so toDate is unaffected. The zone only changes how the
        // time is written out, through the default timezone set below.
        val dateStart = startDateTime?.withZone(dateTimeZone)?.toDate()
        vEvent.setDateStart(DateStart(dateStart))
        val dateEnd = endDateTime?.withZone(dateTimeZone)?.toDate()
        vEvent.setDateEnd(DateEnd(dateEnd))

        // What Frequency is This Event?
        val recurrence = Recurrence.Builder(Frequency.WEEKLY)
                .interval(1)
                .byDay(recurrenceDays)
                .build()
        vEvent.setRecurrenceRule(RecurrenceRule(recurrence))

        // Produce iCal Object to write to String
        val iCalendar = ICalendar()
        iCalendar.setProductId("//Sample Vendor//Android//11.9.1")
        iCalendar.addEvent(vEvent)
        val tzAssignment = TimezoneAssignment(dateTimeZone.toTimeZone(), dateTimeZone.id)
        // Makes the writer express the start and end in this zone instead of UTC.
        iCalendar.timezoneInfo.defaultTimezone = tzAssignment

        // Any write failure gives an empty string, so callers must treat an empty result as
        // failure.
        try {
            val result: String = StringWriter().use { stringWriter ->
                ICalWriter(stringWriter, ICalVersion.V2_0).use { iCalWriter ->
                    iCalWriter.write(iCalendar)
                    stringWriter.toString()
                }
            }
            return result
        } catch (e: Exception) {
        }
        return ""
    }

    companion object {

        /**
         * Pull the RRULE property from an iCal String.
         */
        protected val PATTERN_RRULE = Pattern.compile("(RRULE:.*)")
        fun extractRRuleFromRFC5545String(rfc5545String: String): String {
            val matcher = PATTERN_RRULE.matcher(rfc5545String)
            // -1 marks "no match yet".
            var startIndex: Int = -1
            var endIndex: Int = -1
            // Only the last match is kept. `.*` stops at a line break, so only the rest of the
            // RRULE line is taken.
            while (matcher.find()) {
                startIndex = matcher.start()
                endIndex = matcher.end()
            }

            // Non-negative Result in Addition - Means The Regex Found Something
            if (startIndex + endIndex >= 0) {
                return rfc5545String.substring(startIndex, endIndex)
            }

            // Failure If We've Reached This Point!
            throw RuntimeException("Error - no RRule in the ICal String!")
        }

        /**
         * More concise method for getting a joda date out of one of the events.
         *
         * @param dateOrDateTimeProperty the event you want to get the date out of
         * @param timezoneInfo           we assume the timezone info is in the ICal calendar
         * @return a non-null DateTime object representing the event's date and time in the corresponding time zone.
         * In case your file doesn't specify a time zone, we will assume UTC.
         */
        fun getDateTime(dateOrDateTimeProperty: DateOrDateTimeProperty, timezoneInfo: TimezoneInfo): DateTime {
            // The property's own zone wins, then the calendar default, then UTC.
            val tzaForEvent = timezoneInfo.getTimezone(dateOrDateTimeProperty)
            val tzaDefault = timezoneInfo.defaultTimezone
            val timeZone: DateTimeZone = if (tzaForEvent != null) {
                DateTimeZone.forTimeZone(tzaForEvent.timeZone)
            } else if (tzaDefault != null) {
                DateTimeZone.forTimeZone(tzaDefault.timeZone)
            } else {
                DateTimeZone.UTC
            }
            return DateTime(dateOrDateTimeProperty.value, timeZone)
        }
    }
}
