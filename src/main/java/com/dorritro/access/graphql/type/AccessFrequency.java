package com.dorritro.access.graphql.type;

/**
 * How often the backing device grants access
 */
public enum AccessFrequency {
  PERMANENT("PERMANENT"),

  RECURRING("RECURRING"),

  TEMPORARY("TEMPORARY"),

  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  AccessFrequency(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  /**
   * Maps a raw server value to a constant. Null or any unlisted string falls back to $UNKNOWN
   * instead of throwing.
   */
  public static AccessFrequency safeValueOf(String rawValue) {
    for (AccessFrequency enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
