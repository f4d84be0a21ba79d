package com.dorritro.access.graphql.type;

/**
 * The activation status of a credential
 */
public enum AccessKeyActivationStatus {
  /**
   * The credential is activated and valid for use
   */
  ACTIVATED("ACTIVATED"),

  /**
   * The credential has been deactivated for reasons other than expiration or revocation
   */
  DEACTIVATED("DEACTIVATED"),

  /**
   * The credential is inactive for expiry reasons
   */
  EXPIRED("EXPIRED"),

  /**
   * The credential is awaiting validation prior to activation
   */
  PENDING_ACTIVATION("PENDING_ACTIVATION"),

  /**
   * The credential is awaiting validation prior to deactivation
   */
  PENDING_DEACTIVATION("PENDING_DEACTIVATION"),

  /**
   * The credential is revoked and no longer usable
   */
  REVOKED("REVOKED"),

  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  AccessKeyActivationStatus(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  /**
   * Exact, case-sensitive match on the raw value. Null or a status not listed here yields $UNKNOWN
   * rather than an exception, and that constant matches none of the statuses described above.
   */
  public static AccessKeyActivationStatus safeValueOf(String rawValue) {
    for (AccessKeyActivationStatus enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
