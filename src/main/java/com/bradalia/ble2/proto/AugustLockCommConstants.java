/*
 * Collects the fixed values of a Bluetooth LE lock protocol. These include packet and code sizes,
 * and numeric ids for settings, modes, credential kinds, reset flags, OTA slice operations and
 * external modules. They also include the string names of commands, errors, states, parameters,
 * status keys and security messages, and the GATT service and characteristic UUIDs. Everything is
 * static and read-only, and the only code that runs is the enum constructor, which parses five
 * UUID strings per entry when the enum is first initialized. Primitive and String constants are
 * inlined by the Java compiler, so changing one means recompiling every class that reads it.
 */
package com.bradalia.ble2.proto;

import java.util.UUID;

/**
 * No member here needs an instance, so values are read through the class name. The only nested
 * type is the UUID enum at the end, and it is the only member whose values are built at runtime
 * rather than fixed at compile time.
 */
public class AugustLockCommConstants {
    /**
     * A size in bytes, 18. The neighbouring NUM_BYTES_ constants are also byte counts, so they
     * compare directly: an 8-byte credential code is less than half of one 18-byte packet.
     */
    public static final int NUM_BYTES_PER_PACKET = 18;
    public static final int NUM_BYTES_CREDENTIAL_CODE = 8;
    /**
     * Unlike NUM_DIGITS_KEY_CODE below, this is a byte count (7), not a digit count (5), so the
     * two must not be swapped even though both describe a key code.
     */
    public static final int NUM_BYTES_KEY_CODE = 7;

    /**
     * 0xFF is 255, the largest value one unsigned byte can hold.
     */
    public static final int MAX_KEY_INDEX_TO_HANDSHAKE = 0xFF;
    /**
     * 0x1FF is 511 and needs nine bits, so it is twice the handshake limit plus one. An index such
     * as 300 is inside this limit but above MAX_KEY_INDEX_TO_HANDSHAKE, and only 0 to 255 is
     * inside both.
     */
    public static final int MAX_KEY_INDEX_TO_UPDATE_OR_DELETE = 0x1FF;

    /**
     * A count of decimal digits, 5. It measures a different unit than NUM_BYTES_KEY_CODE.
     */
    public static final int NUM_DIGITS_KEY_CODE = 5;

    public static final int WIFI_SETUP_CMD_SLICED_PACKET_SIZE = 12;
    /**
     * Derived from the slice size: 96 + 12 = 108, which is exactly nine 12-byte slices. Changing
     * WIFI_SETUP_CMD_SLICED_PACKET_SIZE moves this total too; for example, 16 would give 112,
     * which is seven slices of 16.
     */
    public static final int TOTAL_PACKET_WITH_WIFI_PARAM =  96 + WIFI_SETUP_CMD_SLICED_PACKET_SIZE;

    /**
     * 0xFF is 255, the top value of an unsigned byte. It shares that value with the three
     * EXT_MODULE_*_MAX constants and EXT_MODULE_CMD_MAX, so 255 alone does not tell which of them
     * was meant.
     */
    public static final int EXT_CLEAR_IO_CONFIG_ALL_CONFIGURATIONS = 0xFF;

    /**
     * Three message-kind names. They are plain strings, so any comparison against them is
     * case-sensitive and must match the text exactly.
     */
    public static final String TYPE_COMMAND = "Command";
    public static final String TYPE_RESPONSE = "Response";
    public static final String TYPE_ACKNOWLEDGE = "Acknowledge";

    /**
     * Numeric setting ids typed as byte. Every id in this block and in the second block further
     * down is below 0x80, so each stays positive when widened to int. An id of 0x80 or more would
     * need a (byte) cast and would read back negative, for example (byte) 0x80 widens to -128
     * unless it is masked with 0xFF.
     */
    public static final byte UNITY_PARAM_UNDEFINED               = 0x00;
    public static final byte UNITY_PARAM_AUDIO_VOLUME            = 0x01;
    public static final byte UNITY_PARAM_RELOCK_ENABLED          = 0x02;
    public static final byte UNITY_PARAM_RELOCK_TIME             = 0x03;
    public static final byte UNITY_PARAM_WRONG_CODE_LIMIT        = 0x04;
    public static final byte UNITY_PARAM_LANGUAGE                = 0x05;
    /**
     * The ids jump from 0x05 to 0x20 here. The values in between are partly taken by the second
     * UNITY_PARAM_ block below, so both blocks must be checked before a new id is chosen.
     */
    public static final byte UNITY_PARAM_DELIVERY_BOX            = 0x20;
    public static final byte UNITY_PARAM_HAND_LOCK               = 0x22;


    /**
     * 0xFFEE is 65518, far above MAX_KEY_INDEX_TO_UPDATE_OR_DELETE (511). It still fits in 16
     * unsigned bits, but stored in a Java short it would read as -18.
     */
    public static final int UNITY_MASTER_CODE_SLOT              = 0xFFEE;

    /**
     * The three modes take 0, 1 and 2 with no gaps, and NORMAL is the zero value.
     */
    public static final byte UNITY_OPERATING_MODE_NORMAL         = 0;
    public static final byte UNITY_OPERATING_MODE_VACATION       = 1;
    public static final byte UNITY_OPERATING_MODE_PRIVACY        = 2;

    /**
     * Unlike the operating modes, the languages start at 1, so 0 has no language meaning in this
     * group.
     */
    public static final byte UNITY_LANGUAGE_ENGLISH              = 1;
    public static final byte UNITY_LANGUAGE_SPANISH              = 2;
    public static final byte UNITY_LANGUAGE_FRENCH               = 3;

    /**
     * CANCEL is 255 and the real credential kinds are 0 to 2. Zero also appears in
     * CREDENTIAL_TYPE_REG_WITHOUT_CODE and CREDENTIAL_SCHEDULE_TYPE_PIN, so these int groups
     * overlap, and a bare number identifies a credential kind only together with its group.
     */
    public static final int CREDENTIAL_TYPE_CANCEL              = 255;
    public static final int CREDENTIAL_TYPE_CARD                = 0;
    public static final int CREDENTIAL_TYPE_FINGERPRINT         = 1;
    public static final int CREDENTIAL_TYPE_FACE                = 2;

    /**
     * Two values, 0 and 1, which reuse the numbers of CARD and FINGERPRINT above. Only the name
     * tells them apart.
     */
    public static final int CREDENTIAL_TYPE_REG_WITHOUT_CODE    = 0;
    public static final int CREDENTIAL_TYPE_REG_WITH_CODE       = 1;

    /**
     * The values are 0, 1, 2, 4 and 255, with 3 unassigned. Because PIN is 0, these do not form a
     * clean set of bit flags.
     */
    public static final int CREDENTIAL_SCHEDULE_TYPE_PIN         = 0;
    public static final int CREDENTIAL_SCHEDULE_TYPE_RFID        = 1;
    public static final int CREDENTIAL_SCHEDULE_TYPE_FINGERPRINT = 2;
    public static final int CREDENTIAL_SCHEDULE_TYPE_FACE        = 4;
    /**
     * 255 is the top value of an unsigned byte, and it matches CREDENTIAL_TYPE_CANCEL numerically.
     */
    public static final int CREDENTIAL_SCHEDULE_TYPE_ALL         = 255;

    /**
     * These are volume values, while UNITY_PARAM_AUDIO_VOLUME (0x01) is the id of the setting they
     * belong to. HIGH takes the lowest number, 1, so the order of the numbers runs opposite to
     * loudness, and 0 is unassigned.
     */
    public static final byte UNITY_AUDIO_VOLUME_HIGH             = 1;
    public static final byte UNITY_AUDIO_VOLUME_LOW              = 2;
    public static final byte UNITY_AUDIO_VOLUME_OFF              = 3;

    /**
     * The clockwise-unlock direction is 2 and the counter-clockwise-unlock direction is 1, listed
     * larger first. Zero is not assigned here.
     */
    public static final int ORIENTATION_CW_UNLOCK_CCW_LOCK = 2;
    public static final int ORIENTATION_CCW_UNLOCK_CW_LOCK = 1;

