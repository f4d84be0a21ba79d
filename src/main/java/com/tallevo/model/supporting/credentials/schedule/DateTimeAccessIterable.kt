/*
 * Expands a recurrence rule into a sequence of occurrence times, anchored at a start time and
 * evaluated in a given zone. The constructor converts the start into that zone and seeds the
 * biweekly recurrence expansion with its local fields. Each iterator() call wraps a fresh library
 * iterator. The wrapper turns every Date the library produces into a Joda DateTime shown in the
 * same zone. Iteration ends only when the rule itself ends.
 */
package com.tallevo.model.supporting.credentials.schedule

import biweekly.property.RecurrenceRule
import biweekly.util.com.google.ical.compat.javautil.DateIterable
import biweekly.util.com.google.ical.compat.javautil.DateIterator
import biweekly.util.com.google.ical.compat.javautil.DateIteratorFactory
import biweekly.util.com.google.ical.iter.RecurrenceIteratorFactory
import biweekly.util.com.google.ical.values.DateTimeValueImpl

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class DateTimeAccessIterable(startDateTime: DateTime,
                             rrule: RecurrenceRule,
                             private val timezone: DateTimeZone) : Iterable<DateTime> {
    private var startDateTime: DateTime
    private val rruleIterable: DateIterable

    init {
        // Conversion happens first because the seed below is built from local wall-clock fields,
        // which must belong to the zone the rule is evaluated in.
        this.startDateTime = startDateTime.withZone(timezone)

        // Seconds and milliseconds of the start are dropped, so a start of 09:15:42 seeds the rule
        // at 09:15:00.
        val rruleIt = RecurrenceIteratorFactory.createRecurrenceIterable(rrule.value,
                                                                         DateTimeValueImpl(this.startDateTime.year,
                                                                                           this.startDateTime.monthOfYear,
                                                                                           this.startDateTime.dayOfMonth,
                                                                                           this.startDateTime.hourOfDay,
                                                                                           this.startDateTime.minuteOfHour,
                                                                                           0),
                                                                         this.timezone.toTimeZone())

        rruleIterable = DateIteratorFactory.createDateIterable(rruleIt)
    }

    override fun iterator(): Iterator<DateTime> {
        return DateTimeIteratorWrapper(rruleIterable)
    }

    /**
     * hasNext simply mirrors the library iterator, so a rule with no COUNT or UNTIL keeps yielding
     * values without end.
     */
    private inner class DateTimeIteratorWrapper(original: DateIterable) : Iterator<DateTime> {
        private val original: DateIterator = original.iterator()

        override fun hasNext(): Boolean {
            return original.hasNext()
        }

        override fun next(): DateTime {
            // Building the DateTime in UTC and then calling withZone keeps the same instant and
            // changes only the zone it is shown in.
            return DateTime(original.next(), DateTimeZone.UTC).withZone(timezone)

        }
    }
}
