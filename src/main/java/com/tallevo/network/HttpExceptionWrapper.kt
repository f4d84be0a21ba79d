/*
 * Makes an HttpException's message report the status code and the error body text.
 */
package com.tallevo.network

import retrofit2.HttpException
import retrofit2.Response

class HttpExceptionWrapper(response: Response<*>) : HttpException(response) {
    override fun message(): String {
        return "status=${code()};errorBody=${response()?.errorBody()?.string()}"
    }
}