    /**
     * The error names include the success value "COMM_SUCCESS", so getting a string from this
     * group does not by itself mean that something failed.
     */
    public static final String ERROR_COMM_SUCCESS = "COMM_SUCCESS";
    public static final String ERROR_UNKNOWN = "UNKNOWN";
    public static final String ERROR_VBAT_LOW = "VBAT_LOW";
    public static final String ERROR_OVERTEMP = "OVERTEMP";
    public static final String ERROR_MECH_BACKOFF = "MECH_BACKOFF";
    public static final String ERROR_MECH_POSITION = "MECH_POSITION";
    public static final String ERROR_MECH_MOTPOL = "MECH_MOTPOL";
    public static final String ERROR_MECH_TIMEOUT = "MECH_TIMEOUT";
    public static final String ERROR_MECH_TIMEOUT_CAL = "MECH_TIMEOUT_CAL";
    public static final String ERROR_READING_LOG = "READING_LOG";
    public static final String ERROR_EMPTY_LOG = "EMPTY_LOG";
    public static final String ERROR_PARAM_NOT_READABLE = "PARAM_NOT_READABLE";
    public static final String ERROR_PARAM_NOT_PAIRED = "PARAM_NOT_PAIRED";
    public static final String ERROR_WRONG_KEY = "WRONG_KEY";
    public static final String ERROR_MAG_READ = "MAG_READ";
    public static final String ERROR_MAG_BAD_DATA = "MAG_BAD_DATA";

    /**
     * Key-code errors. Each value keeps its "KEYCODE_" prefix, unlike some values in the next
     * group.
     */
    public static final String ERROR_KEYCODE_SLOT_IN_USE = "KEYCODE_SLOT_IN_USE";
    public static final String ERROR_KEYCODE_EXISTING_KEY = "KEYCODE_EXISTING_KEY";
    public static final String ERROR_KEYCODE_TIMEOUT = "KEYCODE_TIMEOUT";
    public static final String ERROR_KEYCODE_NOSPACE = "KEYCODE_NOSPACE";
    public static final String ERROR_KEYCODE_INVALID_ACCESS = "KEYCODE_INVALID_ACCESS";
    public static final String ERROR_KEYCODE_DISABLE = "KEYCODE_DISABLE";

    /**
     * These values do not follow their identifiers: RFID_DUPLICATE holds "RFID_EXISTING_ID",
     * SSID_NOT_FOUND holds "NOT_FOUND" and WIFI_SETUP_BUSY holds "BUSY". The short, unprefixed
     * values could equal text from other sources, so comparisons should use these constants rather
     * than text rebuilt from the names.
     */
    public static final String ERROR_RFID_DUPLICATE = "RFID_EXISTING_ID";
    public static final String ERROR_SSID_NOT_FOUND = "NOT_FOUND";
    public static final String ERROR_SSID_IS_5GhZ = "SSID_IS_5GHZ";
    public static final String ERROR_WIFI_SETUP_BUSY = "BUSY";

    /**
     * The command names mix casing and separators, for example "CalibrateLock", "TimeZone_Info",
     * "OTA_QueryStatus" and "KeyCode_Set". Each value must be copied exactly, because none of them
     * can be derived from its Java identifier.
     */
    public static final String CMD_NOP = "Nop";
    public static final String CMD_LOCK = "Lock";
    public static final String CMD_UNLOCK = "Unlock";
    public static final String CMD_UNLATCH = "Unlatch";
    public static final String CMD_CALIBRATE = "CalibrateLock";
    public static final String CMD_SET_PARAMETER = "SetParameter";
    public static final String CMD_GET_PARAMETER = "GetParameter";
    public static final String CMD_GET_STATUS = "GetStatus";
    public static final String CMD_SET_CLIENT_BLE_ADDRESS = "SetClientBLEAddress";
    public static final String CMD_SET_RTC = "SetRTC";
    /**
     * The value "TimeZone_Info" shares no word order with the identifier CMD_TIME_ZONE.
     */
    public static final String CMD_TIME_ZONE = "TimeZone_Info";
    public static final String CMD_SET_UNITY = "SetUnity";
    public static final String CMD_GET_UNITY = "GetUnity";
    public static final String CMD_ENTER_CREDENTIAL_LEARN_MODE = "EnterCredentialLearnMode";
    public static final String CMD_DELETE_CREDENTIAL_COMMAND = "DeleteCredentialCommand";
    public static final String CMD_OTA_QUERY_STATUS = "OTA_QueryStatus";
    public static final String CMD_OTA_RESET_ASSET_STORE = "OTA_ResetAssetStore";
    public static final String CMD_OTA_SET_CURRENT_CLUSTER = "OTA_SetCurrentCluster";
    public static final String CMD_OTA_CREATE_ASSET = "OTA_CreateAsset";
    public static final String CMD_OTA_WRITE_SLICE = "OTA_WriteSlice";
    public static final String CMD_OTA_PROGRAM = "OTA_Program";
    public static final String CMD_OTA_ERROR = "OTA_Error";
    public static final String CMD_SET_INPUT_CONFIG = "SetInputConfig";
    public static final String CMD_ZWAVE = "ZWaveCmd";
    public static final String CMD_UNITY_LOCK_FW_VERSIONS = "UnityLockFWVersions";
    public static final String CMD_UNITY_HOST_FACTORY_RESET = "UnityHostFactoryReset";

    /**
     * The identifier describes parameters already sent, while the value is a command name of the
     * same camel-case form as the others.
     */
    public static final String CMD_WIFI_SETUP_PARAM_SENT = "WifiSetupParamSent";

    public static final String CMD_SET_OUTPUT_CONFIG = "SetOutputConfig";
    public static final String CMD_GET_IO_STATE = "GetIoState";
    /**
     * These two identifiers keep the value's camel case instead of the upper-case style of the
     * group, but the values follow the same pattern as the rest.
     */
    public static final String CMD_ExtModuleSerial = "ExtModuleSerial";
    public static final String CMD_ExtModuleStatus = "ExtModuleStatus";
    public static final String CMD_CLEAR_IO_CONFIG = "ClearIOConfig";
    public static final String CMD_GET_LOCKEVENT = "GetLockEvent";
    /**
     * The word UNITY is doubled in the identifier only. The value "UnityGetKeyCode" names it once.
     */
    public static final String CMD_UNITY_UNITY_GET_KEYCODE = "UnityGetKeyCode";
    public static final String CMD_UNITY_HOST_LOCK_INFO = "UnityHostLockInfo";
    public static final String CMD_GET_LOG = "GetLog";
    public static final String CMD_KEYCODE_SET = "KeyCode_Set";
    public static final String CMD_KEYCODE_CLEAR = "KeyCode_Clear";
    public static final String CMD_KEYCODE_CLEAR_ALL = "KeyCode_ClearAll";
    public static final String CMD_KEYCODE_UNLOCK = "KeyCode_Unlock";
    public static final String CMD_KEYCODE_ACCESS = "KeyCode_Access";
    public static final String CMD_KEYCODE_COMMIT = "KeyCode_Commit";
    public static final String CMD_REBOOT = "Reboot";
    public static final String CMD_MAGCAL = "MagCal";
    public static final String CMD_CALIBRATE_HPS = "CalibrateHPS";
    public static final String CMD_CALIBRATE_DPS = "CalibrateDPS";
    public static final String CMD_FACTORY_RESET = "FactoryReset";

