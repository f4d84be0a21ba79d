/*
 * Turns a current-user GraphQL response into the app's data objects and merges them into a map of
 * access points keyed by access point id that the caller supplies. processGraphQLQuery builds one
 * AccessPoint per distinct favorite, gives each assigned access key to every mapped point on the
 * key's property, attaches that key's sorted reservations, picks an active one, and finally drops
 * points left without keys. The overloaded from methods copy fields one by one, mapping GraphQL
 * enums by passing their raw value to the model enum's valueOf.
 */
package com.dorritro.access.data;

import com.apollographql.apollo.api.Response;
import com.dorritro.access.graphql.CurrentUserQuery;
import com.dorritro.access.graphql.fragment.AccessKeyFragment;
import com.dorritro.access.graphql.type.TimetableRuleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GraphQLDataUtils {

    /**
     * Mutates accessPoints in place: entries the caller already put there also receive keys and
     * may be pruned, while a null data payload leaves the map untouched.
     */
    public static void processGraphQLQuery(Response<CurrentUserQuery.Data> dataResponse,
                                           HashMap<String, AccessPoint> accessPoints) {
        CurrentUserQuery.Data data = dataResponse.data();

        if (data != null) {
            List<CurrentUserQuery.AssignedAccessKey> accessKeys = data.currentUser().assignedAccessKeys();
            List<CurrentUserQuery.FavoritesByUserId> favoritesByUserId = data.currentUser().favoritesByUserId();

            // One User instance is built from the same response and shared by every favorite
            // access point created below.
            User user = from(dataResponse);

            HashMap<String, CurrentUserQuery.FavoritesByUserId> doorsFavoritesMap = new HashMap<>();

            // Add favorites
            for (CurrentUserQuery.FavoritesByUserId favorite : favoritesByUserId) {
                // The first favorite seen for an access point id wins and later duplicates are
                // skipped, but put still replaces any entry the caller's map already held under
                // that id.
                if (!doorsFavoritesMap.containsKey(favorite.accessPointId())) {
                    doorsFavoritesMap.put(favorite.accessPointId(), favorite);
                    AccessPoint accessPoint = from(favorite.accessPoint(), favorite.position());
                    accessPoint.user = user;
                    accessPoints.put(accessPoint.accessPointId, accessPoint);
                }
            }

            // Add assigned access keys.
            for (CurrentUserQuery.AssignedAccessKey assignedAccessKey : accessKeys) {
                List<AccessKeyFragment.AccessPointEventsByAccessKeyId> accessPointEvents = assignedAccessKey.fragments().accessKeyFragment().accessPointEventsByAccessKeyId();
                // One reservation list is built per key, holding events for all of the key's
                // access points, and the same list object is handed to every matching point below.
                List<AccessPointEvent> doorReservations = new ArrayList<>();
                for (AccessKeyFragment.AccessPointEventsByAccessKeyId doorEvent : accessPointEvents) {
                    AccessPointEvent reservation = from(doorEvent);
                    doorReservations.add(reservation);
                }

                AccessKey key = from(assignedAccessKey.fragments().accessKeyFragment());

                for (Map.Entry<String, AccessPoint> entry : accessPoints.entrySet()) {
                    AccessPoint accessPoint = entry.getValue();
                    // A point matches when it is on the key's property and either the key is STAFF
                    // or the point is not staff-only; for example, a non-staff key on property p1
                    // reaches only p1's points whose staffAccessOnly is false.
                    if ((accessPoint.propertyId.equals(key.propertyId)) && (
                            key.type.equals(AccessKey.Type.STAFF) || !accessPoint.staffAccessOnly)) {
                        accessPoint.accessKeys.add(key);

                        // Attach the sorted reservations and pick the active one for this access point.
                        Collections.sort(doorReservations, new AccessPointDateComparator());
                        // When several keys match one point, the last matching key's reservations
                        // and active reservation replace those set by earlier keys.
                        accessPoint.reservations = doorReservations;
                        // Cleared first so a point keeps no active reservation from an earlier key
                        // when this key has none active for it.
                        accessPoint.activeReservation = null;

                        for (AccessPointEvent doorReservation : doorReservations) {
                            // The shared list covers every access point of the key, so only events
                            // for this point may become its active reservation; the first active
                            // one in sorted order is taken.
                            if (doorReservation.accessPointId.equals(accessPoint.accessPointId)) {
                                if (doorReservation.isActive(accessPoint.timezone)) {
                                    accessPoint.activeReservation = doorReservation;
                                    break;
                                }
                            }
                        }
                        entry.setValue(accessPoint);
                    }
                }
            }

            // Drop access points that have no access keys.
            Iterator<Map.Entry<String, AccessPoint>> iterator = accessPoints.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, AccessPoint> entry = iterator.next();
                AccessPoint accessPoint = entry.getValue();
                if (accessPoint.accessKeys.isEmpty()) {
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that map.remove would cause during iteration.
                    iterator.remove();
                }
            }
        }
    }

    /* Convert GraphQL types to data types */
    public static AccessPoint from(CurrentUserQuery.AccessPoint accessPoint, Integer position) {
        // Starts the point with an empty accessKeys list, which processGraphQLQuery relies on when
        // it adds keys and when it prunes empty points.
        AccessPoint doorPoint = new AccessPoint();
        doorPoint.accessPointId = accessPoint.accessPointId();
        doorPoint.name = accessPoint.friendlyName();
        doorPoint.timezone = accessPoint.timezone();
        doorPoint.reservationOnly = accessPoint.reservationOnly();
        doorPoint.staffAccessOnly = accessPoint.staffAccessOnly();
        doorPoint.proximityRestriction = accessPoint.proximityRestriction();

        CurrentUserQuery.Property property = accessPoint.property();
        doorPoint.propertyName = property.name();
        doorPoint.propertyId = property.propertyId();
        doorPoint.timeout = accessPoint.accessTimeout();
        doorPoint.position = position;

        CurrentUserQuery.Image image = accessPoint.image();
        // The image is optional; without it imageCloudId stays unset.
        if (image != null) {
            doorPoint.imageCloudId = image.cloudId();
        }

        doorPoint.accessKeys = new ArrayList<>();
        doorPoint.timetable = new ArrayList<>();
        List<CurrentUserQuery.Timetable> timetable = accessPoint.timetable();
        // A null timetable leaves the point with an empty rule list rather than null.
        if (timetable != null) {
            for (CurrentUserQuery.Timetable tableItem : timetable) {
                Rule rule = from(tableItem);
                doorPoint.timetable.add(rule);
            }
        }

        return doorPoint;
    }

    /**
     * Key timetables may omit days and type, which then stay null; state and the date range are
     * never set by this overload.
     */
    public static Rule from(AccessKeyFragment.Timetable timetable) {
        Rule rule = new Rule();
        List<Integer> days = timetable.days();
        if (days != null) {
            rule.days = new ArrayList<>(days);
        }
        rule.start = timetable.start();
        rule.end = timetable.end();
        TimetableRuleType ruleType = timetable.type();
        if (ruleType != null) {
            // valueOf throws IllegalArgumentException if the raw value is not exactly ALLOWANCE or
            // RESTRICTION.
            rule.type = Rule.TimetableRuleType.valueOf(ruleType.rawValue());
        }
        return rule;
    }

    /**
     * Unlike the key-fragment overload, this one also fills state and the date range, and copies
     * days into a new list.
     */
    public static Rule from(CurrentUserQuery.Timetable timetable) {
        Rule rule = new Rule();
        List<Integer> days = timetable.days();
        rule.days = new ArrayList<>(days);
        rule.start = timetable.start();
        rule.end = timetable.end();
        rule.type = Rule.TimetableRuleType.valueOf(timetable.type().rawValue());
        rule.state = Rule.TimetableRuleState.valueOf(timetable.state().rawValue());
        rule.startDate = timetable.startDate();
        rule.endDate = timetable.endDate();
        return rule;
    }

    public static AccessKey from(AccessKeyFragment fragment) {
        AccessKey key = new AccessKey();
        key.accessKeyId = fragment.accessKeyId();

        // Each valueOf throws IllegalArgumentException when the GraphQL raw value has no model
        // constant of the same name.
        key.type = AccessKey.Type.valueOf(fragment.type().rawValue());
        key.accessFrequency = AccessKey.Frequency.valueOf(fragment.accessFrequency().rawValue());
        key.activatesAt = fragment.activatesAt();
        key.activationStatus = AccessKey.ActivationStatus.valueOf(fragment.activationStatus().rawValue());
        key.revokedAt = fragment.revokedAt();
        key.propertyId = fragment.propertyId();
        key.expiresAt = fragment.expiresAt();

        key.timetable = new ArrayList<>();
        List<AccessKeyFragment.Timetable> timetable = fragment.timetable();
        if (timetable != null) {
            for (AccessKeyFragment.Timetable item : timetable) {
                key.timetable.add(from(item));
            }
        }

        return key;
    }

    /**
     * Returns null when the response has no data; only the user id and roles are filled, and the
     * contact fields stay unset.
     */
    public static User from(Response<CurrentUserQuery.Data> response) {
        User user = new User();

        List<UserRole> userRoles = new ArrayList<>();

        CurrentUserQuery.Data data = response.data();
        if (data != null) {
            user.userId = data.currentUser().userId();

            for (CurrentUserQuery.UserRole userRole : data.currentUser().userRoles()) {
                userRoles.add(new UserRole(
                        userRole.userId(),
                        userRole.userRoleId(),
                        UserRole.Role.valueOf(userRole.type().rawValue()),
                        userRole.scopedPropertyId()
                ));
            }

            user.roles = userRoles;

            return user;
        } else {
            return null;
        }
    }

    public static AccessPointEvent from(AccessKeyFragment.AccessPointEventsByAccessKeyId doorEvent) {
        AccessPointEvent accessPointEvent = new AccessPointEvent();
        accessPointEvent.accessPointEventId = doorEvent.accessPointEventId();
        accessPointEvent.accessPointId = doorEvent.accessPointId();
        // Maps the state string straight to the model enum by name, so an unknown value throws.
        accessPointEvent.state = AccessPointEvent.State.valueOf(doorEvent.state());
        accessPointEvent.startsAt = doorEvent.startsAt();
        accessPointEvent.endsAt = doorEvent.endsAt();
        return accessPointEvent;
    }

}
