package com.tallevo.network

import java.io.IOException
import java.net.HttpURLConnection

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody

import retrofit2.Response

/**
 * Common class used by API responses.
 * @param <T> the type of the response object
 */
sealed class ApiResponse<T>(internal val mOriginalResponse: Response<T>) {
    companion object {
        /**
         * Codes outside the HTTP range mark responses made locally, not returned by a server.
         */
        private const val ERROR_CODE_UNKNOWN = 10000
        const val ERROR_CODE_IO = 10001

        /**
         * Create an ApiErrorResponse.
         *
         * @param error the throwable that provided this error.
         * @param response if provided, and not a code for connection errors, then this is used. If
         * not provided, then a fake Retrofit Response with error or IO codes are used instead.
         *
         */
        fun <T> create(error: Throwable, response: Response<T>?): ApiErrorResponse<T> {
            // For example, a SocketTimeoutException with no response gives ApiUnreachableResponse
            // with code 10001.
            return when {
                // A response already coded ERROR_CODE_IO is treated as unreachable even when the
                // error isn't an IOException.
                error is IOException || response?.code() == ERROR_CODE_IO -> ApiUnreachableResponse(
                    error,
                    response ?: Response.error(ERROR_CODE_IO, "".toResponseBody(null))
                )
                else -> ApiErrorResponse(
                    error,
                    response
                        ?: Response.error(
                            ERROR_CODE_UNKNOWN,
                            "err:${error.message}".toResponseBody("text/plain".toMediaType())
                        )
                )
            }
        }

        /**
         * Create an ApiErrorResponse for an error that came with no response.
         */
        fun <T> create(error: Throwable): ApiErrorResponse<T> = create(error, null)

        /**
         * Create an ApiResponse, from a Retrofit Response.
         *
         * @param response any Retrofit Response, including non-error HTTP codes.
         */
        fun <T> create(response: Response<T>): ApiResponse<T> {
            if (response.isSuccessful) {
                val body = response.body()
                // A 204 counts as empty even if body() is non-null.
                if (body == null || response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                    // A successful response without a body, or 204 no content, is an empty response
                    return ApiEmptyResponse(response)
                } else {
                    return ApiSuccessResponse(body, response)
                }
            } else {
                // Codes outside 200..299 become errors, and the server's body stays readable
                // through errorBody.
                return ApiErrorResponse(
                    HttpExceptionWrapper(response),
                    response
                )
            }
        }
    }

    fun getRawResponse() = mOriginalResponse.raw()

    fun getHeaders() = mOriginalResponse.headers()

    fun getMessage() = mOriginalResponse.message()

    fun getCode() = mOriginalResponse.code()
}
