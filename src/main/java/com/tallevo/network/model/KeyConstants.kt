/*
 * Holds the JSON key strings that model classes bind to their fields, as RemoteImageProperties
 * does by importing five of them into Gson @SerializedName annotations. Each entry is a const val,
 * so it is inlined at compile time and can be used as an annotation argument, which a plain val
 * could not. The object keeps no state and needs no call order. The constant's value, not its
 * name, must match the JSON. Gson matches keys case-sensitively, which is why several keys appear
 * in more than one spelling.
 */
package com.tallevo.network.model

/**
 * Constants are used through static imports. Changing a value changes the wire key for every field
 * annotated with it. Because const values are inlined, code in other modules keeps the old string
 * until it is recompiled.
 */
object KeyConstants {
    /**
     * width, height, format, url and secure_url are the image keys bound by RemoteImageProperties;
     * secure_url keeps its snake_case spelling, unlike the camelCase keys that make up most of
     * this list.
     */
    const val KEY_WIDTH = "width"
    const val KEY_HEIGHT = "height"
    const val KEY_FORMAT = "format"
    const val KEY_SECURE_URL = "secure_url"
    const val KEY_URL = "url"
    const val KEY_TITLE = "title"
    const val KEY_MESSAGE = "message"
    const val KEY_MANUFACTURER = "manufacturer"
    const val KEY_CREATEDHK = "createdhk"
    const val KEY_SERIAL_NUMBER = "serialNumber"
    const val KEY_SKU_NUMBER = "skuNumber"
    const val KEY_VALID = "valid"
    const val KEY_BATTERY_LEVEL = "batteryLevel"
    const val KEY_HYPER_BRIDGE = "hyperBridge"
    /**
     * Bridge and Name start with a capital letter, while hyperBridge above does not; a field bound
     * to the wrong spelling is left unset rather than raising an error.
     */
    const val KEY_BRIDGE = "Bridge"
    const val KEY_NAME = "Name"
    const val KEY_DEVICE_ID = "deviceID"
    const val KEY_DEVICE_MODEL = "deviceModel"
    const val KEY_HOUSE_ID = "HouseID"
    const val KEY_LOCK_NAME = "LockName"
    const val KEY_IS_GALILEO = "isGalileo"
    const val KEY_HOUSE_NAME = "HouseName"
    const val KEY_USER_TYPE = "UserType"
    const val KEY_ACCESS_TIMES = "accessTimes"
    const val KEY_ACCESS_TYPE = "accessType"
    const val KEY_ACCESS_RECURRENCE = "accessRecurrence"
    const val KEY_DATE_TIME = "dateTime"
    const val KEY_FIRST_NAME = "FirstName"
    const val KEY_LAST_NAME = "LastName"
    const val KEY_PHONE_NO = "PhoneNo"
    const val KEY_OFFLINE_KEYS = "OfflineKeys"
    const val KEY_PINS = "pins"
    const val KEY_TOKENS = "tokens"
    const val KEY_UPDATED_AT = "updatedAt"
    const val KEY_BATTERY_WARNING_POPUP = "batteryWarningPopup"
    const val KEY_CREATED_AT = "createdAt"
    const val KEY_LOW = "low"
    const val KEY_HIGH = "high"
    const val KEY_BATTERY_RAW = "batteryRaw"
    const val KEY_ORIGINAL = "original"
    const val KEY_RULES = "rules"
    const val KEY_DATE_CREATED = "DateCreated"
    /**
     * LockID and lockID differ only in their first letter; pick the one whose case matches the
     * payload being parsed.
     */
    const val KEY_LOCK_ID_CAPITALIZED = "LockID"
    const val KEY_LOCK_ID = "lockID"
    const val KEY_USER_ID_LOWER = "userID"
    const val KEY_CALLING_USER_ID = "callingUserID"
    const val KEY_PIN = "pin"
    const val KEY_INVITATION_ID = "invitationID"
    const val KEY_INTEGRATION_MODE_ENABLED = "integrationModeEnabled"
    const val KEY_WIFI_MAC_ADDRESS = "wifiMacAddress"
    const val KEY_DEBOUNCE_INTERVAL = "debounceInterval"
    const val KEY_ZWAVE_ENABLED = "zWaveEnabled"
    const val KEY_HOME_KIT_SETUP_PAYLOAD = "HomeKitSetupPayload"
    const val KEY_CAMERAS = "cameras"
    const val KEY_BATTERY = "battery"
    const val KEY_BATTERY_INFO = "batteryInfo"
    const val KEY_ZWAVE_DSK = "zWaveDSK"
    const val KEY_WARNING_STATE = "warningState"
    const val KEY_KEYPAD_DISABLED_AFTER_X_ATTEMPTS = "keypadDisabledAfterXAttempts"
    const val KEY_USES_SLOTS = "usesSlots"
    const val KEY_HOMEKIT_ENABLED = "homeKitEnabled"
    const val KEY_TIMEZONE = "timeZone"
    const val KEY_CREATED = "created"
    const val KEY_BRIDGE_AUTH_TOKEN = "bridgeAuthToken"
    const val KEY_SLOT = "slot"
    /**
     * Type and type are two distinct keys, just as Created, created and CREATED further down are
     * three.
     */
    const val KEY_TYPE = "Type"
    const val KEY_TYPE_LOWERCASE = "type"
    const val KEY_STATE = "state"
    const val KEY_CREATED_CAPITALIZED = "Created"
    const val KEY_ID = "id"
    const val KEY_LANGUAGE = "language"
    const val KEY_COUNTRY = "country"
    const val KEY_EMAIL = "Email"
    const val KEY_LOCK_STATUS = "LockStatus"
    const val KEY_EMAIL_LOWERCASE = "email"
    const val KEY_FIRST_NAME_CAMELCASE = "firstName"
    const val KEY_LAST_NAME_CAMELCASE = "lastName"
    const val KEY_APP_ID = "appID"
    const val KEY_OTHER_USER_ID = "otherUserID"
    const val KEY_LOCALE = "locale"
    const val KEY_PRODUCT_ID = "productID"
    const val KEY_UNVERIFIED = "unverified"
    const val KEY_RULE_HASH = "ruleHash"
    const val KEY_STATUS = "status"
    /**
     * These upper-case words are kept apart from their lower-case twins such as loaded, deleting
     * and disabled further down; any JSON match or string comparison against them is
     * case-sensitive, so LOADED and loaded are not interchangeable.
     */
    const val KEY_CREATED_CAPS = "CREATED"
    const val KEY_DELETING_CAPS = "DELETING"
    const val KEY_DELETED_CAPS = "DELETED"
    const val KEY_ACTION = "action"
    const val KEY_ENABLING_CAPS = "ENABLING"
    const val KEY_DISABLING_CAPS = "DISABLING"
    const val KEY_DISABLED_CAPS = "DISABLED"
    const val KEY_LOADED_CAPS = "LOADED"
    const val KEY_UPDATING_CAPS = "UPDATING"
    const val KEY_OPERATIVE = "operative"
    const val KEY_OPTED_IN_TO_ORCHESTRA = "optedInToOrchestra"
    const val KEY_UPDATED_CAPITALIZED = "Updated"
    const val KEY_PHONE_LOWERCASE = "phone"
    const val KEY_INFO_UPDATED_DATE = "infoUpdatedDate"
    const val KEY_CURRENT_FIRMWARE_VERSION = "currentFirmwareVersion"
    const val KEY_CYPHER = "cypher"
    const val KEY_LOADED = "loaded"
    const val KEY_UPDATED = "updated"
    const val KEY_UPDATING = "updating"
    const val KEY_RFID_HID = "rfid_hid"
    const val KEY_DELETED = "deleted"
    const val KEY_LEVEL = "level"
    const val KEY_PIN_LENGTH_MIN = "pinLengthMin"
    const val KEY_PIN_LENGTH_MAX = "pinLengthMax"
    const val KEY_DELETING = "deleting"
    const val KEY_ENABLING = "enabling"
    const val KEY_DISABLING = "disabling"
    const val KEY_DISABLED = "disabled"
    const val KEY_APP_BRAND = "appBrand"
    const val KEY_GEOFENCE_LIMITS = "geofenceLimits"
    const val KEY_MESSAGING_PROTOCOL = "messagingProtocol"
    const val KEY_MESSAGING_URL = "messagingURL"
    const val KEY_PUBSUB_CHANNEL = "pubsubChannel"
    const val KEY_DEVICE_TYPE = "deviceType"
    const val KEY_ALEXA_MODEL_NAME = "alexaModelName"
    const val KEY_IOS = "ios"
    const val KEY_FIRMWARE_VERSION = "firmwareVersion"
    const val KEY_OTA_VERSION = "otaVersion"
    const val KEY_CURRENT = "current"
    const val KEY_IMAGE_INFO = "imageInfo"
    /**
     * The four capability keys are lower-case words; KEY_CAPABILITIES_KEYPAD and KEY_KEYPAD both
     * hold keypad, so either constant yields the same JSON key.
     */
    const val KEY_CAPABILITIES_BRIDGE = "bridge"
    const val KEY_CAPABILITIES_LOCK = "lock"
    const val KEY_CAPABILITIES_DOORBELL = "doorbell"
    const val KEY_CAPABILITIES_KEYPAD = "keypad"
    const val KEY_INVITATIONS = "invitations"
    const val KEY_HOST_HARDWARE_ID = "hostHardwareID"
    const val KEY_HOST_LOCK_INFO = "hostLockInfo"
    const val KEY_LOCKS = "locks"
    const val KEY_MFG_BRIDGE_ID = "mfgBridgeID"
    /**
     * _id is distinct from id above; a model that needs both must annotate each field with its own
     * constant.
     */
    const val KEY_UNDERSCORE_ID = "_id"
    /**
     * UserID here and userID under KEY_USER_ID_LOWER are separate keys, in the same way as LockID
     * and lockID.
     */
    const val KEY_USER_ID = "UserID"
    const val KEY_KEY = "key"
    const val KEY_SCHEDULE = "schedule"
    const val KEY_USERS = "users"
    const val KEY_RULE = "rule"
    const val KEY_LOADED_DATE = "loadedDate"
    const val KEY_RF = "rf"
    const val KEY_FINGER = "finger"
    const val KEY_IS_STAND_ALONE = "isStandAlone"
    const val KEY_PARAMETERS_TO_SET = "parametersToSet"
    const val KEY_ASSOCIATED_PIN = "associated_pin"
    const val KEY_SETTINGS_VERSION = "settingsVersion"
    const val KEY_CALIBRATED = "Calibrated"
    const val KEY_LAST_CHANGE_DATE = "lastChangeDate"
    const val KEY_THUMBNAIL = "thumbnail"
    const val KEY_MAXIMUM_GEOFENCE = "maximumGeofence"
    const val KEY_MINIMUM_GEOFENCE = "minimumGeofence"
    const val KEY_MIN_GPS_ACCURACY_REQUIRED = "minGPSAccuracyRequired"
    const val KEY_GPS_ACCURACY_MULTIPLIER = "gpsAccuracyMultiplier"
    const val KEY_ORIGINAL_DESCRIPTION = "originalDescription"
    const val KEY_FACE = "face"
    const val KEY_MAC_ADDRESS = "macAddress"
    const val KEY_REMOTE_OPERATE_SECRET = "remoteOperateSecret"
    const val KEY_PRODUCT_TYPE_ID = "productTypeID"
    const val KEY_SUPPORTS_ENTRY_CODES = "supportsEntryCodes"
    const val KEY_SUPPORTS_PIN_CODES = "supportsPinCodes"
    const val KEY_SUPPORTS_DOORBELL_BUTTON_PUSH = "supportsDoorbellButtonPush"
    const val KEY_SUPPORTS_FINGERPRINT_CREDENTIAL = "supportsFingerprintCredential"
    const val KEY_HAS_RFID_2FA_CODE = "hasRFID2FACode"
    const val KEY_SUPPORTS_FW_DOWNGRADE = "supportsFWDowngrade"
    const val KEY_SUPPORTS_KEY_TAGS = "supportsKeyTags"
    const val KEY_MODULE_SERIAL_NUMBER = "moduleSerialNumber"
    const val KEY_LAST_OFFLINE = "lastOffline"
    const val KEY_LAST_ONLINE = "lastOnline"
    const val KEY_IDENTIFIER = "identifier"
    const val KEY_KEYPAD = "keypad"
    /**
     * The JSON key is the string isLockStatusChanged; the constant's name is never serialized, so
     * code and server agree only on the value.
     */
    const val KEY_IS_LOCKED_STATUS_CHANGED = "isLockStatusChanged"
    const val KEY_DOOR_STATE = "doorState"
    const val KEY_DOOR_STATE_OPEN_TIMEOUT = "doorStateOpenTimeout"
    const val KEY_IDENTIFIERS = "identifiers"
    const val KEY_LAST_CHANGE_VOLTAGE = "lastChangeVoltage"
    /**
     * SerialNumber is the capitalized twin of serialNumber near the top; Gson treats the two as
     * unrelated fields.
     */
    const val KEY_SERIAL_NUMBER_CAPITALIZED = "SerialNumber"
}
