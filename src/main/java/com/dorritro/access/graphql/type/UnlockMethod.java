/*
 * Lists the ways an unlock can be requested, each constant carrying the exact string the server
 * uses. rawValue gives that string for sending, as UnlockAccessPointInput does. safeValueOf maps a
 * received string back to a constant by linear search, falling back to $UNKNOWN.
 */
package com.dorritro.access.graphql.type;

/**
 * The method used to grant access
 */
public enum UnlockMethod {
  ACCESS_APP_FAVORITES("ACCESS_APP_FAVORITES"),

  ACCESS_APP_NEARBY("ACCESS_APP_NEARBY"),

  ACCESS_APP_SEARCH("ACCESS_APP_SEARCH"),

  ACCESS_WEB("ACCESS_WEB"),

  ADMIN_PANEL("ADMIN_PANEL"),

  CREDENTIAL_MOBILE("CREDENTIAL_MOBILE"),

  CREDENTIAL_PHYSICAL("CREDENTIAL_PHYSICAL"),

  CREDENTIAL_UNKNOWN("CREDENTIAL_UNKNOWN"),

  FOB("FOB"),

  INPUT_DEVICE("INPUT_DEVICE"),

  NFC("NFC"),

  PIN_CODE("PIN_CODE"),

  QR_CODE("QR_CODE"),

  SIRI_SHORTCUT("SIRI_SHORTCUT"),

  SMART_BUILDING_PORTAL("SMART_BUILDING_PORTAL"),

  SPACESHIP_MODE("SPACESHIP_MODE"),

  WIDGET_FAVORITES("WIDGET_FAVORITES"),

  WIDGET_NEARBY("WIDGET_NEARBY"),

  /**
   * Auto generated constant for unknown enum values
   */
  $UNKNOWN("$UNKNOWN");

  private final String rawValue;

  UnlockMethod(String rawValue) {
    this.rawValue = rawValue;
  }

  public String rawValue() {
    return rawValue;
  }

  /**
   * The comparison is exact and case-sensitive: "NFC" returns NFC, while "nfc" or null returns
   * $UNKNOWN.
   */
  public static UnlockMethod safeValueOf(String rawValue) {
    for (UnlockMethod enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
