package com.dorritro.access.graphql.type;

/**
 * Describes how a timetable rule influences backing access control devices
 */
public enum TimetableRuleState {
  /**
   * The backing device(s) will operate normally, as they would according to their configuration
   */
  CONTROLLED("CONTROLLED"),

  /**
   * The backing device(s) will remain locked when requested to unlock
   */
  LOCKDOWN("LOCKDOWN"),

  /** The backing device(s) will remain unlocked */
  UNLOCKED("UNLOCKED"),

  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  TimetableRuleState(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  /**
   * Returns $UNKNOWN for null or unlisted values. $UNKNOWN describes none of the device behaviours
   * listed above.
   */
  public static TimetableRuleState safeValueOf(String rawValue) {
    for (TimetableRuleState enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
