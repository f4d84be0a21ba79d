/*
 * Base for weekly access schedules: subclasses supply the start, the end and the recurring
 * weekdays, and getRFC5545String turns them into iCalendar text holding one weekly event in a
 * given zone. The companion helpers work in the other direction. They pull the RRULE line out of
 * such text and convert a parsed start or end property into a Joda DateTime.
 */
package com.tallevo.model.supporting.entryCode.schedule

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

abstract class AbstractSchedule {
    companion object {
        /**
         * The dot stops at a line break, so each match spans a single RRULE line.
         */
        protected val PATTERN_RRULE = Pattern.compile("(RRULE:.*)")

        fun extractRRuleFromRFC5545String(rfc5545String: String): String {
            var startIndex = -1
            var endIndex = -1
            val matcher = PATTERN_RRULE.matcher(rfc5545String)

            // Keeps the last RRULE line found
            while (matcher.find()) {
                startIndex = matcher.start()
                endIndex = matcher.end()
            }

            // With no match both indices stay -1, so the sum is -2 and the call throws before
            // substring is reached.
            if (startIndex + endIndex < 0) throw RuntimeException("Error - no RRule in the ICal String!")

            return rfc5545String.substring(startIndex, endIndex)
        }

        fun getDateTime(startOrEnd: DateOrDateTimeProperty, timezoneInfo: TimezoneInfo): DateTime {

            // Zone priority is the property's own assignment, then the calendar default, then UTC
            // when neither exists.
            val timezoneAssignment = timezoneInfo.getTimezone(startOrEnd) ?: timezoneInfo.defaultTimezone

            val timezoneZone: DateTimeZone = if (timezoneAssignment == null) {
                DateTimeZone.UTC
            } else {
                val timezone = timezoneAssignment.timeZone
                DateTimeZone.forTimeZone(timezone)
            }

            return DateTime(startOrEnd.value, timezoneZone)
        }
    }

    abstract var startDateTime: DateTime?
    abstract var endDateTime: DateTime?
    abstract var recurrenceDays: Set<DayOfWeek>?

    protected fun getRFC5545String(dateTimeZone: DateTimeZone): String {
        val vEvent = VEvent()
        vEvent.setDateStart(DateStart(startDateTime?.withZone(dateTimeZone)?.toDate()))

        vEvent.setDateEnd(DateEnd(endDateTime?.withZone(dateTimeZone)?.toDate()))

        // The rule repeats every week on the given weekdays and sets no count or end date, so it
        // runs indefinitely.
        val recurrenceRule = RecurrenceRule(Recurrence
                .Builder(Frequency.WEEKLY)
                .interval(1)
                .byDay(recurrenceDays)
                .build())

        vEvent.setRecurrenceRule(recurrenceRule)

        val iCalendar: ICalendar = ICalendar()
        iCalendar.setProductId("//Example Vendor//Android//11.4.1")

        iCalendar.addEvent(vEvent)
        val calendarTimezone = dateTimeZone.toTimeZone()
        val timezoneAssignment = TimezoneAssignment(calendarTimezone, dateTimeZone.id)
        iCalendar.getTimezoneInfo().defaultTimezone = timezoneAssignment

        // Any failure while writing yields an empty string, so callers must treat empty output as
        // a failed conversion.
        return try {
            StringWriter().use { sw ->
                ICalWriter(sw, ICalVersion.V2_0).use { writer ->
                    writer.write(iCalendar)
                    sw.toString()
                }
            }
        } catch (exception: Exception) {
            ""
        }
    }
}