    /**
     * The lock-state names. STATE_UNKNOWN holds "UnknownStaticPosition", not "Unknown", which is
     * the value of DOOR_STATE_UNKNOWN. STATE_INIT holds "Init", the same string as
     * DOOR_STATE_INIT, so a state string is ambiguous unless its source group is known.
     */
    public static final String STATE_UNKNOWN = "UnknownStaticPosition";
    public static final String STATE_INIT = "Init";
    public static final String STATE_UNLATCHING = "Unlatching";
    public static final String STATE_UNLATCHED = "Unlatched";
    public static final String STATE_LOCKING = "Locking";
    public static final String STATE_CALIBRATING = "Calibrating";
    public static final String STATE_UNLOCKING = "Unlocking";
    public static final String STATE_UNLOCKED = "Unlocked";
    public static final String STATE_LOCKED = "Locked";
    public static final String STATE_INTEGRATED_OTHER_SYSTEM = "Integrated_Other_System";
    /**
     * These two values are readable phrases that contain spaces, unlike the single-token states
     * above. Any splitting on whitespace would break them apart.
     */
    public static final String STATE_NO_MASTER_CODE = "Master code not set";
    public static final String STATE_SHABBAT_MODE = "Shabbat Mode";

    public static final String STATE_NOT_HANDED = "Lock not handed";
    /**
     * "SecureMode" is written in camel case, while the two values just above are phrases with
     * spaces.
     */
    public static final String STATE_SECURE = "SecureMode";

    /**
     * Door states. "Init" equals STATE_INIT, while "Unknown" differs from STATE_UNKNOWN's
     * "UnknownStaticPosition".
     */
    public static final String DOOR_STATE_OPEN = "Open";
    public static final String DOOR_STATE_CLOSED = "Closed";
    public static final String DOOR_STATE_INIT = "Init";
    public static final String DOOR_STATE_UNKNOWN = "Unknown";
    public static final String DOOR_STATE_AJAR = "Ajar";

    /**
     * Parameter names. For most entries the value is the identifier with the PARAM_ or AUG_PARAM_
     * prefix removed, for example PARAM_ORIENTATION holds "ORIENTATION". Exceptions are noted
     * where they occur.
     */
    public static final String PARAM_STALL_CURRENT_LIMIT = "STALL_CURRENT_LIMIT";
    public static final String PARAM_MIN_STALL_TIME_MS = "MIN_STALL_TIME_MS";
    public static final String PARAM_ABSOLUTE_CURRENT_LIMIT = "ABSOLUTE_CURRENT_LIMIT";
    public static final String PARAM_BACKOFF_CURRENT_MA = "BACKOFF_CURRENT_MA";
    public static final String PARAM_BACKOFF_NUM_SAMPLES = "BACKOFF_NUM_SAMPLES";
    public static final String PARAM_BACKOFF_MIN_MS = "BACKOFF_MIN_MS";
    public static final String PARAM_BACKOFF_ANGLE = "BACKOFF_ANGLE";
    public static final String PARAM_MOTOR_SEEK_POWER = "MOTOR_SEEK_POWER";
    public static final String PARAM_MOTOR_SEEK_SLEW_RATE = "MOTOR_SEEK_SLEW_RATE";
    public static final String PARAM_MOTOR_CREEP_ANGLE = "MOTOR_CREEP_ANGLE";
    public static final String PARAM_MOTOR_CREEP_POWER = "MOTOR_CREEP_POWER";
    public static final String PARAM_MOTOR_CREEP_SLEW_RATE = "MOTOR_CREEP_SLEW_RATE";
    public static final String PARAM_MOTOR_CREEP_TIMEOUT = "MOTOR_CREEP_TIMEOUT";
    public static final String PARAM_MOTOR_FINISH_ANGLE = "MOTOR_FINISH_ANGLE";
    public static final String PARAM_MOTOR_FINISH_POWER = "MOTOR_FINISH_POWER";
    public static final String PARAM_MOTOR_FINISH_SLEW_RATE = "MOTOR_FINISH_SLEW_RATE";
    public static final String PARAM_MOTOR_FINISH_TO_BACKOFF_DELAY = "MOTOR_FINISH_TO_BACKOFF_DELAY";
    public static final String PARAM_MOTOR_BACKOFF_ANGLE = "MOTOR_BACKOFF_ANGLE";
    public static final String PARAM_MOTOR_BACKOFF_POWER = "MOTOR_BACKOFF_POWER";
    public static final String PARAM_MOTOR_BACKOFF_SLEW_RATE = "MOTOR_BACKOFF_SLEW_RATE";
    public static final String PARAM_MOTOR_BACKOFF_TIMEOUT = "MOTOR_BACKOFF_TIMEOUT";
    public static final String PARAM_MOTOR_GENERAL_TIMEOUT = "MOTOR_GENERAL_TIMEOUT";
    public static final String PARAM_MOTOR_UPDATE_PERIOD = "MOTOR_UPDATE_PERIOD";
    public static final String PARAM_MOTOR_CW_EXTENT = "MOTOR_CW_EXTENT";
    public static final String PARAM_MOTOR_CCW_EXTENT = "MOTOR_CCW_EXTENT";
    public static final String PARAM_UNLOCKED_TOL = "UNLOCKED_TOL";
    public static final String PARAM_LOCKED_TOL = "LOCKED_TOL";
    public static final String PARAM_STALL_POSITION_CW = "STALL_POSITION_CW";
    public static final String PARAM_STALL_POSITION_CCW = "STALL_POSITION_CCW";
    public static final String PARAM_TARGET_POSITION_CW = "TARGET_POSITION_CW";
    public static final String PARAM_TARGET_POSITION_CCW = "TARGET_POSITION_CCW";
    public static final String PARAM_DPS_SENSOR = "DPS_SENSOR";
    /**
     * This only holds the parameter name. The int ORIENTATION_ constants above are separate
     * numeric values and are not linked to it in this file.
     */
    public static final String PARAM_ORIENTATION = "ORIENTATION";
    public static final String PARAM_CURRENT_KP = "CURRENT_KP";
    public static final String PARAM_CURRENT_KI = "CURRENT_KI";
    public static final String PARAM_CURRENT_KDT = "CURRENT_KDT";
    public static final String PARAM_CURRENT_ILIMIT = "CURRENT_ILIMIT";
    public static final String PARAM_POSKP_BACKOFF = "POSKP_BACKOFF";
    public static final String PARAM_POS_KDT = "POS_KDT";
    public static final String PARAM_POS_ILIMT = "POS_ILIMT";
    public static final String PARAM_POS_KP = "POS_KP";
    public static final String PARAM_POS_KI = "POS_KI";
    public static final String PARAM_SIMULATED = "SIMULATED";
    public static final String PARAM_CURRENT_MEASURE_INTERVAL_MS = "CURRENT_MEASURE_INTERVAL_MS";
    public static final String PARAM_PWM_LIMIT = "PWM_LIMIT";
    public static final String PARAM_PWM_DZONE = "PWM_DZONE";
    public static final String PARAM_MAX_STALL_CURRENT_ERROR = "MAX_STALL_CURRENT_ERROR";
    public static final String PARAM_HLIMIT_ANGLE = "HLIMIT_ANGLE";
    public static final String PARAM_ANGLE_TAU = "ANGLE_TAU";
    public static final String PARAM_ANGLE_THRESHOLD = "ANGLE_THRESHOLD";
    public static final String PARAM_MOTOR_AUTOCAL_POWER = "MOTOR_AUTOCAL_POWER";
    public static final String PARAM_MOTOR_AUTOCAL_TIMEOUT = "MOTOR_AUTOCAL_TIMEOUT";
    public static final String PARAM_MOTOR_AUTOCAL_WITHDRAW_ANGLE = "MOTOR_AUTOCAL_WITHDRAW_ANGLE";
    public static final String PARAM_MOTOR_AUTOCAL_SLEW_RATE = "MOTOR_AUTOCAL_SLEW_RATE";
    public static final String PARAM_MOTOR_AUTOCAL_TRIP_CURRENT = "MOTOR_AUTOCAL_TRIP_CURRENT";
    public static final String PARAM_MOTOR_AUTOCAL_DELAY = "MOTOR_AUTOCAL_DELAY";
    public static final String PARAM_MOTOR_POLARITY = "MOTOR_POLARITY";
    public static final String PARAM_TEMPERATURE_ALARM = "TEMPERATURE_ALARM";
    public static final String PARAM_TEMPERATURE_WARNING = "TEMPERATURE_WARNING";
    public static final String PARAM_AUTOCAL_ATTEMPTS = "AUTOCAL_ATTEMPTS";
    public static final String PARAM_AUTOCAL_MS = "AUTOCAL_MS";
    public static final String PARAM_AUDIO_ENABLED = "AUDIO_ENABLED";
    public static final String PARAM_AUDIO_INTER_DELAY = "AUDIO_INTER_DELAY";
    public static final String PARAM_AUDIO_VOLUME = "AUDIO_VOLUME";
    public static final String PARAM_MIN_BATTERY_VOTAGE_MV = "MIN_BATTERY_VOTAGE_MV";
    public static final String PARAM_ANIMATION_PERIOD_MS = "ANIMATION_PERIOD_MS";
    public static final String PARAM_LED_BRIGHTNESS = "LED_BRIGHTNESS";
    /**
     * The AUG_PARAM_ prefix appears only in the Java identifier. The value "AUTOLOCK_DOOR_OPEN"
     * has the same form as the PARAM_ values around it.
     */
    public static final String AUG_PARAM_AUTOLOCK_DOOR_OPEN = "AUTOLOCK_DOOR_OPEN";
    public static final String PARAM_BURNIN_TRG = "BURNIN_TRG";
    public static final String PARAM_BURNIN_CYCLES = "BURNIN_CYCLES";
    public static final String PARAM_BURNIN_CAL_SUCCESS = "BURNIN_CAL_SUCCESS";
    public static final String PARAM_BURNIN_FAIL_TOL = "BURNIN_FAIL_TOL";
    public static final String PARAM_BURNIN_ERRORS = "BURNIN_ERRORS";
    public static final String PARAM_BURNIN_CYCLES_DONE = "BURNIN_CYCLES_DONE";
    public static final String PARAM_BURNIN_NOSLEEP = "BURNIN_NOSLEEP";
    public static final String PARAM_BURNIN_DELAY = "BURNIN_DELAY";
    public static final String PARAM_BURNIN_AUTO_RESTART = "BURNIN_AUTO_RESTART";
    public static final String PARAM_BURNIN_CYCLES_SUCCESS = "BURNIN_CYCLES_SUCCESS";
    public static final String PARAM_BURNIN_ATTEMPTS = "BURNIN_ATTEMPTS";
    public static final String PARAM_BURNIN_TIMESTAMP = "BURNIN_TIMESTAMP";
    public static final String PARAM_BACKOFF_TIME_MS = "BACKOFF_TIME_MS";
    public static final String PARAM_BATTERY_SOC_THRESHOLD = "BATTERY_SOC_THRESHOLD";
    public static final String PARAM_ZWAVE_ENABLED = "ZWAVE_ENABLED";
    public static final String PARAM_BLE_RESET_PERIOD_DISCONNECTED = "BLE_RESET_PERIOD_DISCONNECTED";
    public static final String PARAM_BLE_RESET_PERIOD_GENERAL = "BLE_RESET_PERIOD_GENERAL";
    public static final String PARAM_LOCK_OP_TIMEOUT = "LOCK_OP_TIMEOUT";
    public static final String PARAM_BATTERY_TYPE = "BATTERY_TYPE";
    public static final String PARAM_NUM_RETRIES = "NUM_RETRIES";
    public static final String PARAM_RETRY_TIMER = "RETRY_TIMER";
    public static final String PARAM_BLE_INACTIVITY_TIMEOUT = "BLE_INACTIVITY_TIMEOUT";
    public static final String PARAM_BLE_RESET_PERIOD_CONNECTED = "BLE_RESET_PERIOD_CONNECTED";
    public static final String PARAM_RELOCK_SEC = "RELOCK_SEC";
    public static final String PARAM_MIN_AWAKE_TIME_MS = "MIN_AWAKE_TIME_MS";
    /**
     * More AUG_PARAM_ entries mixed into the PARAM_ sequence. As above, the prefix is dropped from
     * the value.
     */
    public static final String AUG_PARAM_LATCH_SUPPORTED = "LATCH_SUPPORTED";
    public static final String AUG_PARAM_LATCH_PULL_TIME = "LATCH_PULL_TIME";
    public static final String PARAM_RSSI_THRESHOLD = "RSSI_THRESHOLD";
    public static final String PARAM_RSSI_FILTER = "RSSI_FILTER";
    public static final String PARAM_ACC_THRESHOLD = "ACC_THRESHOLD";
    public static final String PARAM_KNOCK_THRESHOLD = "KNOCK_THRESHOLD";
    public static final String PARAM_KNOCK_FILTER = "KNOCK_FILTER";
    public static final String PARAM_ACC_VERBOSE = "ACC_VERBOSE";
    public static final String PARAM_MOTION_VERBOSE = "MOTION_VERBOSE";
    public static final String AUG_PARAM_THRESHOLD_ANGLE = "THRESHOLD_ANGLE";
    public static final String AUG_PARAM_UNLOCKED_ANGLE = "UNLOCKED_ANGLE";
    public static final String AUG_PARAM_LOCKED_ANGLE = "LOCKED_ANGLE";
    public static final String AUG_PARAM_UNLATCHED_ANGLE = "UNLATCHED_ANGLE";
    public static final String AUG_PARAM_ZERO_ANGLE_REFERENCE = "ZERO_ANGLE_REFERENCE";

