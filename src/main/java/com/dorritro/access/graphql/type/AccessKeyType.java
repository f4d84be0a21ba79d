package com.dorritro.access.graphql.type;

/**
 * Describes the type of user associated with a credential.
 */
public enum AccessKeyType {
  GUEST("GUEST"),

  RESIDENT("RESIDENT"),

  STAFF("STAFF"),

  TESTER("TESTER"),

  VENDOR("VENDOR"),

  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  AccessKeyType(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  /**
   * Linear scan over values(). Null or an unrecognized raw value returns $UNKNOWN, so an
   * unexpected type never throws here.
   */
  public static AccessKeyType safeValueOf(String rawValue) {
    for (AccessKeyType enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
