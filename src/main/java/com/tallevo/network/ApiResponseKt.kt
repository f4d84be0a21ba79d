@file:JvmName("ApiResponseKt")

package com.tallevo.network

import java.util.concurrent.CancellationException

import retrofit2.Response

// Make all calls to the API wrapped in an ApiResponse.
fun <T> wrap(body: () -> Response<T>): ApiResponse<T> = try {
    ApiResponse.create(body())
} catch (cancellationException: CancellationException) {
    // Rethrown so cancellation propagates instead of becoming an error response.
    throw cancellationException
} catch (e: Exception) {
    // With no response, create makes one coded ERROR_CODE_IO or ERROR_CODE_UNKNOWN.
    ApiResponse.create(e, null)
}