    public static final String PARAM_BAT_CRITICAL_TH = "BAT_CRITICAL_TH";
    public static final String PARAM_BAT_LOW_TH = "BAT_LOW_TH";
    public static final String PARAM_BAT_MEDIUM_TH = "BAT_MEDIUM_TH";
    /**
     * The only entry in this run without any prefix in its identifier, and the value equals the
     * identifier exactly.
     */
    public static final String NUM_PARAMETERS = "NUM_PARAMETERS";
    public static final String PARAM_KPD_NUM_FAILED = "KPD_NUM_FAILED";
    public static final String PARAM_KPD_BATTERY = "KPD_BATTERY";
    public static final String PARAM_KPD_PINH = "KPD_PINH";
    public static final String PARAM_KPD_PINL = "KPD_PINL";
    public static final String PARAM_KPD_TIMEOUT = "KPD_TIMEOUT";
    public static final String PARAM_KPD_TIME_FAILED = "KPD_TIME_FAILED";
    public static final String PARAM_MOTOR_RETRIES = "MOTOR_RETRIES";
    public static final String PARAM_MOTOR_RETRY_DELAY = "MOTOR_RETRY_DELAY";
    public static final String PARAM_BCM_REBOOT_PERIOD = "BCM_REBOOT_PERIOD";

