package com.tallevo.network

import retrofit2.Response

/**
 * Error response for IO failures, when the server could not be reached.
 */
class ApiUnreachableResponse<T>(
    throwable: Throwable,
    originalResponse: Response<T>
) : ApiErrorResponse<T>(throwable, originalResponse)
