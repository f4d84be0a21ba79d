package com.tallevo.error

import com.tallevo.Log
import com.tallevo.network.ApiEmptyResponse
import com.tallevo.network.ApiErrorResponse
import com.tallevo.network.ApiResponse
import com.tallevo.network.ApiSuccessResponse
import org.json.JSONObject
import retrofit2.HttpException

/**
 * This is the abstract class for all errors in the TalleVo.  All errors within the SDK inherit from this class.  This
 * class allows for extensibility to new and other programmatic ways of passing errors from within the SDK.
 * All AugustError are thrown as non-programatic Runtime Exceptions and can be seen via stack trace and/or log.
 *
 * @property code The error code which is applicable to this error
 * @property codeStr The error code as a string
 * @property msg The message for this error
 * @property cause The throwable for this error or null
 *
 */
sealed class AugustError(val code: Int, val codeStr: String?, msg: String?, cause: Throwable?) : RuntimeException(msg, cause)
{
  /**
   * Factories that turn a lock reply or an API response into an AugustError subtype.
   */
  companion object
  {
    /** Tag for logging */
    private val TAG: String = AugustError::class.java.simpleName

    private val JSON_PAYLOAD = "payload"
    private val JSON_ERROR = "error"

    // Code given to every ApiEmptyResponse in fromApiResponse. It is negative, so it never matches
    // an HTTP status.
    private val ERROR_EMPTY_SERVER_RESPONSE_CODE = -2

    // Java can call AugustError.fromDeviceResponse directly. fromApiResponse lacks this
    // annotation, so Java has to reach it through Companion.
    @JvmStatic
    fun fromDeviceResponse(json: JSONObject): AugustError?
    {
      // Returns null only when the lock reports COMM_SUCCESS. Any other exception on the way,
      // including a missing payload or error key, becomes LOCK_UNKNOWN_ERROR and is not rethrown.
      return try
      {
        // getJSONObject and getString throw JSONException when the key is absent, which lands in
        // the catch below.
        val errorStr = json.getJSONObject(JSON_PAYLOAD).getString(JSON_ERROR)

        // This is an exact, case-sensitive match, so any other text is treated as an error.
        if ("COMM_SUCCESS" == errorStr)
        {
          // Lock said it was a success, no error
          null
        }
        else
        {
          val errorCode = AugustOperationException.OperationErrorCode.resolveErrorString(errorStr)

          AugustOperationException(errorCode.internalCode,
                                   errorCode?.errorString,
                                   errorCode.properties.description,
                                   null)
        }
      }
      catch (e: Exception)
      {
        Log.w(TAG, "Exception: ", e)
        // The message is the code's userMessageAction, not its description. The caught exception
        // is kept as the cause.
        AugustInternalOperationException(AugustInternalOperationException.InternalOperationErrorCode.LOCK_UNKNOWN_ERROR,
                                         AugustInternalOperationException.InternalOperationErrorCode.LOCK_UNKNOWN_ERROR.properties.userMessageAction,
                                         e)
      }
    }

    /**
     * Converts an ApiErrorResponse to an AugustOperationException
     *
     * @param response the Api Error response object
     *
     * @return an AugustOperationError if the response is an Error response
     *
     * @throws IllegalArgumentException if response is a success
     */
    fun fromApiResponse(response: ApiResponse<*>, message: String? = null): AugustOperationException = when (response)
    {
      is ApiSuccessResponse ->
      {
        // Callers must check that the response is an error or an empty response before calling.
        throw IllegalArgumentException("The response is not an error response: [$response]")
      }
      is ApiErrorResponse ->
      {
        // OkHttp's ResponseBody.string() consumes the body, so it can be read only once: a body
        // the caller has already read gives "". The message falls back from the body text to the
        // caller's message, then to an empty string.
        AugustOperationException(response.getCode(),
                                 null,
                                 response.getErrorBody()?.string()?.ifEmpty { null } ?: message ?: "",
                                 HttpException(response.mOriginalResponse))
      }
      is ApiEmptyResponse ->
      {
        // An empty response still carries an HttpException cause built from the raw Retrofit
        // response.
        AugustOperationException(ERROR_EMPTY_SERVER_RESPONSE_CODE,
                                 null,
                                 message ?: "",
                                 HttpException(response.mOriginalResponse))
      }
    }
  }

  /**
   * ErrorKey interface is exclusively implemented by the subclass of this class for describing a key value.
   * The value currently has no implementation
   */
  interface ErrorKey

  /**
   * ErrorSource interface is exclusively implemented by the subclass of this class for describing possible error sources.
   */
  interface ErrorSource

  /**
   * ErrorProperties interface is exclusively implemented by the subclass of this class for describing the properties of
   * a specific error.
   *
   * @param errorKey the error key associates this errors properties with a specific ErrorCode
   * @param possibleErrorSources the possible error sources for this ErrorCode
   * @param description a human friendly description for this error
   * @param userMessageAction a human friendly error message that can be used in user interaction
   */
  interface ErrorProperties<EK : ErrorKey, ES : ErrorSource>
  {
    val errorKey: EK
    val possibleErrorSources: List<ES>
    val description: String
    val userMessageAction: String
  }

  /**
   * ErrorCode interface is exclusively implemented by the subclass of this class for describing error code values.
   */
  interface ErrorCode<EK : ErrorKey, ES : ErrorSource, EP : ErrorProperties<EK, ES>>
  {
    val internalCode: Int
    val externalCode: Int
    val errorString: String
    val properties: EP
  }

}
