package com.tallevo.network

import retrofit2.Response

/**
 * Response for HTTP 204 or a successful response without a body.
 */
class ApiEmptyResponse<T>(originalResponse: Response<T>) : ApiResponse<T>(originalResponse)
