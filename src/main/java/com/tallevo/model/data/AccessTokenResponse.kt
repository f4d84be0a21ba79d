/*
 * Holds a lock ID and its access token, mapped from JSON by Gson.
 */
package com.tallevo.model.data

import com.google.gson.annotations.SerializedName

data class AccessTokenResponse(
    @SerializedName("lockID")
    var lockId: String,

    @SerializedName("accessToken")
    var accessToken: String
)