    public static final String PARAM_MOTOR_FAULT_CURRENT = "MOTOR_FAULT_CURRENT";
    public static final String PARAM_MOTOR_FAULT_CURRENT_WINDOW = "MOTOR_FAULT_CURRENT_WINDOW";
    public static final String PARAM_MOTOR_TEST_FAULT_CURRENT = "MOTOR_TEST_FAULT_CURRENT";
    public static final String PARAM_MOTOR_TEST_FINISH_TIMEOUT = "MOTOR_TEST_FINISH_TIMEOUT";
    public static final String PARAM_MOTOR_TEST_FINISH_POWER = "MOTOR_TEST_FINISH_POWER";
    public static final String PARAM_MOTOR_TEST_CW = "MOTOR_TEST_CW";
    public static final String PARAM_MOTOR_TEST_CCW = "MOTOR_TEST_CCW";
    public static final String PARAM_MOTOR_TEST_WAIT = "MOTOR_TEST_WAIT";
    /**
     * The manufacturing and serial names come in L/H pairs, such as SERIAL_NUMBER_L and
     * SERIAL_NUMBER_H. Each half is a separate parameter name.
     */
    public static final String PARAM_MANUF_DATE = "MANUF_DATE";
    public static final String PARAM_MANUF_INFO = "MANUF_INFO";
    public static final String PARAM_SERIAL_NUMBER_L = "SERIAL_NUMBER_L";
    public static final String PARAM_SERIAL_NUMBER_H  = "SERIAL_NUMBER_H";
    public static final String PARAM_BURNIN_IN_PROGRESS = "BURNIN_IN_PROGRESS";
    public static final String PARAM_BURNIN_FAILED_ATTEMPTS = "BURNIN_FAILED_ATTEMPTS";
    public static final String PARAM_BURNIN_INIT_DELAY = "BURNIN_INIT_DELAY";
    public static final String PARAM_OTA_TI_UPDATE_COUNTER = "OTA_TI_UPDATE_COUNTER";
    public static final String PARAM_HOMEKIT_PAIRING_STATE = "HOMEKIT_PAIRING_STATE";
    public static final String PARAM_SHABBAT_MODE_ENABLED = "SHABBAT_MODE_ENABLED";
    public static final String PARAM_HOMEKIT_ADVT_ENABLED = "HOMEKIT_ADVT_ENABLED";
    public static final String PARAM_ENABLE_KEY_BACKLIGHT = "ENABLE_KEY_BACKLIGHT";
    public static final String PARAM_ENABLE_KEY_UNLOCK = "ENABLE_KEY_UNLOCK";
    public static final String PARAM_ENABLE_KEY_ONE_TOUCH = "ENABLE_KEY_ONE_TOUCH";
    public static final String PARAM_WIFI_STATUS = "WIFI_STATUS";
    /**
     * This value keeps the "UNITY_PARAM_" prefix, unlike the other PARAM_ values. It is a String
     * name and is separate from the byte id UNITY_PARAM_HAND_LOCK (0x22); the two share only a
     * name.
     */
    public static final String PARAM_HAND_LOCK = "UNITY_PARAM_HAND_LOCK";
    /**
     * The value "HOST_HARDWARE_ID" does not match the identifier's short form HHID. The full text
     * from this constant is what must be compared.
     */
    public static final String AUG_PARAM_HHID = "HOST_HARDWARE_ID";

