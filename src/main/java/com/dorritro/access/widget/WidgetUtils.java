/*
 * Decides whether a widget access point can be unlocked at a given instant, and keeps widget state
 * and session values in one private SharedPreferences file. isFavoriteAllowed first narrows the
 * access point's timetable to today's rules and checks them. If that passes, it still needs at
 * least one access key that is valid for the instant, checked through the key's status, type and,
 * for guests, its frequency and own timetable. Time windows come from "HH:mm" strings laid onto a
 * given day, and a window may run past midnight. The flag and string helpers share the same
 * preference file, so values written here, such as the waiting flag, are what
 * ChirpRemoteViewsFactory reads when its data set changes.
 */
package com.dorritro.access.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorritro.access.MainApplication;
import com.dorritro.access.R;
import com.dorritro.access.data.AccessKey;
import com.dorritro.access.data.AccessPoint;
import com.dorritro.access.data.DataUtils;
import com.dorritro.access.data.Rule;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WidgetUtils {
  private static final String TAG = "WidgetUtils";

  /**
   * Keys for the session values that updateApolloClient writes, isAuthenticated checks and
   * clearAuthentication resets.
   */
  private static final String CHIRP_ACCESS_TOKEN = "chirpAccessToken";
  private static final String AUGUST_ACCESS_TOKEN = "augustAccessToken";
  private static final String CHIRP_REFRESH_TOKEN = "chirpRefreshToken";
  private static final String CHIRP_TOKEN_EXPIRE_DATE = "sessionExpiresAt";
  private static final String CHIRP_USER_ID = "chirpUserId";
  private static final String AUGUST_USER_ID = "augustUserId";
  private static final String SMART_FOB_ENABLED = "smartFobMode";

  /**
   * Keys for widget display state kept in the same preference file as the session values.
   */
  private static final String SHARED_PREFERENCES_IS_BANNER_VISIBLE = "BANNER";
  private static final String SHARED_PREFERENCES_BANNER_TEXT = "BANNERTEXT";
  private static final String SHARED_PREFERENCES_BANNER_COLOR = "BANNERCOLOR";
  private static final String SHARED_PREFERENCES_WAITING = "WAITING";
  private static final String SHARED_PREFERENCES_LOADING = "LOADING";
  private static final String SHARED_PREFERENCES_UNLOCKING = "UNLOCKING";

  /**
   * DateTimeZone.forID throws IllegalArgumentException for a zone ID it does not recognise.
   */
  public static DateTime currentDate(String timezone) {
    return new DateTime(DateTimeZone.forID(timezone));
  }

  /**
   * Splits an "HH:mm" string on the colon and keeps the date and zone of date, replacing only its
   * time of day, with seconds and millis zero. For example, "22:30" on a Monday gives that Monday
   * at 22:30. A string without a colon throws ArrayIndexOutOfBoundsException, and non-digits throw
   * NumberFormatException.
   */
  private static DateTime getDateTimeByString(DateTime date, String time) {
    int hours = Integer.parseInt(time.split(":")[0]);
    int minutes = Integer.parseInt(time.split(":")[1]);
    return date.withTime(new LocalTime(hours, minutes));
  }

  /**
   * Same parsing as getDateTimeByString but with no date, so "07:05" gives 07:05:00.000.
   */
  public static LocalTime getTimeByString(String time) {
    int hours = Integer.parseInt(time.split(":")[0]);
    int minutes = Integer.parseInt(time.split(":")[1]);
    int seconds = 0;
    int millis = 0;
    return new LocalTime(hours, minutes, seconds, millis);
  }


  /**
   * Tests date against the window from start to end laid onto day. The start is included and the
   * end is excluded. When start and end are equal the window is empty, so "00:00" to "00:00"
   * always gives false here.
   */
  public static boolean isDateAllowedInDay(DateTime date, DateTime day, String start, String end) {
    DateTime startDate = getDateTimeByString(day, start);
    DateTime endDate = getDateTimeByString(day, end);

    // An end earlier than the start means the window crosses midnight. For example, "22:00" to
    // "02:00" on a Monday runs from Monday 22:00 to Tuesday 02:00.
    if (endDate.isBefore(startDate)) {
      endDate = endDate.plusDays(1);
    }

    boolean isAfterStart = date.isAfter(startDate) || date.isEqual(startDate);
    boolean isBeforeEnd = date.isBefore(endDate);

    return isAfterStart && isBeforeEnd;
  }

  /**
   * Uses a 12-hour pattern, so 07:05 and 21:30 give "7:05 AM - 9:30 PM" in an English locale, with
   * the marker text following the default locale.
   */
  public static String getAvailabilityTextFromTime(LocalTime startTime, LocalTime endTime) {
    return startTime.toString("h:mm a") + " - " + endTime.toString("h:mm a");
  }

  /**
   * Joda numbers weekdays from 1 for Monday to 7 for Sunday. If start, end or days is null the
   * date counts as outside the rule, so an allowance gives false and a restriction gives true. A
   * rule of any other type gives false.
   */
  public static boolean isDateAllowedInRule(DateTime date, Rule rule) {
    String start = rule.start;
    String end = rule.end;
    int weekday = date.getDayOfWeek();

    boolean isInWeekday = false;
    if (start != null && end != null && rule.days != null) {
      if (rule.days.contains(weekday)) {
        isInWeekday = isDateAllowedInDay(date, date, start, end);
      }

      // Checks the previous day's window only when today's window missed. For example, days {7}
      // with "22:00" to "02:00" and a date of Monday 01:00 fails for today but matches Sunday's
      // window.
      if (!isInWeekday) {
        // A rule from yesterday may run past midnight into today.
        int yesterday = weekday - 1;
        // Wraps Monday (1) back to Sunday (7).
        if (yesterday < 1)
          yesterday = 7;
        if (rule.days.contains(yesterday)) {
          isInWeekday = isDateAllowedInDay(date, date.minusDays(1), start, end);
        }
      }
    }

    // A restriction allows exactly the times its window does not cover.
    boolean isRestricted = rule.type == Rule.TimetableRuleType.RESTRICTION;
    boolean isAllowance = rule.type == Rule.TimetableRuleType.ALLOWANCE;

    if (isAllowance) {
      return isInWeekday;
    } else if (isRestricted) {
      return !isInWeekday;
    } else {
      return false;
    }
  }


  /**
   * Unlike isDateAllowedInRule, this ignores rule.days and does not check the previous day's
   * window. Apart from the full-day allowance, the rule type has no effect. start and end must be
   * non-null, or equals throws NullPointerException.
   */
  public static boolean isAccessPointDateAllowedInRule(DateTime date, Rule rule) {
    String start = rule.start;
    String end = rule.end;
    boolean isAllowance = rule.type == Rule.TimetableRuleType.ALLOWANCE;
    // "00:00" to "00:00" is an empty window in isDateAllowedInDay, so a full-day allowance is
    // caught here first. A full-day restriction still falls through and gives false.
    boolean fullDay = start.equals("00:00") && end.equals("00:00");
    if (isAllowance && fullDay) return true;
    return isDateAllowedInDay(date, date, start, end);
  }


  /**
   * Returns true when any rule allows the date. An empty list allows everything, while a null list
   * allows nothing.
   */
  public static boolean isDateAllowedInTimetable(DateTime date, List<Rule> timetable) {
    if (timetable != null && timetable.isEmpty()) {
      // When the timetable is empty that means there is no restriction for the access point
      return true;
    }
    boolean possible = false;
    if (timetable != null) {
      for (Rule rule : timetable) {
        if (isDateAllowedInRule(date, rule)) {
          possible = true;
          break;
        }
      }
    }
    return possible;
  }

  /**
   * Same decision as isDateAllowedInTimetable, but each rule is checked with
   * isAccessPointDateAllowedInRule.
   */
  public static boolean isAccessPointDateAllowedInTimetable(DateTime date, List<Rule> timetable) {
    if (timetable != null && timetable.isEmpty()) {
      // When the timetable is empty that means there is no restriction for the access point
      return true;
    }
    boolean possible = false;
    if (timetable != null) {
      for (Rule rule : timetable) {
        if (isAccessPointDateAllowedInRule(date, rule)) {
          possible = true;
          break;
        }
      }
    }
    return possible;
  }

  /**
   * Keeps the rules whose days include today's weekday in the access point's zone. Allowances
   * always stay. Any other rule stays only while the current instant lies strictly between its
   * startDate and endDate. Every rule needs non-null days and type, and a non-allowance also needs
   * both date strings.
   */
  public static ArrayList<Rule> getTodayTimetables(ArrayList<Rule> timetable, String timezone) {
    ArrayList<Rule> todayTimeTables = new ArrayList<Rule>();
    DateTime today = currentDate(timezone);
    int todayIndex = today.getDayOfWeek();

    for (Rule rule : timetable) {
      if (rule.days.contains(todayIndex)) {
        todayTimeTables.add(rule);
      }
    }

    ArrayList<Rule> timeTables = new ArrayList<Rule>();
    for (Rule tt : todayTimeTables) {
      if (tt.type.equals(Rule.TimetableRuleType.ALLOWANCE)) {
        timeTables.add(tt);
      } else {
        String startDate = tt.startDate;
        String endDate = tt.endDate;

        // The pattern requires milliseconds and a numeric zone offset, and DateTime.parse throws
        // IllegalArgumentException for a string that lacks them.
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        DateTime start = DateTime.parse(startDate, format);
        DateTime end = DateTime.parse(endDate, format);

        DateTime now = currentDate(timezone);

        if (now.isAfter(start) && now.isBefore(end)) {
          timeTables.add(tt);
        }
      }
    }

    return timeTables;

  }

  /**
   * With no timetable, or no rule left for today, the decision passes straight to the key check.
   * Otherwise a lockdown rule whose period contains date denies at once and stops the loop, even
   * if an earlier rule had allowed. Any other outcome allows when at least one rule's window
   * contains date.
   */
  public static boolean isFavoriteAllowed(AccessPoint ap, DateTime date) {
    ArrayList<Rule> timetable = ap.timetable;
    boolean permission = true;
    if (timetable.size() > 0) {
      ArrayList<Rule> todayTimeTable = getTodayTimetables(timetable, ap.timezone);
      if (todayTimeTable.isEmpty()) {
        permission = true;
      } else {
        boolean status = false;
        for (Rule rule : todayTimeTable) {
          if (rule.state == Rule.TimetableRuleState.LOCKDOWN) {
            // These use Joda's object constructor, which parses ISO strings, rather than the fixed
            // pattern used in getTodayTimetables.
            DateTime startDate = new DateTime(rule.startDate);
            DateTime endDate = new DateTime(rule.endDate);
            if (date.isAfter(startDate) && date.isBefore(endDate)) {
              status = false;
              break;
            }
          }
          // status is only ever raised here, so one allowing rule is enough unless a later
          // lockdown period applies.
          boolean allowed = isAccessPointDateAllowedInRule(date, rule);
          if (allowed) status = true;
        }
        permission = status;
      }
    }

    // Keys are checked only when the timetable has not already denied access.
    if (permission) {
      permission = hasValidAccessKeyForDate(ap, date);
    }

    return permission;
  }

  private static boolean hasValidAccessKeyForDate(AccessPoint ap, DateTime date) {
    // If we find one key which is valid for the access point, we know that
    // the user is allowed to unlock it. So if we have at least one key for the
    // access point and one is valid we return true. If we reach the end, that
    // means no valid key was found.
    for (int i = 0; i < ap.accessKeys.size(); i++) {
      AccessKey accessKey = ap.accessKeys.get(i);
      if (isAccessKeyAllowed(accessKey, date)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isAllowedPermanent() {
    return true;
  }

  /**
   * Both bounds are required and both are exclusive, so a date exactly equal to activatesAt is
   * refused.
   */
  private static boolean isAllowedTemporary(AccessKey accessKey, DateTime date) {
    DateTime activatesAt = accessKey.activatesAt;
    DateTime expiresAt = accessKey.expiresAt;
    return activatesAt != null && expiresAt != null &&
        date.isAfter(activatesAt) &&
        date.isBefore(expiresAt);
  }

  /**
   * A missing or empty timetable leaves a recurring key unrestricted. Otherwise the weekday-aware
   * rule check in isDateAllowedInTimetable decides.
   */
  private static boolean isAllowedRecurring(AccessKey accessKey, DateTime date) {
    List<Rule> timetable = accessKey.timetable;
    if (timetable == null || timetable.isEmpty()) {
      return true;
    } else {
      return isDateAllowedInTimetable(date, timetable);
    }

  }

  private static boolean isGuestAllowed(AccessKey accessKey, DateTime date) {
    AccessKey.Frequency frequency = accessKey.accessFrequency;
    // A guest key without a frequency is refused.
    if (frequency == null) {
      return false;
    }
    switch (frequency) {
      case PERMANENT: return isAllowedPermanent();
      case TEMPORARY: return isAllowedTemporary(accessKey, date);
      case RECURRING: return isAllowedRecurring(accessKey, date);
      default: return false;
    }
  }

  /**
   * Only activated keys can pass. A key revoked strictly before date is refused, while a
   * revocation at or after date does not block it. Resident and staff keys pass without any time
   * check, and switching on a null type throws NullPointerException.
   */
  private static boolean isAccessKeyAllowed(AccessKey accessKey, DateTime date) {
    if (accessKey.activationStatus != AccessKey.ActivationStatus.ACTIVATED) {
      return false;
    }

    // if it ever got revoked check that it was after the check date otherwise we return
    if (accessKey.revokedAt != null && accessKey.revokedAt.isBefore(date)) {
      return false;
    }

    AccessKey.Type type = accessKey.type;

    switch (type) {
      case RESIDENT:
        return true;
      case STAFF:
        return true;
      case GUEST:
        return isGuestAllowed(accessKey, date);
      default:
        return false;
    }
  }

  /**
   * All preference helpers use the same private file. A missing key reads as false for flags and
   * as an empty string for strings.
   */
  private static boolean getSharedPrefsBoolean(Context context, String key) {
    SharedPreferences prefs = context.getSharedPreferences("react-native", Context.MODE_PRIVATE);
    if (prefs == null) return false; // Return false if there is no value yet
    return prefs.getBoolean(key, false);
  }

  private static void putSharedPrefsBoolean(Context context, String key, boolean value) {
    SharedPreferences prefs = context.getSharedPreferences("react-native", Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(key, value);
    // apply() updates the in-memory values at once and writes them to disk in the background.
    editor.apply();
  }

  private static String getSharedPrefsString(Context context, String key) {
    SharedPreferences prefs = context.getSharedPreferences("react-native", Context.MODE_PRIVATE);
    if (prefs == null) return ""; // Return empty string if there is no value yet
    return prefs.getString(key, "");
  }

  private static void putSharedPrefsString(Context context, String key, String value) {
    SharedPreferences prefs = context.getSharedPreferences("react-native", Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, value);
    editor.apply();
  }

  public static void setUnlocking(Context context, boolean unlocking) {
    putSharedPrefsBoolean(context, SHARED_PREFERENCES_UNLOCKING, unlocking);
  }

  public static boolean isUnlocking(Context context) {
    return getSharedPrefsBoolean(context, SHARED_PREFERENCES_UNLOCKING);
  }

  public static void setBannerVisibility(Context context, boolean visible) {
    putSharedPrefsBoolean(context, SHARED_PREFERENCES_IS_BANNER_VISIBLE, visible);
  }

  public static boolean isBannerVisible(Context context) {
    return getSharedPrefsBoolean(context, SHARED_PREFERENCES_IS_BANNER_VISIBLE);
  }

  public static void setBannerText(Context context, String bannerText) {
    putSharedPrefsString(context, SHARED_PREFERENCES_BANNER_TEXT, bannerText);
  }

  public static String getBannerText(Context context) {
    return getSharedPrefsString(context, SHARED_PREFERENCES_BANNER_TEXT);
  }

  public static void setBannerColor(Context context, String bannerColor) {
    putSharedPrefsString(context, SHARED_PREFERENCES_BANNER_COLOR, bannerColor);
  }

  /**
   * Only a stored "red" selects the alert colour. Any other stored value, or none, gives the grey
   * action colour.
   */
  public static Integer getBannerColor(Context context) {

    switch (getSharedPrefsString(context, SHARED_PREFERENCES_BANNER_COLOR)) {
      case "red":
        return context.getColor(R.color.alert_red);
      default:
        return context.getColor(R.color.action_grey);
    }
  }

  /**
   * ChirpRemoteViewsFactory reads this flag in onDataSetChanged and greys out allowed items while
   * it is set.
   */
  public static void setWaiting(Context context, boolean waiting) {
    putSharedPrefsBoolean(context, SHARED_PREFERENCES_WAITING, waiting);
  }

  public static boolean isWaiting(Context context) {
    return getSharedPrefsBoolean(context, SHARED_PREFERENCES_WAITING);
  }

  static void setLoading(Context context, boolean loading) {
    putSharedPrefsBoolean(context, SHARED_PREFERENCES_LOADING, loading);
  }

  static boolean isLoading(Context context) {
    return getSharedPrefsBoolean(context, SHARED_PREFERENCES_LOADING);
  }

  public static void setChirpAccessToken(Context context, String chirpAccessToken) {
    putSharedPrefsString(context, CHIRP_ACCESS_TOKEN, chirpAccessToken);
  }

  public static String getChirpAccessToken(Context context) {
    return getSharedPrefsString(context, CHIRP_ACCESS_TOKEN);
  }

  public static void setAugustAccessToken(Context context, String augustAccessToken) {
    putSharedPrefsString(context, AUGUST_ACCESS_TOKEN, augustAccessToken);
  }

  public static String getAugustAccessToken(Context context) {
    return getSharedPrefsString(context, AUGUST_ACCESS_TOKEN);
  }

  public static void setChirpRefreshToken(Context context, String chirpRefreshToken) {
    putSharedPrefsString(context, CHIRP_REFRESH_TOKEN, chirpRefreshToken);
  }

  public static String getChirpRefreshToken(Context context) {
    return getSharedPrefsString(context, CHIRP_REFRESH_TOKEN);
  }

  /**
   * Stored in DateTime.toString's ISO form, which isTokenExpiring parses back. expireDate must be
   * non-null.
   */
  public static void setChirpTokenExpireDate(Context context, DateTime expireDate) {
    putSharedPrefsString(context, CHIRP_TOKEN_EXPIRE_DATE, expireDate.toString());
  }

  public static String getChirpTokenExpireDate(Context context) {
    return getSharedPrefsString(context, CHIRP_TOKEN_EXPIRE_DATE);
  }

  public static void setChirpUserId(Context context, String chirpUserId) {
    putSharedPrefsString(context, CHIRP_USER_ID, chirpUserId);
  }

  public static String getChirpUserId(Context context) {
    return getSharedPrefsString(context, CHIRP_USER_ID);
  }

  public static void setAugustUserId(Context context, String augustUserId) {
    putSharedPrefsString(context, AUGUST_USER_ID, augustUserId);
  }

  public static String getAugustUserId(Context context) {
    return getSharedPrefsString(context, AUGUST_USER_ID);
  }

  /**
   * Returns the stored string itself, which is empty when nothing was saved.
   */
  public static String isSmartFobEnable(Context context) {
    return getSharedPrefsString(context, SMART_FOB_ENABLED);
  }

  /**
   * All six values are written before the client is rebuilt, so setupApolloClient sees the new
   * ones. The rebuild is skipped for an empty access token, and a null access token throws
   * NullPointerException only after the writes. The application context must be a MainApplication.
   */
  public static void updateApolloClient(Context context,
                                        String chirpAccessToken,
                                        String chirpRefreshToken,
                                        String augustAccessToken,
                                        DateTime epiresAt,
                                        String chirpUserId,
                                        String augustUserId) {

    // Update the strings in Shared Preferences
    setChirpAccessToken(context, chirpAccessToken);
    setAugustAccessToken(context, augustAccessToken);
    setChirpRefreshToken(context, chirpRefreshToken);
    setChirpTokenExpireDate(context, epiresAt);
    setChirpUserId(context, chirpUserId);
    setAugustUserId(context, augustUserId);

    // Update the Apollo Client
    if (!chirpAccessToken.isEmpty()) {
      MainApplication mainApplication = (MainApplication) context.getApplicationContext();
      mainApplication.setupApolloClient();
    }
  }

  /**
   * Counts the stored access points whose locking flag is set.
   */
  static int getNumberOfActiveAccessPoints(Context context) {
    List<AccessPoint> accessPoints = DataUtils.getAccessPoints(context);
    List<AccessPoint> activeList = new ArrayList<>();
    for(AccessPoint ap : accessPoints) {
      if (ap.locking)
        activeList.add(ap); // Keep track of active locking access points
    }
    return activeList.size();
  }

  public static boolean isAuthenticated(Context context) {
    String chirpAccessToken = getChirpAccessToken(context);
    String augustAccessToken = getAugustAccessToken(context);
    String chirpRefreshToken = getChirpRefreshToken(context);
    String chirpTokenExpireDate = getChirpTokenExpireDate(context);
    String chirpUserId = getChirpUserId(context);
    String augustUserId = getAugustUserId(context);

    // True only when every one of the six stored strings is non-empty.
    return chirpAccessToken != null && chirpAccessToken.length() > 0 &&
        augustAccessToken != null && augustAccessToken.length() > 0 &&
        chirpRefreshToken != null && chirpRefreshToken.length() > 0 &&
        chirpTokenExpireDate != null && chirpTokenExpireDate.length() > 0 &&
        chirpUserId != null && chirpUserId.length() > 0 &&
        augustUserId != null && augustUserId.length() > 0;
  }

  public static void clearAuthentication(Context context) {
    setChirpAccessToken(context, "");
    setAugustAccessToken(context, "");
    setChirpRefreshToken(context, "");
    // The expiry is reset to the current time rather than blanked. isAuthenticated still fails
    // because the other values are empty, and isTokenExpiring then sees a past expiry.
    setChirpTokenExpireDate(context, new DateTime());
    setChirpUserId(context, "");
    setAugustUserId(context, "");
  }


  /**
   * True when now plus days is after the stored expiry. For example, with days 7 and an expiry 3
   * days ahead, now plus 7 days is later, so it returns true.
   */
  public static boolean isTokenExpiring(Context context, Integer days) {
    String tokenExpireDateStr = getChirpTokenExpireDate(context);
    DateTime tokenExpireDate = new DateTime(tokenExpireDateStr);
    DateTime expireSoon = new DateTime().plusDays(days);
    if (expireSoon.isAfter(tokenExpireDate)) {
      return true;
    }
    return false;
  }

  public static void setBanner(Context context, Boolean isBannerVisible, String bannerText, String bannerColor) {
    setBannerVisibility(context, isBannerVisible);
    setBannerText(context, bannerText);
    setBannerColor(context, bannerColor);
  }

  /**
   * Changes only visibility, so the stored text and colour keep their earlier values.
   */
  public static void setBanner(Context context, Boolean isBannerVisible) {
    setBannerVisibility(context, isBannerVisible);
  }

  public static boolean isNetworkConnected(Context context) {
    // A null active network means no connection.
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }

  /**
   * Runs one external ping to the host in the "access.pingHost" system property, defaulting to
   * google.com, and blocks until it exits. Only exit status 0 gives true. Any exception, such as a
   * missing ping binary or an interrupted wait, leaves the result false, and the process is
   * destroyed in every case.
   */
  public static boolean isInternetConnected() {

    boolean somethingRoutable = false;
    Process process = null;
    try {
      process = Runtime.getRuntime().exec("ping -c 1 " + System.getProperty("access.pingHost", "google.com"));
      int pingexit = process.waitFor();

      // The exit status of a Unix ping is 0 if packets were sent and received,
      // 1 if packets were sent but no response was received, and 2 if there
      // was an error such as an unknown host
      if (pingexit == 0) {
        somethingRoutable = true;
      }
    } catch (Exception e) {
    } finally {
      if (process != null) {
        process.destroy();
      }
    }

    return somethingRoutable;
  }

}
