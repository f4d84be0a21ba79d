/*
 * Holds backend settings; August swaps in copies when the access token changes.
 */
package com.tallevo

data class EnvironmentConfiguration constructor(
    val apiRoot: String,
    val apiKey: String,
    val pubKey: String,
    val accessToken: String?,
)
