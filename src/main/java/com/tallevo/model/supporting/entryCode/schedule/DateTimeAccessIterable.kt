/*
 * Lists the occurrences of a recurrence rule as Joda DateTimes. The start is moved into the given
 * zone and handed with the rule to the biweekly recurrence factory, and each Date it produces is
 * converted back into a DateTime in that zone.
 */
package com.tallevo.model.supporting.entryCode.schedule

import biweekly.property.RecurrenceRule
import biweekly.util.com.google.ical.compat.javautil.DateIterable
import biweekly.util.com.google.ical.compat.javautil.DateIterator
import biweekly.util.com.google.ical.compat.javautil.DateIteratorFactory
import biweekly.util.com.google.ical.iter.RecurrenceIteratorFactory
import biweekly.util.com.google.ical.values.DateTimeValueImpl

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class DateTimeAccessIterable
constructor(startDateTime: DateTime, rrule: RecurrenceRule, timezone: DateTimeZone) : Iterable<DateTime> {

    private var startDateTime: DateTime
    private val timezone: DateTimeZone
    private val rruleIterable: DateIterable

    init {
        this.timezone = timezone
        this.startDateTime = startDateTime.withZone(timezone)

        // Seconds are set to zero, so a start of 09:30:45 seeds the rule at 09:30:00.
        val dateTimeValue = DateTimeValueImpl(this.startDateTime.year,
                this.startDateTime.monthOfYear,
                this.startDateTime.dayOfMonth,
                this.startDateTime.hourOfDay,
                this.startDateTime.minuteOfHour,
                0)

        val iterable = RecurrenceIteratorFactory
                .createRecurrenceIterable(rrule.value, dateTimeValue, timezone.toTimeZone())
        rruleIterable = DateIteratorFactory.createDateIterable(iterable)
    }

    // Each call wraps a fresh iterator, so the sequence can be walked more than once.
    override fun iterator(): Iterator<DateTime> = DateTimeIteratorWrapper(rruleIterable)

    private inner class DateTimeIteratorWrapper(original: DateIterable) : Iterator<DateTime> {
        private val original: DateIterator = original.iterator()

        override fun hasNext(): Boolean = original.hasNext()

        // The Date is an instant: it is read as UTC and then shown in the schedule's zone, which
        // leaves the moment unchanged.
        override fun next(): DateTime = DateTime(original.next(), DateTimeZone.UTC).withZone(timezone)
    }
}
