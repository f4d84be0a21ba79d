package com.dorritro.access.graphql.type;

/**
 * Describes whether a timetable rule grants access or restricts it
 */
public enum TimetableRuleType {
  ALLOWANCE("ALLOWANCE"),

  RESTRICTION("RESTRICTION"),

  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  TimetableRuleType(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  /**
   * Any value other than ALLOWANCE or RESTRICTION, including null, becomes $UNKNOWN, which is
   * neither a grant nor a restriction.
   */
  public static TimetableRuleType safeValueOf(String rawValue) {
    for (TimetableRuleType enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
