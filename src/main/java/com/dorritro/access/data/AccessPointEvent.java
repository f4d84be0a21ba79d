/*
 * Plain data holder for a reservation-like event on an access point, together with a check of
 * whether it is in progress now.
 */
package com.dorritro.access.data;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

public final class AccessPointEvent {
    public String accessPointEventId;
    public String accessPointId;
    public DateTime endsAt;
    public DateTime startsAt;
    public State state;

    public enum State {
        RESERVED
    }

    /**
     * The comparison is by instant, so the zone does not change the result. The check is strict,
     * so an event is inactive at exactly startsAt or endsAt.
     */
    public Boolean isActive(String timezoneString) {
        DateTimeZone timezone = DateTimeZone.forID(timezoneString);
        DateTime now = new DateTime(timezone);
        ISODateTimeFormat.dateTime().withZone(timezone);
        return now.isAfter(this.startsAt) && now.isBefore(this.endsAt);
    }
}
