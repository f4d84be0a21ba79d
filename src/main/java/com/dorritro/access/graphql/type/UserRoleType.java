/*
 * Enumerates administrative user roles, each tied to its server string; rawValue returns that
 * string.
 */
package com.dorritro.access.graphql.type;

/**
 * Describes the administrative user role
 */
public enum UserRoleType {
  ADMIN("ADMIN"),

  CONTACT_CENTER_AGENT("CONTACT_CENTER_AGENT"),

  CONTACT_CENTER_SUPERVISOR("CONTACT_CENTER_SUPERVISOR"),

  INTEGRATOR("INTEGRATOR"),

  MAINTENANCE("MAINTENANCE"),

  PROPERTY_MANAGER("PROPERTY_MANAGER"),

  PROPERTY_SUPPORT("PROPERTY_SUPPORT"),

  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  UserRoleType(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  /**
   * Returns the constant whose string matches exactly. Null or any unmatched string gives
   * $UNKNOWN, as does "$UNKNOWN" itself.
   */
  public static UserRoleType safeValueOf(String rawValue) {
    for (UserRoleType enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
