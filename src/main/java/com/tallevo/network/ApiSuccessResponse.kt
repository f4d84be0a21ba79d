/*
 * Successful API outcome holding the parsed body plus the underlying response.
 */
package com.tallevo.network

import retrofit2.Response

class ApiSuccessResponse<T>(
    val body: T,
    originalResponse: Response<T>
) : ApiResponse<T>(originalResponse)