    /**
     * Security-channel message names. Unlike the PARAM_ group, each value equals its identifier
     * character for character, including the spelling of every word. That makes each value unique
     * in this group, and any lookup must use these exact spellings.
     */
    public static final String SEC_INITIALIZATION_COMMAND = "SEC_INITIALIZATION_COMMAND";
    public static final String SEC_INITIALIZATION_RESPONSE = "SEC_INITIALIZATION_RESPONSE";
    public static final String SEC_MOBILE_TO_LOCK_KEY_EXCHANGE = "SEC_MOBILE_TO_LOCK_KEY_EXCHANGE";
    public static final String SEC_LOCK_TO_MOBILE_KEY_EXCHANGE  = "SEC_LOCK_TO_MOBILE_KEY_EXCHANGE";
    public static final String SEC_REQUEST_I2C_SLEEP = "SEC_REQUEST_I2C_SLEEP";
    public static final String SEC_WRITE_HK_LOWER_BYTES = "SEC_WRITE_HK_LOWER_BYTES";
    public static final String SEC_WRITE_HK_UPPER_BYTES = "SEC_WRITE_HK_UPPER_BYTES";
    public static final String SEC_READ_I2C_REGISTER = "SEC_READ_I2C_REGISTER";
    public static final String SEC_REQEUST_I2C_ON = "SEC_REQEUST_I2C_ON";
    public static final String SEC_FLUSH_I2C_FIFO = "SEC_FLUSH_I2C_FIFO";
    public static final String SEC_TERMINATE_CONNECTION = "SEC_TERMINATE_CONNECTION";
    public static final String SEC_COMMIT_SERIAL_NUM_BYTES = "SEC_COMMIT_SERIAL_NUM_BYTES";
    public static final String SEC_COMMIT_HK_BYTES = "SEC_COMMIT_HK_BYTES";
    public static final String SEC_COMMIT_UUID_BYTES = "SEC_COMMIT_UUID_BYTES";
    public static final String SEC_CONFIRM_SERIAL_NUM = "SEC_CONFIRM_SERIAL_NUM";
    public static final String SEC_CONFIRM_UUID = "SEC_CONFIRM_UUID";
    public static final String SEC_STOP_WATCHDOG_RESET = "SEC_STOP_WATCHDOG_RESET";
    public static final String SEC_SET_BLACKLIST_MODE = "SEC_SET_BLACKLIST_MODE";
    public static final String SEC_SET_DEFAULT_CONNECT_RATE = "SEC_SET_DEFAULT_CONNECT_RATE";
    public static final String SEC_SET_CONNECT_RATE = "SEC_SET_CONNECT_RATE";
    public static final String SEC_SET_UUID_HIGH_BYTES = "SEC_SET_UUID_HIGH_BYTES";
    public static final String SEC_SET_UUID_LOW_BYTES = "SEC_SET_UUID_LOW_BYTES";
    public static final String SEC_SET_ADV_RATE = "SEC_SET_ADV_RATE";
    public static final String SEC_SET_SERIAL_NUM_HIGH_BYTES = "SEC_SET_SERIAL_NUM_HIGH_BYTES";
    public static final String SEC_SET_SERIAL_NUM_LOW_BYTES = "SEC_SET_SERIAL_NUM_LOW_BYTES";
    public static final String SEC_SET_TIMEOUTS = "SEC_SET_TIMEOUTS";
    public static final String SEC_SET_LOCAL_NAME = "SEC_SET_LOCAL_NAME";
    public static final String SEC_NV_TABLE_LOWER_READ = "SEC_NV_TABLE_LOWER_READ";
    public static final String SEC_QUERY_BLACKLIST_DEV = "SEC_QUERY_BLACKLIST_DEV";
    public static final String SEC_NV_TABLE_UPPER_READ = "SEC_NV_TABLE_UPPER_READ";
    public static final String SEC_REMOVE_BLACKLIST_DEV = "SEC_REMOVE_BLACKLIST_DEV";
    public static final String SEC_GET_WDCTL_RESET = "SEC_GET_WDCTL_RESET";
    public static final String SEC_NV_TABLE_CHECKSUM_READ = "SEC_NV_TABLE_CHECKSUM_READ";
    public static final String SEC_GET_FLASH_PAGE_DATA = "SEC_GET_FLASH_PAGE_DATA";
    public static final String SEC_ERASE_ALL_BONDS = "SEC_ERASE_ALL_BONDS";
    public static final String SEC_GET_BOND_COUNT = "SEC_GET_BOND_COUNT";
    public static final String SEC_GET_CONNECT_EVENT_RATE  = "SEC_GET_CONNECT_EVENT_RATE";
    public static final String SEC_GET_CONNECT_RATE = "SEC_GET_CONNECT_RATE";
    public static final String SEC_GET_UUID_HIGH_BYTES = "SEC_GET_UUID_HIGH_BYTES";
    public static final String SEC_GET_UUID_LOW_BYTES = "SEC_GET_UUID_LOW_BYTES";
    public static final String SEC_GET_ADV_RATE = "SEC_GET_ADV_RATE";
    public static final String SEC_GET_SERIAL_NUM_HIGH_BYTES = "SEC_GET_SERIAL_NUM_HIGH_BYTES";
    public static final String SEC_GET_SERIAL_NUM_LOW_BYTES = "SEC_GET_SERIAL_NUM_LOW_BYTES";
    public static final String SEC_GET_TIMEOUTS = "SEC_GET_TIMEOUTS";
    public static final String SEC_HK_BLANK_BYTES = "SEC_HK_BLANK_BYTES";
    public static final String SEC_SET_RF_POWER = "SEC_SET_RF_POWER";
    public static final String SEC_SLAVE_PAIRING_REQUEST = "SEC_SLAVE_PAIRING_REQUEST";
    public static final String SEC_GET_BLE_LOG_INFO = "SEC_GET_BLE_LOG_INFO";
    /**
     * The error names all share the "SEC_ERROR_" prefix, so a value starting with that prefix
     * belongs to this run.
     */
    public static final String SEC_ERROR_COMMAND_UNKOWN = "SEC_ERROR_COMMAND_UNKOWN";
    public static final String SEC_ERROR_COMMAND_CHECKSUM = "SEC_ERROR_COMMAND_CHECKSUM";
    public static final String SEC_ERROR_HK_CHECKSUM = "SEC_ERROR_HK_CHECKSUM";
    public static final String SEC_ERROR_SERIAL_NUM_CHECKSUM = "SEC_ERROR_SERIAL_NUM_CHECKSUM";
    public static final String SEC_ERROR_UUID_CHECKSUM = "SEC_ERROR_UUID_CHECKSUM";
    public static final String SEC_ERROR_INVALID_CONN_HANDLE = "SEC_ERROR_INVALID_CONN_HANDLE";
    public static final String SEC_ERROR_NO_AUTHORIZATION = "SEC_ERROR_NO_AUTHORIZATION";
    public static final String SEC_ERROR_CONNECT_RATE_RANGE = "SEC_ERROR_CONNECT_RATE_RANGE";
    public static final String SEC_ERROR_WRONG_KEY_NUMBER = "SEC_ERROR_WRONG_KEY_NUMBER";
    public static final String SEC_ERROR_COMMIT_SERIAL_NUM_NOT_BLANK = "SEC_ERROR_COMMIT_SERIAL_NUM_NOT_BLANK";
    public static final String SEC_ERROR_COMMIT_UUID_NOT_BLANK = "SEC_ERROR_COMMIT_UUID_NOT_BLANK";
    public static final String SEC_ERROR_HK_FLASH = "SEC_ERROR_HK_FLASH";
    public static final String SEC_ERROR_SERIAL_NUM_FLASH = "SEC_ERROR_SERIAL_NUM_FLASH";
    public static final String SEC_ERROR_UUID_FLASH = "SEC_ERROR_UUID_FLASH";
    public static final String SEC_ERROR_CONFIRM_SERIAL_NUM = "SEC_ERROR_CONFIRM_SERIAL_NUM";
    public static final String SEC_ERROR_CONFIRM_UUID = "SEC_ERROR_CONFIRM_UUID";
    public static final String SEC_ERROR_BLACK_LIST_DEVICE = "SEC_ERROR_BLACK_LIST_DEVICE";
    public static final String SEC_ERROR_TIMEOUTS_FLASH = "SEC_ERROR_TIMEOUTS_FLASH";
    public static final String SEC_ERROR_TIMEOUTS_RANGE = "SEC_ERROR_TIMEOUTS_RANGE";
    public static final String SEC_ERROR_ADV_RATE_RANGE = "SEC_ERROR_ADV_RATE_RANGE";
    public static final String SEC_ERROR_ADV_RATE_FLASH = "SEC_ERROR_ADV_RATE_FLASH";
    public static final String SEC_ERROR_SET_RF_POWER_RANGE = "SEC_ERROR_SET_RF_POWER_RANGE";
    public static final String SEC_ERROR_SET_RF_POWER_HCI = "SEC_ERROR_SET_RF_POWER_HCI";
    public static final String SEC_ERROR_FLASH_PAGE_RANGE = "SEC_ERROR_FLASH_PAGE_RANGE";
    public static final String SEC_ERROR_KEY_FAILURE = "SEC_ERROR_KEY_FAILURE";
    public static final String SEC_ERROR_KEY_UNDEFINED = "SEC_ERROR_KEY_UNDEFINED";
    public static final String SEC_ERROR_BLACKLIST_DEV_NOT_FOUND = "SEC_ERROR_BLACKLIST_DEV_NOT_FOUND";
    public static final String SEC_ERROR_BLACKLIST_UNSUPPORTED = "SEC_ERROR_BLACKLIST_UNSUPPORTED";
    public static final String SEC_ERROR_NV_TABLE_READ_RANGE = "SEC_ERROR_NV_TABLE_READ_RANGE";
    public static final String SEC_ERROR_NV_TABLE_READ_FLASH = "SEC_ERROR_NV_TABLE_READ_FLASH";
    /**
     * SEC_REFRESH_I2C_REGISTERS is a request name placed before the SEC_RESPONSE_ entries. Its
     * response counterpart, SEC_RESPONSE_REFRESH_I2C_REGISTERS, follows two lines later.
     */
    public static final String SEC_REFRESH_I2C_REGISTERS = "SEC_REFRESH_I2C_REGISTERS";
    public static final String SEC_RESPONSE_READ_I2C_REGISTER = "SEC_RESPONSE_READ_I2C_REGISTER";
    public static final String SEC_RESPONSE_REFRESH_I2C_REGISTERS = "SEC_RESPONSE_REFRESH_I2C_REGISTERS";
    public static final String SEC_RESPONSE_REQUEST_I2C_SLEEP = "SEC_RESPONSE_REQUEST_I2C_SLEEP";
    public static final String SEC_RESPONSE_REQUEST_I2C_ON = "SEC_RESPONSE_REQUEST_I2C_ON";
    public static final String SEC_RESPONSE_FLUSH_I2C_FIFO = "SEC_RESPONSE_FLUSH_I2C_FIFO";
    public static final String SEC_RESPONSE_COMMIT_SERIAL_NUM_BYTES = "SEC_RESPONSE_COMMIT_SERIAL_NUM_BYTES";
    /**
     * This response name orders its words as "HK_COMMIT_BYTES", while the request
     * SEC_COMMIT_HK_BYTES uses "COMMIT_HK_BYTES". A response name therefore cannot always be built
     * by prefixing a request name with "SEC_RESPONSE_".
     */
    public static final String SEC_RESPONSE_HK_COMMIT_BYTES = "SEC_RESPONSE_HK_COMMIT_BYTES";
    public static final String SEC_RESPONSE_HK_UPPER_BYTES = "SEC_RESPONSE_HK_UPPER_BYTES";
    public static final String SEC_RESPONSE_HK_LOWER_BYTES = "SEC_RESPONSE_HK_LOWER_BYTES";
    public static final String SEC_RESPONSE_COMMIT_UUID_BYTES = "SEC_RESPONSE_COMMIT_UUID_BYTES";
    public static final String SEC_RESPONSE_SLAVE_PAIRING_REQUEST = "SEC_RESPONSE_SLAVE_PAIRING_REQUEST";
    public static final String SEC_RESPONSE_STOP_WATCHDOG_RESET = "SEC_RESPONSE_STOP_WATCHDOG_RESET";
    public static final String SEC_RESPONSE_GET_CONNECT_EVENT_RATE = "SEC_RESPONSE_GET_CONNECT_EVENT_RATE";
    public static final String SEC_RESPONSE_SET_BLACKLIST_MODE = "SEC_RESPONSE_SET_BLACKLIST_MODE";
    public static final String SEC_RESPONSE_SET_DEFAULT_CONNECT_RATE = "SEC_RESPONSE_SET_DEFAULT_CONNECT_RATE";
    public static final String SEC_RESPONSE_SET_CONNECT_RATE = "SEC_RESPONSE_SET_CONNECT_RATE";
    public static final String SEC_RESPONSE_SET_UUID_HIGH_BYTES = "SEC_RESPONSE_SET_UUID_HIGH_BYTES";
    public static final String SEC_RESPONSE_SET_UUID_LOW_BYTES = "SEC_RESPONSE_SET_UUID_LOW_BYTES";
    public static final String SEC_RESPONSE_SET_ADV_RATE = "SEC_RESPONSE_SET_ADV_RATE";
    public static final String SEC_RESPONSE_SET_SERIAL_NUM_HIGH_BYTES = "SEC_RESPONSE_SET_SERIAL_NUM_HIGH_BYTES";
    public static final String SEC_RESPONSE_SET_SERIAL_NUM_LOW_BYTES = "SEC_RESPONSE_SET_SERIAL_NUM_LOW_BYTES";
    public static final String SEC_RESPONSE_SET_TIMEOUTS = "SEC_RESPONSE_SET_TIMEOUTS";
    public static final String SEC_RESPONSE_SET_LOCAL_NAME = "SEC_RESPONSE_SET_LOCAL_NAME";
    public static final String SEC_RESPONSE_NV_TABLE_LOWER_READ = "SEC_RESPONSE_NV_TABLE_LOWER_READ";
    public static final String SEC_RESPONSE_QUERY_BLACKLIST_DEV = "SEC_RESPONSE_QUERY_BLACKLIST_DEV";
    public static final String SEC_RESPONSE_NV_TABLE_UPPER_READ = "SEC_RESPONSE_NV_TABLE_UPPER_READ";
    public static final String SEC_RESPONSE_REMOVE_BLACKLIST_DEV = "SEC_RESPONSE_REMOVE_BLACKLIST_DEV";
    public static final String SEC_RESPONSE_GET_WDCTL_RESET = "SEC_RESPONSE_GET_WDCTL_RESET";
    public static final String SEC_RESPONSE_NV_TABLE_CHECKSUM_READ = "SEC_RESPONSE_NV_TABLE_CHECKSUM_READ";
    public static final String SEC_RESPONSE_FLASH_PAGE_DATA = "SEC_RESPONSE_FLASH_PAGE_DATA";
    public static final String SEC_RESPONSE_ERASE_ALL_BONDS = "SEC_RESPONSE_ERASE_ALL_BONDS";
    public static final String SEC_RESPONSE_GET_BOND_COUNT = "SEC_RESPONSE_GET_BOND_COUNT";
    public static final String SEC_RESPONSE_GET_CONNECT_RATE = "SEC_RESPONSE_GET_CONNECT_RATE";
    public static final String SEC_RESPONSE_GET_UUID_HIGH_BYTES = "SEC_RESPONSE_GET_UUID_HIGH_BYTES";
    public static final String SEC_RESPONSE_GET_UUID_LOW_BYTES = "SEC_RESPONSE_GET_UUID_LOW_BYTES";
    public static final String SEC_RESPONSE_GET_ADV_RATE = "SEC_RESPONSE_GET_ADV_RATE";
    public static final String SEC_RESPONSE_GET_SERIAL_NUM_HIGH_BYTES = "SEC_RESPONSE_GET_SERIAL_NUM_HIGH_BYTES";
    public static final String SEC_RESPONSE_GET_SERIAL_NUM_LOW_BYTES = "SEC_RESPONSE_GET_SERIAL_NUM_LOW_BYTES";
    public static final String SEC_RESPONSE_GET_TIMEOUTS = "SEC_RESPONSE_GET_TIMEOUTS";
    public static final String SEC_RESPONSE_HK_BLANK_BYTES = "SEC_RESPONSE_HK_BLANK_BYTES";
    public static final String SEC_RESPONSE_SET_RF_POWER = "SEC_RESPONSE_SET_RF_POWER";
    public static final String SEC_RESPONSE_CONFIRM_SERIAL_NUM = "SEC_RESPONSE_CONFIRM_SERIAL_NUM";
    public static final String SEC_RESPONSE_CONFIRM_UUID = "SEC_RESPONSE_CONFIRM_UUID";
    public static final String SEC_RESPONSE_BLE_LOG_INFO = "SEC_RESPONSE_BLE_LOG_INFO";
    public static final String SEC_RESPONSE_TERMINATE_CONNECTION = "SEC_RESPONSE_TERMINATE_CONNECTION";


