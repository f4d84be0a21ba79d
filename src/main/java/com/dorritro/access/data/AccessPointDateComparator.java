/*
 * Orders reservations by their end instant, earliest first, using Joda's DateTime comparison.
 */
package com.dorritro.access.data;

import java.util.Comparator;

public class AccessPointDateComparator implements Comparator<AccessPointEvent> {
    @Override
    public int compare(AccessPointEvent accessPointEvent, AccessPointEvent otherEvent) {
        return accessPointEvent.endsAt.compareTo(otherEvent.endsAt);
    }
}
