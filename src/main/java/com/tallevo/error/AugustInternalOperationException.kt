/*
 * Defines the exception for failures raised inside the SDK and the fixed catalogue it is built
 * from. Each InternalOperationErrorCode entry pairs a numeric code with an
 * InternalOperationErrorProperties record holding a key, one or more sources, a description and a
 * user-facing action message. Constructing AugustInternalOperationException with an entry passes
 * the entry's internalCode up to AugustError as code and, unless overridden, the entry's name as
 * codeStr; the caller supplies the message text separately. AugustError.fromDeviceResponse takes
 * this path when parsing a device reply throws, passing LOCK_UNKNOWN_ERROR and its
 * userMessageAction as the message.
 */
package com.tallevo.error

import okhttp3.internal.immutableListOf

/**
 * AugustInternalOperationErrors are exceptions that will occur internally with the SDK code.  If you are prohibited
 * from being able to internally resolve the exception on your own, please contact Developer Support for further
 * business as usual assistance.
 *
 * It is recommended for all clients that need to handle errors within this SDK to handle 'AugustError'.
 */
open class AugustInternalOperationException(
  code: InternalOperationErrorCode,
  msg: String,
  cause: Throwable? = null,
  codeStr: String? = code.name) : AugustError(code = code.internalCode, codeStr = codeStr, msg = msg, cause = cause)
{
  /**
   * Holds the one message constant reused by entries of the nested enum. A private member of the
   * outer class's companion is visible inside a nested class, so the entries can name it without
   * qualification. Editing the text changes the userMessageAction of all four entries that use it,
   * codes -2003 through -2006.
   */
  companion object
  {
    /** Generic action message to display to the user when a failure occurs */
    private const val USER_ACTION_GENERAL_STEPS_WHEN_FAILURE_OCCURS =
        "Please make sure the device is close by, it is powered on, and bluetooth is active on your handheld device " +
        "before trying again. Please contact dev support if problem persists for further help."
  }

  /**
   * This enumeration expresses a value for each error that can occurr wihtin the TalleVo
   *
   * @property code the int code for this error
   * @property properties contains a key and description associated with this error
   */
  enum class InternalOperationErrorCode(private val code: Int,
                                        override val properties: InternalOperationErrorProperties) : AugustError.ErrorKey, AugustError.ErrorCode<InternalOperationErrorKey, InternalOperationErrorSource, InternalOperationErrorProperties>
  {
    //---------------------------------------------------------------------------------------------
    /// Internal
    ///
    ///   code = -XXXX1  ->  -1001 to -1999
    API_FAILURE(code = -1001,
                properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                              possibleErrorSources = immutableListOf(InternalOperationErrorSource.API),
                                                              description = "Api failure.",
                                                              userMessageAction = "Please make sure you are connected to the Interned and try again.")),

    //---------------------------------------------------------------------------------------------
    /// Setting write error codes
    ///
    ///   code = -XXXX1  ->  -2001 to -2999
    SETTING_VALUE_IS_NULL(code = -2001,
                          properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                        possibleErrorSources = immutableListOf(InternalOperationErrorSource.SETTING_WRITE),
                                                                        description = "The setting value we tried to write to the device is null.",
                                                                        userMessageAction = "Please make sure you are not sending commands with null-value parameters. Please contact dev support if further help is needed.")),

    /**
     * Lists two possible sources, BAD_DATA and SEND_COMMAND, in that order. possibleErrorSources
     * is a list, so readers see the order written here, and an entry is not limited to a single
     * source.
     */
    UNSUPPORTED_COMMAND(code = -2002,
                        properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                      possibleErrorSources = immutableListOf(InternalOperationErrorSource.BAD_DATA, InternalOperationErrorSource.SEND_COMMAND),
                                                                      description = "Command is not supported.",
                                                                      userMessageAction = "The command cannot be processed. Please contact dev support for further assistance.")),

    /**
     * This and the next three entries share the companion's general-steps text as their
     * userMessageAction, while their descriptions stay distinct. A user is therefore shown the
     * same advice for any of these four device failures.
     */
    LOCK_EVENT_COUNT_READ_FAILURE(code = -2003,
                                  properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                                possibleErrorSources = immutableListOf(InternalOperationErrorSource.LOCK_EVENT_COUNT_READ),
                                                                                description = "Failed to read the number of unread lock events.",
                                                                                userMessageAction = USER_ACTION_GENERAL_STEPS_WHEN_FAILURE_OCCURS)),

    /**
     * Kept apart from the count read above with its own code and its own source, LOCK_EVENT_READ,
     * so reading how many events are unread (-2003) can be told apart from reading the events
     * themselves (-2004).
     */
    LOCK_EVENT_READ_FAILURE(code = -2004,
                            properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                          possibleErrorSources = immutableListOf(InternalOperationErrorSource.LOCK_EVENT_READ),
                                                                          description = "Failed to read lock events.",
                                                                          userMessageAction = USER_ACTION_GENERAL_STEPS_WHEN_FAILURE_OCCURS)),

    /**
     * Writing and deleting the handshake key get adjacent codes, -2005 and -2006, and matching
     * sources HANDSHAKE_KEY_WRITE and HANDSHAKE_KEY_DELETE. The source alone distinguishes them,
     * since both carry the same general-steps message.
     */
    HANDSHAKE_KEY_WRITE_FAILURE(code = -2005,
                                properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                              possibleErrorSources = immutableListOf(InternalOperationErrorSource.HANDSHAKE_KEY_WRITE),
                                                                              description = "Failed to write the handshake key to the device.",
                                                                              userMessageAction = USER_ACTION_GENERAL_STEPS_WHEN_FAILURE_OCCURS)),

    /**
     * Last entry that uses the companion's shared message; every entry after it spells out its own
     * userMessageAction text.
     */
    HANDSHAKE_KEY_DELETE_FAILURE(code = -2006,
                                 properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                               possibleErrorSources = immutableListOf(InternalOperationErrorSource.HANDSHAKE_KEY_DELETE),
                                                                               description = "Failed to delete the handshake key from the device.",
                                                                               userMessageAction = USER_ACTION_GENERAL_STEPS_WHEN_FAILURE_OCCURS)),

    /**
     * Closes the -2001 to -2999 block at -2007. A new entry here takes the next free value: no two
     * entries in this enum share a code, and AugustError.code carries this code, not the enum
     * ordinal.
     */
    UNVERIFIED_USER_CREATION_FAILURE(code = -2007,
                                     properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                                   possibleErrorSources = immutableListOf(InternalOperationErrorSource.BAD_DATA, InternalOperationErrorSource.USER_CREATION),
                                                                                   description = "Could not create user",
                                                                                   userMessageAction = "Make sure you are providing the correct data to the user creation api.")),

    //---------------------------------------------------------------------------------------------
    ///  Module Communication Related Error Codes
    ///
    LOCK_OPERATION_COMMAND_FAILURE(code = -3001,
                                   properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                                 possibleErrorSources = immutableListOf(InternalOperationErrorSource.LOCK_OPERATION),
                                                                                 description = "Failure occurred while attempting to send a command to the lock",
                                                                                 userMessageAction = "Please contact dev support for assistance.")),
    /**
     * Only its code, -3002, and its source, BLUETOOTH_STATE_CLOSED, set it apart from -3001,
     * because its description and userMessageAction text match LOCK_OPERATION_COMMAND_FAILURE word
     * for word. Every code in the enum is negative except LOCK_UNKNOWN_ERROR, declared next, at 0.
     */
    BLUETOOTH_STATE_CLOSED(code = -3002,
                           properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                         possibleErrorSources = immutableListOf(InternalOperationErrorSource.BLUETOOTH_STATE_CLOSED),
                                                                         description = "Failure occurred while attempting to send a command to the lock",
                                                                         userMessageAction = "Please contact dev support for assistance.")),
    ///------------------------------------------------------------------------------------------------------------
    /// Generic error when there is an unknown error that occurred
    LOCK_UNKNOWN_ERROR(code = 0,
                       properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                     possibleErrorSources = immutableListOf(InternalOperationErrorSource.LOCK_OPERATION),
                                                                     description = "An unknown error has occurred with the device",
                                                                     userMessageAction = "Please contact dev support for assistance.")),

    //---------------------------------------------------------------------------------------------
    ///  Workflow and operation related failures
    ///
    ///
    ///  Generate Credentials error codes
    ///

    GENERATE_CREDENTIALS_API_FAILED(code = -4001,
                                    properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                                  possibleErrorSources = immutableListOf(InternalOperationErrorSource.GENERATE_CREDENTIALS_API_FAILED),
                                                                                  description = "Failure occurred while attempting Generating credentials for lock",
                                                                                  userMessageAction = "Please contact dev support for assistance.")),

    /**
     * Entries -4001 to -4012 each use a source constant with the same name, one to one, so
     * possibleErrorSources here names the failing step directly. A new entry in this block follows
     * that pattern by adding a matching constant to InternalOperationErrorSource.
     */
    CREDENTIAL_LOAD_INTENT_API_FAILED(code = -4002,
                                      properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                                    possibleErrorSources = immutableListOf(InternalOperationErrorSource.CREDENTIAL_LOAD_INTENT_API_FAILED),
                                                                                    description = "Failure occurred while attempting Load Intent credentials for lock",
                                                                                    userMessageAction = "Please contact dev support for assistance.")),

    /**
     * Load intent (-4002) and load commit (-4003) are separate codes, so the code reported tells
     * which of the two steps the failure was raised for.
     */
    CREDENTIAL_LOAD_COMMIT_FAILED(code = -4003,
                                  properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                                possibleErrorSources = immutableListOf(InternalOperationErrorSource.CREDENTIAL_LOAD_COMMIT_FAILED),
                                                                                description = "Failure occurred while attempting Credential Load Commit for lock",
                                                                                userMessageAction = "Please contact dev support for assistance.")),

    /**
     * The delete pair, -4004 and -4005, mirrors the load pair at -4002 and -4003: listed intent
     * first, then commit, each with its own code and its own source.
     */
    DELETE_LOAD_INTENT_FAILED(code = -4004,
                              properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                            possibleErrorSources = immutableListOf(InternalOperationErrorSource.DELETE_LOAD_INTENT_FAILED),
                                                                            description = "Failure occurred while attempting Delete Load Intent for lock",
                                                                            userMessageAction = "Please contact dev support for assistance.")),

    /**
     * Ends the load and delete group; the keycode command entries that follow start at -4006.
     */
    DELETE_LOAD_COMMIT_FAILED(code = -4005,
                              properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                            possibleErrorSources = immutableListOf(InternalOperationErrorSource.DELETE_LOAD_COMMIT_FAILED),
                                                                            description = "Failure occurred while attempting Delete Load Commit for lock",
                                                                            userMessageAction = "Please contact dev support for assistance.")),

    /**
     * Starts the keycode command group, -4006 to -4012: set, schedule, a general commit failure
     * with three more specific commit variants, then clear.
     */
    CMD_KEYCODE_SET_FAILED(code = -4006,
                           properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                         possibleErrorSources = immutableListOf(InternalOperationErrorSource.CMD_KEYCODE_SET_FAILED),
                                                                         description = "Key Code Set Failed on this device",
                                                                         userMessageAction = "Please contact dev support for assistance.")),

    /**
     * Its description and userMessageAction are fixed strings stored in properties; the exception
     * message comes only from the constructor's msg argument, so these texts reach a user only if
     * a caller passes them in.
     */
    CMD_KEYCODE_SCHEDULE_FAILED(code = -4007,
                                properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                              possibleErrorSources = immutableListOf(InternalOperationErrorSource.CMD_KEYCODE_SCHEDULE_FAILED),
                                                                              description = "Keycode Schedule occurred with the device",
                                                                              userMessageAction = "Please contact dev support for assistance.")),

    /**
     * The general commit failure. The three entries below, -4009 to -4011, reuse this exact
     * description and userMessageAction, so the only fields that tell the four commit failures
     * apart are the code, the name returned as errorString, and the source.
     */
    CMD_KEYCODE_COMMIT_FAILED(code = -4008,
                              properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                            possibleErrorSources = immutableListOf(InternalOperationErrorSource.CMD_KEYCODE_COMMIT_FAILED),
                                                                            description = "Keycode Commit Command Failed occurred with the device",
                                                                            userMessageAction = "Please contact dev support for assistance.")),

    /**
     * For example, an exception built from this entry with its defaults reports code -4009 and
     * codeStr "CMD_KEYCODE_COMMIT_FAILED_NO_SPACE", while its message is whatever text the
     * constructor was given, not this description.
     */
    CMD_KEYCODE_COMMIT_FAILED_NO_SPACE(code = -4009,
                                       properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                                     possibleErrorSources = immutableListOf(InternalOperationErrorSource.CMD_KEYCODE_COMMIT_FAILED_NO_SPACE),
                                                                                     description = "Keycode Commit Command Failed occurred with the device",
                                                                                     userMessageAction = "Please contact dev support for assistance.")),

    /**
     * The timeout variant is declared before the slot-in-use variant here, but their source
     * constants appear in the reverse order; the link between them is by name, so any code that
     * works from ordinals would see different positions in the two enums.
     */
    CMD_KEYCODE_COMMIT_FAILED_KEYCODE_TIMEOUT(code = -4010,
                                              properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                                            possibleErrorSources = immutableListOf(InternalOperationErrorSource.CMD_KEYCODE_COMMIT_FAILED_KEYCODE_TIMEOUT),
                                                                                            description = "Keycode Commit Command Failed occurred with the device",
                                                                                            userMessageAction = "Please contact dev support for assistance.")),
    CMD_KEYCODE_COMMIT_FAILED_KEYCODE_SLOT_IN_USE(code = -4011,
                                                  properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                                                possibleErrorSources = immutableListOf(InternalOperationErrorSource.CMD_KEYCODE_COMMIT_FAILED_KEYCODE_SLOT_IN_USE),
                                                                                                description = "Keycode Commit Command Failed occurred with the device",
                                                                                                userMessageAction = "Please contact dev support for assistance.")),
    /**
     * Last keycode entry; its code, -4012, is one below the slot-in-use variant, keeping the -4006
     * to -4012 run without gaps.
     */
    CMD_KEYCODE_CLEAR_FAILED(code = -4012,
                             properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                           possibleErrorSources = immutableListOf(InternalOperationErrorSource.CMD_KEYCODE_CLEAR_FAILED),
                                                                           description = "Keycode Commit Clear Failed occurred with the device",
                                                                           userMessageAction = "Please contact dev support for assistance.")),
    //---------------------------------------------------------------------------------------------
    ///  Credential Workflows
    ///
    CREDENTIAL_SYNC_LOCK_ID_UNKNOWN(code = -4013,
                                    properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                                  possibleErrorSources = immutableListOf(InternalOperationErrorSource.CREDENTIAL_SYNC),
                                                                                  description = "Lock id was not given to sync lock.",
                                                                                  userMessageAction = "Please provide a lock id in order to sync the lock credentials.")),
    /**
     * Lists CREDENTIAL_SYNC first and API second. All three sync entries, -4013 to -4015, share
     * CREDENTIAL_SYNC, so that source alone does not pick one of them; only this entry also names
     * API.
     */
    CREDENTIAL_SYNC_LOAD_CREDENTIALS_FAILED(code = -4014,
                                            properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                                          possibleErrorSources = immutableListOf(InternalOperationErrorSource.CREDENTIAL_SYNC, InternalOperationErrorSource.API),
                                                                                          description = "Could not load the credentials from the server.",
                                                                                          userMessageAction = "Please make sure you are connected to the Internet and try again.")),
    /**
     * Per its description this code stands for both a partial and a total sync failure, so the
     * code by itself does not say how many credentials failed.
     */
    CREDENTIAL_SYNC_FAILED(code = -4015,
                           properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                         possibleErrorSources = immutableListOf(InternalOperationErrorSource.CREDENTIAL_SYNC),
                                                                         description = "One or all credentials that needed to be synced failed.",
                                                                         userMessageAction = "Please try to sync again.  If problem persists, please contact Customer Support.")),
    //---------------------------------------------------------------------------------------------
    /// Setting/Capability Update Codes.
    ///
    NO_UPDATE_NEEDED(code = -5001,
                     properties = InternalOperationErrorProperties(errorKey = InternalOperationErrorKey.INTERNAL_FAILURE,
                                                                   possibleErrorSources = immutableListOf(InternalOperationErrorSource.SETTING_WRITE),
                                                                   description = "The setting or capability does not require any updates.",
                                                                   userMessageAction = "Please make sure that the device type for update is appropriate"));

    /**
     * Returns the enum constant's name, so renaming a constant changes errorString and, through
     * the constructor's default, the codeStr of every exception built from it. For example,
     * BLUETOOTH_STATE_CLOSED yields "BLUETOOTH_STATE_CLOSED".
     */
    override val errorString: String
      get() = name

    /**
     * internalCode and externalCode both read the same private code, so the two are always equal
     * in this enum. internalCode is the value the constructor passes to AugustError as code, for
     * example -4014 for CREDENTIAL_SYNC_LOAD_CREDENTIALS_FAILED.
     */
    override val internalCode: Int
      get() = code

    /**
     * Exposed separately to satisfy AugustError.ErrorCode; with no distinct external value here it
     * mirrors code, so changing an entry's code changes both views at once.
     */
    override val externalCode: Int
      get() = code
  }

  /**
   * This describes the possible values for a ErrorKey that can be bound and associated with an InternalOperationErrorCode.
   *
   * @property INTERNAL_FAILURE An internal failure has occurred and likely not being called incorrect
   */
  enum class InternalOperationErrorKey : ErrorKey
  {
    // The only key. Every InternalOperationErrorCode entry sets errorKey to it, so errorKey cannot
    // tell internal errors apart; use the code, the name or the sources instead.
    INTERNAL_FAILURE;
  }

  /**
   * This class describes the properties that will be associated to a InternalOperationErrorCode.
   *
   * @property errorKey A InternalOperationErrorKey
   * @property possibleErrorSources A list of one or more InternalOperationErrorSource that can be possible sources
   * @property description A human friendly description for this error
   * @property userMessageAction A human friendly message as next step for client
   */
  class InternalOperationErrorProperties(override val errorKey: InternalOperationErrorKey,
                                         override val possibleErrorSources: List<InternalOperationErrorSource>,
                                         override val description: String,
                                         override val userMessageAction: String) : ErrorProperties<InternalOperationErrorKey, InternalOperationErrorSource>

  /**
   * This indicates the possible source of where a InternalOperationErrorKey could be occurring.
   *
   * @property API The error could be in the API except it has internal implications
   * @property BAD_DATA The error could be from bad data
   * @property USER_CREATION The error was triggered from during the user creation process
   */
  enum class InternalOperationErrorSource : ErrorSource
  {
    // Several sources are shared: API by API_FAILURE and CREDENTIAL_SYNC_LOAD_CREDENTIALS_FAILED,
    // BAD_DATA by UNSUPPORTED_COMMAND and UNVERIFIED_USER_CREATION_FAILURE, SETTING_WRITE by
    // SETTING_VALUE_IS_NULL and NO_UPDATE_NEEDED, and LOCK_OPERATION by -3001 and
    // LOCK_UNKNOWN_ERROR. Mapping a source back to entries can therefore return more than one, and
    // declaration order here does not follow the entries' code order.
    API,
    BAD_DATA,
    USER_CREATION,
    SETTING_WRITE,
    SETTING_READ,
    SEND_COMMAND,
    LOCK_EVENT_COUNT_READ,
    LOCK_EVENT_READ,
    HANDSHAKE_KEY_WRITE,
    HANDSHAKE_KEY_DELETE,
    LOCK_OPERATION,
    BLUETOOTH_STATE_CLOSED,
    GENERATE_CREDENTIALS_API_FAILED,
    CREDENTIAL_LOAD_INTENT_API_FAILED,
    CMD_KEYCODE_SET_FAILED,
    CMD_KEYCODE_SCHEDULE_FAILED,
    CMD_KEYCODE_COMMIT_FAILED,
    CMD_KEYCODE_COMMIT_FAILED_NO_SPACE,
    CMD_KEYCODE_COMMIT_FAILED_KEYCODE_SLOT_IN_USE,
    CMD_KEYCODE_COMMIT_FAILED_KEYCODE_TIMEOUT,
    CREDENTIAL_LOAD_COMMIT_FAILED,
    DELETE_LOAD_INTENT_FAILED,
    DELETE_LOAD_COMMIT_FAILED,
    CMD_KEYCODE_CLEAR_FAILED,
    CREDENTIAL_SYNC
  }
}
