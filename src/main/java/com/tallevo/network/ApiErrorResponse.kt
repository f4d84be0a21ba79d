/*
 * Error outcome of an API call, holding the cause and the raw error body.
 */
package com.tallevo.network

import okhttp3.ResponseBody

import retrofit2.Response

open class ApiErrorResponse<T>(
    val error: Throwable,
    originalResponse: Response<T>
) : ApiResponse<T>(originalResponse) {
    fun getErrorBody(): ResponseBody? = mOriginalResponse.errorBody()
}
