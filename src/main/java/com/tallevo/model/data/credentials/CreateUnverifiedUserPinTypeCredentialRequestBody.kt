/*
 * Carries the lock ID plus an optional first name, last name and phone, which Gson writes out
 * under the JSON keys named in each annotation.
 */
package com.tallevo.model.data.credentials

import com.google.gson.annotations.SerializedName

data class CreateUnverifiedUserPinTypeCredentialRequestBody(
        @SerializedName("lockID")
        val lockId: String,
        @SerializedName("firstName")
        val firstName: String?,
        @SerializedName("lastName")
        val lastName: String?,
        @SerializedName("phone")
        val phone: String?
)