    /**
     * Wi-Fi security types run 0 to 4 with no gaps.
     */
    public static final int AUG_WIFI_SECURITY_OPEN = 0;
    public static final int AUG_WIFI_SECURITY_WEP = 1;
    public static final int AUG_WIFI_SECURITY_WPA = 2;
    public static final int AUG_WIFI_SECURITY_WPA2 = 3;
    public static final int AUG_WIFI_SECURITY_WPA_WPA2 = 4;
    /**
     * 0X0f is 15; the upper-case X and lower-case f are both legal Java hex. Values 5 to 14 are
     * unassigned, so an unrecognised type is not simply the next number after WPA_WPA2.
     */
    public static final int AUG_WIFI_SECURITY_UNKNOWN = 0X0f;

    /**
     * Status field names, which also use the identifier-equals-value style, so each name appears
     * once.
     */
    public static final String STATUS_LOCK_STATE  = "LOCK_STATE";
    public static final String STATUS_LOCK_EVENTS_UNREAD = "LOCK_EVENTS_UNREAD";
    public static final String STATUS_CURRENT_ANGLE = "CURRENT_ANGLE";
    public static final String STATUS_DOOR_STATE = "DOOR_STATE";
    public static final String STATUS_DOOR_LOCK_STATE = "DOOR_LOCK_STATE";
    public static final String STATUS_BAT_LEVEL = "BAT_LEVEL";
    public static final String STATUS_STM32_FIRMWARE = "STM32_FIRMWARE";
    public static final String STATUS_ARM_VERSION = "ARM_VERSION";
    public static final String STATUS_GIT_HASH = "GIT_HASH";
    public static final String STATUS_RTC = "RTC";
    public static final String STATUS_ZWAVE_VERSION = "ZWAVE_VERSION";

    /**
     * DEFAULT is 0 and each other flag is a distinct single bit (0x01, 0x02, 0x04, 0x08, 0x10,
     * 0x20). OR-ing any subset gives a unique number, for example OFFLINE_KEYS | WIFI is 0x11,
     * which is 17. OR-ing DEFAULT into any mix changes nothing.
     */
    public static final int AUG_FACTORY_RESET_DEFAULT = 0x00;
    public static final int AUG_FACTORY_RESET_OFFLINE_KEYS = 0x01;
    public static final int AUG_FACTORY_RESET_HOMEKIT_KEYS = 0x02;
    public static final int AUG_FACTORY_RESET_PARAM_DEFAULTS = 0x04;
    public static final int AUG_FACTORY_RESET_UNITY_STORAGE = 0x08;
    public static final int AUG_FACTORY_RESET_WIFI = 0x10;
    /**
     * 0x20 is 32, the highest bit used. All six flags OR-ed together give 0x3F, which is 63.
     */
    public static final int AUG_FACTORY_RESET_REGIST = 0x20;


    /**
     * The second block of byte setting ids, listed out of numeric order. Merged with the first
     * block, the ids are 0x00 to 0x05, 0x07, 0x08, 0x0B to 0x0D, 0x0F, 0x16, 0x1D to 0x1F, 0x20
     * and 0x22, all distinct. Any new id must be checked against both blocks.
     */
    public static final byte UNITY_PARAM_INSIDE_LED = 0x0D;
    public static final byte UNITY_PARAM_PRIVACY_BUTTON = 0x0C;
    public static final byte UNITY_PARAM_ONE_TOUCH_LOCKING = 0x0B;
    public static final byte UNITY_PARAM_SHUTDOWN_TIME = 0x07;
    public static final byte UNITY_PARAM_OPERATING_MODE = 0x08;
    public static final byte UNITY_PARAM_LOW_BATTERY_UNLOCK = 0x1F;
    public static final byte UNITY_PARAM_RESET_TO_FACTORY_DEFAULTS = 0x0F;

    /**
     * 0x16 is 22 and 0x1E is 30. Both lie in the gap between the first block's 0x05 and 0x20.
     */
    public static final byte UNITY_PARAM_PRIVACY_MODE_WITH_DEADBOLT = 0x16;
    public static final byte UNITY_PARAM_BLOCKING_USERCODE_IN_SECURE = 0x1E;

    public static final byte UNITY_PARAM_OLD_KEYTAG = 0x1D;


    /**
     * Slice operations 0 to 3. The (byte) casts do not change any value, because each is below
     * 0x80.
     */
    public static final byte OTA_ASSET_SLICE_OPERATION_NONE      = (byte) 0x00;
    public static final byte OTA_ASSET_SLICE_OPERATION_AND       = (byte) 0x01;
    public static final byte OTA_ASSET_SLICE_OPERATION_OR        = (byte) 0x02;
    public static final byte OTA_ASSET_SLICE_OPERATION_SET       = (byte) 0x03;


