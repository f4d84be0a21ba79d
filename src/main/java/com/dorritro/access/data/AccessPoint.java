/*
 * Holds one access point, such as a door, with its user, reservations, weekly rules and keys, and
 * derives the text and availability shown for it. Role checks match the user's roles against this
 * point's propertyId. extraText uses the reservation text when a reservation is required and
 * cannot be bypassed, and otherwise falls back to timetable rules filtered for the current weekday
 * and date. Time-based checks use the current time in the point's own timezone, taken from
 * WidgetUtils. Points sort by their position field.
 */
package com.dorritro.access.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dorritro.access.Constants;
import com.dorritro.access.widget.ChirpAppWidgetProvider;
import com.dorritro.access.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class AccessPoint implements Comparable<AccessPoint> {
    public String accessPointId;
    public String propertyId;
    public String name;
    public String propertyName;
    public String clientName;
    public String imageCloudId;
    public int position;
    public Boolean proximityRestriction;
    public Boolean reservationOnly;
    public Boolean staffAccessOnly;
    public User user;
    public List<AccessPointEvent> reservations;
    public AccessPointEvent activeReservation;
    public String timezone;
    public ArrayList<Rule> timetable;
    public ArrayList<AccessKey> accessKeys;

    public boolean locking;
    public Integer timeout;
    public Integer autoLockingIn;

    /**
     * The base URL can be overridden by the access.imageBaseUrl system property. With no cloud id,
     * the result is null.
     */
    private String imageURL () {

        String imageUrl = null;

        if (this.imageCloudId != null) {
            imageUrl = System.getProperty("access.imageBaseUrl", Constants.CLOUDINARY_BASE_URL) + this.imageCloudId;
        }

        return imageUrl;

    }

    /**
     * Downloads synchronously on the calling thread, using the shared OkHttp client on
     * ChirpAppWidgetProvider.
     */
    public Bitmap imageBitmap () {

        Bitmap bitmap = null;

        try {

            Request request = new Request.Builder()
                    .url(this.imageURL())
                    .build();
            try (Response response = ChirpAppWidgetProvider.client.newCall(request).execute()) {
                // The response body must decode to a BitmapDrawable. Otherwise the cast fails and
                // the catch below returns null.
                Drawable drawable = Drawable.createFromStream(response.body().byteStream(), "src name");
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }

        } catch (Exception e) {
            // Any failure, whether a missing URL, a network error or an undecodable body, yields
            // null rather than an exception.
            return null;
        }

        return bitmap;

    }

    /**
     * Reservation-only points still return true for users holding a MAINTENANCE, PROPERTY_MANAGER
     * or INTEGRATOR role on this same property. Points that do not require reservations always
     * return true.
     */
    public Boolean canBypassReservation () {
        // Only return false if not a maintenance/integrator user for property
        if (this.reservationOnly) {
            // get user roles that match property and role type
            List<UserRole> roles = this.user.roles;
            List<UserRole> maintenance = new ArrayList<>();
            List<UserRole> integrators = new ArrayList<>();

            for (UserRole role: roles) {
                if (this.propertyId.equals(role.propertyId) && (role.role == UserRole.Role.MAINTENANCE || role.role == UserRole.Role.PROPERTY_MANAGER)) {
                    maintenance.add(role);
                }
                if (this.propertyId.equals(role.propertyId) && role.role == UserRole.Role.INTEGRATOR) {
                    integrators.add(role);
                }
            }

            // An integrator role alone is enough to bypass a reservation, although it does not
            // count toward 24/7 access in canAccess247.
            if (integrators.size() > 0) {
                return true;
            }

            return maintenance.size() > 0;
        }
        return true;
    }

    /**
     * True only when the user has a MAINTENANCE or PROPERTY_MANAGER role whose propertyId equals
     * this point's.
     */
    public Boolean canAccess247 () {
        // get user roles that match property and role type
        List<UserRole> roles = this.user.roles;
        List<UserRole> maintenance = new ArrayList<>();

        for (UserRole role: roles) {
            if (this.propertyId.equals(role.propertyId) && (role.role == UserRole.Role.MAINTENANCE || role.role == UserRole.Role.PROPERTY_MANAGER)) {
                maintenance.add(role);
            }
        }

        return maintenance.size() > 0;
    }

    public void setAutoLockingIn (Integer locking) {
        this.autoLockingIn = locking;
    }

    /**
     * While locking, this shows the countdown value set through setAutoLockingIn, for example
     * "Locking in 5"; otherwise it shows the property name.
     */
    public String subText () {
        return this.locking ? "Locking in " + this.autoLockingIn : this.propertyName;
    }

    public String extraText () {

        Boolean bypass = this.canBypassReservation();

        // If maintenance access, return the availability text
        if (reservationOnly && !bypass) {

            if (reservations.size() <= 0) {
                return "Reservation Only";
            } else {
                // Reservations that start within one minute of the current merged end extend that
                // end. For example, 10:00–11:00, 11:00–12:00 and 12:30–13:00 give an end of 12:00,
                // because the third reservation's 30-minute gap exceeds 60000 ms.
                long aMinute = 1000 * 60;

                // Extend the end time over reservations that follow within the gap
                DateTime trustEndsAt = reservations.get(0).endsAt;
                for (Integer i = 1; i < reservations.size(); i ++) {
                    AccessPointEvent reservation = reservations.get(i);
                    long gap = reservation.startsAt.getMillis() - trustEndsAt.getMillis();
                    if (gap <= aMinute) {
                        trustEndsAt = reservation.endsAt;
                    }
                }
                // Both times are formatted in the point's timezone, for example "Expires 03/14
                // 2:30 PM".
                DateTimeZone zone = DateTimeZone.forID(this.timezone);
                DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd h:mm a").withZone(zone);

                // During an active reservation the merged end is shown; otherwise the first
                // reservation's start is shown.
                if (this.hasActiveReservation()) {
                    return "Expires " + formatter.print(trustEndsAt);
                } else {
                    return "Activates " + formatter.print(reservations.get(0).startsAt);
                }

            }

        }

        // regular availability text
        return this.getAvailabilityText();

    }

    /**
     * 24/7 roles skip the schedule check entirely. Everyone else is checked by WidgetUtils against
     * the current time in this point's timezone.
     */
    public boolean isAvailable () {
        if (this.canAccess247()) {
            return true;
        }
        DateTime currentDate = WidgetUtils.currentDate(this.timezone);
        return WidgetUtils.isFavoriteAllowed(this, currentDate);
    }

    /**
     * An empty timetable, or no rules applying today, means "Open 24 Hours". If none of today's
     * rules set any text, the method returns the empty text it started with.
     */
    private String getAvailabilityText () {

        if (this.timetable.isEmpty()) {
            return "Open 24 Hours";
        }

        // Get current date time to go through this
        DateTime currentDate = WidgetUtils.currentDate(this.timezone);

        // If controlled - allow - return time window
        // If controlled - all day - open 24 hours
        // If lockdown - return closed
        ArrayList<Rule> timetables = this.getTodayTimetables();

        String text = "";

        if (timetables.size() > 0) {
            for (Rule timetable : timetables) {

                // First do the date check and if current date is between the lockdown - return closed
                if (timetable.state == Rule.TimetableRuleState.LOCKDOWN) {
                    // The dates are parsed as ISO strings, and the check is strict, so a time
                    // exactly at the start or end of a lockdown does not count as closed.
                    DateTime start = new DateTime(timetable.startDate);
                    DateTime end = new DateTime(timetable.endDate);
                    if (currentDate.isAfter(start) && currentDate.isBefore(end)) {
                        return "Closed";
                    }
                }

                // Check if there's a controlled and use that returning the time
                // If it's all day it overrides the unlocked but not the closed

                if (timetable.state == Rule.TimetableRuleState.UNLOCKED) {
                    // Once "Unlocked" is set, later controlled rules cannot replace it. An
                    // unlocked rule, however, does replace text that an earlier controlled rule
                    // wrote.
                    if (WidgetUtils.isAccessPointDateAllowedInRule(currentDate, timetable)) {
                        text = "Unlocked";
                    }
                }

                if (timetable.state == Rule.TimetableRuleState.CONTROLLED) {
                    String startString = timetable.start;
                    String endString = timetable.end;

                    // A controlled rule from 00:00 to 00:00 covers the whole day
                    if (!startString.equals("00:00") || !endString.equals("00:00")) {
                        LocalTime start = WidgetUtils.getTimeByString(startString);
                        LocalTime end = WidgetUtils.getTimeByString(endString);
                        if (!text.equals("Unlocked")) text = WidgetUtils.getAvailabilityTextFromTime(start, end);
                    } else {
                        if (!text.equals("Unlocked")) text = "Open 24 Hours";
                    }
                }
            }
            return text;
        } else {
            return "Open 24 Hours";
        }

    }

    /**
     * Keeps the rules whose days include today's Joda weekday, where 1 is Monday and 7 is Sunday.
     * ALLOWANCE rules are kept as they are. Any other rule is kept only while the current time
     * lies strictly between its start and end dates.
     */
    private ArrayList<Rule> getTodayTimetables () {
        ArrayList<Rule> filtered = new ArrayList<>();
        DateTime currentDate = WidgetUtils.currentDate(this.timezone);
        int dayOfWeek = currentDate.getDayOfWeek();

        // Weekly Rule
        for (Rule rule: this.timetable) {
            if (rule.days.contains(dayOfWeek)) {
                filtered.add(rule);
            }
        }

        ArrayList<Rule> dated = new ArrayList<>();

        // By date Rule
        for (Rule rule: filtered) {
            if (rule.type.equals(Rule.TimetableRuleType.ALLOWANCE)) {
                dated.add(rule);
            } else {
                // Do the date check here for lockdowns
                String startDateString = rule.startDate;
                String endDateString = rule.endDate;

                // Non-allowance rules must carry dates in this exact pattern with a numeric
                // offset. A date that does not match makes parse throw.
                DateTime start = DateTime.parse(startDateString, DateTimeFormat.forPattern("yyyy-MM-dd\'T\'HH:mm:ss.SSSZ"));
                DateTime end = DateTime.parse(endDateString, DateTimeFormat.forPattern("yyyy-MM-dd\'T\'HH:mm:ss.SSSZ"));

                DateTime currentDateForLockdown = WidgetUtils.currentDate(this.timezone);
                if (currentDateForLockdown.isAfter(start) && currentDateForLockdown.isBefore(end)) {
                    dated.add(rule);
                }
            }
        }

        return dated;
    }

    public boolean hasActiveReservation () {
        if (this.activeReservation != null) {
            return this.activeReservation.isActive(this.timezone);
        }
        return false;
    }

    /**
     * Sorts in ascending order of position. Equal positions compare as 0, and the sign is chosen
     * by comparison rather than subtraction.
     */
    @Override
    public int compareTo(AccessPoint accessPoint) {
        if (this.position == accessPoint.position) return 0;
        return this.position > accessPoint.position ? 1 : -1;
    }
}
