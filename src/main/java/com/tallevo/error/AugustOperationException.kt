package com.tallevo.error

import okhttp3.internal.immutableListOf

/**
 * AugustOperationExceptions are failures reported for an operation by the device or by the API:
 * fromDeviceResponse gives one for a lock reply other than COMM_SUCCESS (code and codeStr from
 * OperationErrorCode), fromApiResponse one for an HTTP error or an empty answer (code is the HTTP
 * status, or -2 for an empty answer, and the message is the error body).
 *
 * It is recommended for all clients that need to handle errors within this SDK to handle 'AugustError'.
 */
open class AugustOperationException(
  code: Int,
  codeStr: String?,
  msg: String?,
  cause: Throwable?) : AugustError(code = code, codeStr = codeStr, msg = msg, cause = cause)
{
  /**
   * One value per error text the lock sends in a reply's payload.error (the ERROR_ texts of
   * AugustLockCommConstants). UNKNOWN also stands for any text not listed here.
   *
   * @property errorString the text the lock sends
   * @property httpCode the HTTP status that goes with this error; 0 for errors only the device reports
   */
  enum class OperationErrorCode(private val code: Int,
                                override val errorString: String,
                                val httpCode: Int,
                                override val properties: OperationErrorProperties) : AugustError.ErrorKey, AugustError.ErrorCode<OperationErrorKey, OperationErrorSource, OperationErrorProperties>
  {
    UNKNOWN(1, "UNKNOWN", 0, device(OperationErrorSource.UNKNOWN, "The device reported an unknown error.")),
    VBAT_LOW(2, "VBAT_LOW", 0, device(OperationErrorSource.BATTERY, "The device's battery is too low to operate.")),
    OVERTEMP(3, "OVERTEMP", 0, device(OperationErrorSource.MECHANISM, "The device is overheated.")),
    MECH_BACKOFF(4, "MECH_BACKOFF", 0, device(OperationErrorSource.MECHANISM, "The lock mechanism backed off.")),
    MECH_POSITION(5, "MECH_POSITION", 0, device(OperationErrorSource.MECHANISM, "The lock mechanism did not reach its position.")),
    MECH_MOTPOL(6, "MECH_MOTPOL", 0, device(OperationErrorSource.MECHANISM, "The lock motor polarity is wrong.")),
    MECH_TIMEOUT(7, "MECH_TIMEOUT", 0, device(OperationErrorSource.MECHANISM, "The lock mechanism timed out; the lock may be jammed.")),
    MECH_TIMEOUT_CAL(8, "MECH_TIMEOUT_CAL", 0, device(OperationErrorSource.MECHANISM, "The lock mechanism timed out during calibration.")),
    READING_LOG(9, "READING_LOG", 0, device(OperationErrorSource.LOG, "The device failed to read its log.")),
    EMPTY_LOG(10, "EMPTY_LOG", 0, device(OperationErrorSource.LOG, "The device's log is empty.")),
    PARAM_NOT_READABLE(11, "PARAM_NOT_READABLE", 0, device(OperationErrorSource.PARAMETER, "The parameter cannot be read.")),
    PARAM_NOT_PAIRED(12, "PARAM_NOT_PAIRED", 0, device(OperationErrorSource.PARAMETER, "The parameter needs a paired device.")),
    WRONG_KEY(13, "WRONG_KEY", 0, device(OperationErrorSource.SECURITY, "The device rejected the key.")),
    MAG_READ(14, "MAG_READ", 0, device(OperationErrorSource.MAGNETOMETER, "The magnetometer could not be read.")),
    MAG_BAD_DATA(15, "MAG_BAD_DATA", 0, device(OperationErrorSource.MAGNETOMETER, "The magnetometer gave bad data.")),
    KEYCODE_SLOT_IN_USE(16, "KEYCODE_SLOT_IN_USE", 0, device(OperationErrorSource.KEYCODE, "The keycode slot is in use.")),
    KEYCODE_EXISTING_KEY(17, "KEYCODE_EXISTING_KEY", 0, device(OperationErrorSource.KEYCODE, "The keycode already exists on the device.")),
    KEYCODE_TIMEOUT(18, "KEYCODE_TIMEOUT", 0, device(OperationErrorSource.KEYCODE, "The keycode operation timed out.")),
    KEYCODE_NOSPACE(19, "KEYCODE_NOSPACE", 0, device(OperationErrorSource.KEYCODE, "The device has no space for another keycode.")),
    KEYCODE_INVALID_ACCESS(20, "KEYCODE_INVALID_ACCESS", 0, device(OperationErrorSource.KEYCODE, "The keycode's access schedule is invalid.")),
    KEYCODE_DISABLE(21, "KEYCODE_DISABLE", 0, device(OperationErrorSource.KEYCODE, "Keycodes are disabled on the device.")),
    RFID_DUPLICATE(22, "RFID_EXISTING_ID", 0, device(OperationErrorSource.RFID, "The RFID credential already exists on the device.")),
    SSID_NOT_FOUND(23, "NOT_FOUND", 0, device(OperationErrorSource.WIFI, "The Wi-Fi network was not found.")),
    SSID_IS_5GHZ(24, "SSID_IS_5GHZ", 0, device(OperationErrorSource.WIFI, "The Wi-Fi network is 5 GHz only.")),
    WIFI_SETUP_BUSY(25, "BUSY", 0, device(OperationErrorSource.WIFI, "The device is busy with Wi-Fi setup."));

    override val internalCode: Int
      get() = code

    override val externalCode: Int
      get() = code

    companion object
    {
      private val byErrorString by lazy { ErrorStringMap() }

      /**
       * The code for a text the lock sent; UNKNOWN for a text not listed.
       */
      fun resolveErrorString(errorString: String): OperationErrorCode = byErrorString[errorString] ?: UNKNOWN
    }
  }

  /**
   * The possible values for an ErrorKey bound to an OperationErrorCode.
   *
   * @property DEVICE_FAILURE the device reported that the operation failed
   */
  enum class OperationErrorKey : ErrorKey
  {
    DEVICE_FAILURE;
  }

  /**
   * The properties bound to an OperationErrorCode.
   */
  class OperationErrorProperties(override val errorKey: OperationErrorKey,
                                 override val possibleErrorSources: List<OperationErrorSource>,
                                 override val description: String,
                                 override val userMessageAction: String) : ErrorProperties<OperationErrorKey, OperationErrorSource>

  /**
   * The part of the device an OperationErrorCode points at.
   */
  enum class OperationErrorSource : ErrorSource
  {
    UNKNOWN,
    BATTERY,
    MECHANISM,
    LOG,
    PARAMETER,
    SECURITY,
    MAGNETOMETER,
    KEYCODE,
    RFID,
    WIFI
  }
}

private fun device(source: AugustOperationException.OperationErrorSource, description: String) =
  AugustOperationException.OperationErrorProperties(errorKey = AugustOperationException.OperationErrorKey.DEVICE_FAILURE,
                                                    possibleErrorSources = immutableListOf(source),
                                                    description = description,
                                                    userMessageAction = "Please make sure the device is close by and powered on, then try again.")