    /**
     * External-module commands 0 to 2, with 0xFF (255) set apart as the top marker rather than the
     * next value in the sequence.
     */
    public static final int EXT_MODULE_CMD_GET_STATUS    = 0x00;
    public static final int EXT_MODULE_CMD_REGISTER       = 0x01;
    public static final int EXT_MODULE_CMD_UNREGISTER     = 0x02;
    public static final int EXT_MODULE_CMD_MAX           = 0xFF;

    /**
     * Module types run 0 to 5 with no gaps, and NONE is 0.
     */
    public static final int EXT_MODULE_TYPE_NONE    = 0x00;
    public static final int EXT_MODULE_TYPE_WIFI    = 0x01;
    public static final int EXT_MODULE_TYPE_ZWAVE   = 0x02;
    public static final int EXT_MODULE_TYPE_ZIGBEE  = 0x03;
    public static final int EXT_MODULE_TYPE_BLE     = 0x04;
    public static final int EXT_MODULE_TYPE_MATTER  = 0x05;

    /**
     * Join status values 0 to 2, and UNKNOWN is the zero value.
     */
    public static final int EXT_MODULE_STATUS_UNKNOWN        = 0x00;
    public static final int EXT_MODULE_STATUS_JOINED         = 0x01;
    public static final int EXT_MODULE_STATUS_UNJOINED       = 0x02;

    /**
     * Signal strength values 0 to 4, and UNKNOWN is 0. The larger number comes with the worse
     * reading, from GOOD (1) to UNACCEPTABLE (4).
     */
    public static final int EXT_MODULE_SIGNAL_STRENGTH_UNKNOWN    = 0x00;
    public static final int EXT_MODULE_SIGNAL_STRENGTH_GOOD       = 0x01;
    public static final int EXT_MODULE_SIGNAL_STRENGTH_ACCEPTABLE = 0x02;
    public static final int EXT_MODULE_SIGNAL_STRENGTH_BAD        = 0x03;
    public static final int EXT_MODULE_SIGNAL_STRENGTH_UNACCEPTABLE = 0x04;

    /**
     * All three limits are 0xFF (255), the same value as EXT_MODULE_CMD_MAX and
     * EXT_CLEAR_IO_CONFIG_ALL_CONFIGURATIONS.
     */
    public static final int EXT_MODULE_SIGNAL_STRENGTH_TYPE_MAX = 0xFF;
    public static final int EXT_MODULE_STATUS_MAX               = 0xFF;
    public static final int EXT_MODULE_TYPE_MAX                 = 0xFF;


    /**
     * String names for module types. No mapping between these and the int EXT_MODULE_TYPE_ values
     * is defined in this class, so any conversion between the two happens elsewhere.
     */
    public static final String MODULE_TYPE_NONE = "MODULE_TYPE_NONE";
    public static final String MODULE_TYPE_WIFI = "MODULE_TYPE_WIFI";
    public static final String MODULE_TYPE_ZWAVE = "MODULE_TYPE_ZWAVE";
    public static final String MODULE_TYPE_ZIGBEE = "MODULE_TYPE_ZIGBEE";
    public static final String MODULE_TYPE_BLE = "MODULE_TYPE_BLE";
    public static final String MODULE_TYPE_MAX = "MODULE_TYPE_MAX";

    /**
     * Status names matching the three int statuses plus a MAX entry, with the same
     * identifier-equals-value rule as above.
     */
    public static final String MODULE_STATUS_UNKNOWN = "MODULE_STATUS_UNKNOWN";
    public static final String MODULE_STATUS_JOINED = "MODULE_STATUS_JOINED";
    public static final String MODULE_STATUS_UNJOINED = "MODULE_STATUS_UNJOINED";
    public static final String MODULE_STATUS_MAX = "MODULE_STATUS_MAX";

    /**
     * Signal strength names for the four non-zero int levels.
     */
    public static final String MODULE_SIGNAL_STRENGTH_GOOD       = "MODULE_SIGNAL_STRENGTH_GOOD";
    public static final String MODULE_SIGNAL_STRENGTH_ACCEPTABLE = "MODULE_SIGNAL_STRENGTH_ACCEPTABLE";
    public static final String MODULE_SIGNAL_STRENGTH_BAD        = "MODULE_SIGNAL_STRENGTH_BAD";
    public static final String MODULE_SIGNAL_STRENGTH_UNACCEPTABLE = "MODULE_SIGNAL_STRENGTH_UNACCEPTABLE";



    /**
     * Kept as a lower-case String, unlike the UUID fields of the enum below, so it must go through
     * UUID.fromString before it can be compared with them. UUID.fromString accepts either case of
     * hex digits. The value is written in the standard Bluetooth base-UUID form.
     */
    public static final String UUID_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Each entry bundles five UUIDs in a fixed order: the service, then the write, read,
     * security-write and security-read characteristics. Code that scans a device can match the
     * service UUID and take the four characteristics from the same entry.
     */
    public enum ServiceUuids {
        V1_SUMMER_2014("BD4AC610-0B45-11E3-8FFD-0800200C9A66",
                "BD4AC611-0B45-11E3-8FFD-0800200C9A66",
                "BD4AC612-0B45-11E3-8FFD-0800200C9A66",
                "BD4AC613-0B45-11E3-8FFD-0800200C9A66",
                "BD4AC614-0B45-11E3-8FFD-0800200C9A66"),
        V2_FALL_2014("E295C550-69D0-11E4-B116-123B93F75CBA",
                "E295C551-69D0-11E4-B116-123B93F75CBA",
                "E295C552-69D0-11E4-B116-123B93F75CBA",
                "E295C553-69D0-11E4-B116-123B93F75CBA",
                "E295C554-69D0-11E4-B116-123B93F75CBA"),
        /**
         * This entry uses its own service UUID, written in the standard Bluetooth base-UUID form,
         * but the same four characteristic UUIDs as the first entry. A characteristic UUID alone
         * therefore cannot tell these two entries apart; only the service UUID can. UUID.equals
         * compares the 128-bit value, so the upper-case letters here match lower-case input.
         */
        V3_SUMMER_2017("0000FE24-0000-1000-8000-00805F9B34FB",
                "BD4AC611-0B45-11E3-8FFD-0800200C9A66",
                "BD4AC612-0B45-11E3-8FFD-0800200C9A66",
                "BD4AC613-0B45-11E3-8FFD-0800200C9A66",
                "BD4AC614-0B45-11E3-8FFD-0800200C9A66");

        /**
         * Each field is final and set once in the constructor. java.util.UUID is immutable, so the
         * values can be shared across threads and callers without copying.
         */
        public final UUID service;
        public final UUID writeCharacteristic;
        public final UUID readCharacteristic;
        public final UUID securityWriteCharacteristic;
        public final UUID securityReadCharacteristic;

        /**
         * All five parameters are Strings and are taken by position. Swapping two arguments in an
         * entry above would compile and silently mislabel a characteristic, so each entry must
         * follow the order service, write, read, security write, security read.
         */
        ServiceUuids(String serviceUUID, String writeCharacteristicUUID, String readCharacteristicUUID, String securityWriteCharacteristicUUID, String securityReadCharacteristicUUID) {
            // UUID.fromString throws IllegalArgumentException on a malformed string. Because this
            // runs while the enum class is initialised, one bad entry makes the first use of
            // ServiceUuids fail with ExceptionInInitializerError, and later uses fail with
            // NoClassDefFoundError.
            service = UUID.fromString(serviceUUID);
            writeCharacteristic = UUID.fromString(writeCharacteristicUUID);
            readCharacteristic = UUID.fromString(readCharacteristicUUID);
            securityWriteCharacteristic = UUID.fromString(securityWriteCharacteristicUUID);
            // The last of the five parsed fields. After the constructor returns, every field of
            // the entry is non-null, because UUID.fromString either returns a UUID or throws.
            securityReadCharacteristic = UUID.fromString(securityReadCharacteristicUUID);
        }
    }
}
