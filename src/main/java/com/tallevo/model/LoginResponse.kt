/*
 * Holds the server's reply to a login as a plain value that Gson fills from JSON. It carries
 * identifiers, paired v- and has- flags for each credential kind, a lockout flag, the email and
 * phone lists, and the access token with its expiry strings.
 */
package com.tallevo.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
     @SerializedName("installId")
     val installId: String,
     @SerializedName("applicationId")
     val applicationId: String,
     @SerializedName("userId")
     val userId: String,
     @SerializedName("vInstallId")
     val vInstallId: Boolean,
     @SerializedName("vPassword")
     val vPassword: Boolean,
     @SerializedName("vEmail")
     val vEmail: Boolean,
     @SerializedName("vPhone")
     val vPhone: Boolean,
     @SerializedName("hasInstallId")
     val hasInstallId: Boolean,
     @SerializedName("hasPassword")
     val hasPassword: Boolean,
     @SerializedName("hasEmail")
     val hasEmail: Boolean,
     @SerializedName("hasPhone")
     val hasPhone: Boolean,
     @SerializedName("isLockedOut")
     val isLockedOut: Boolean,
     @SerializedName("email")
     val email: Array<String>,
     @SerializedName("phone")
     val phone: Array<String>,
     @SerializedName("expiresAt")
     val expiresAt: String,
     @SerializedName("LastName")
     val lastName: String,
     @SerializedName("FirstName")
     val firstName: String,
     @SerializedName("accessToken")
     val accessToken: String,
     @SerializedName("exp")
     val expTime: String
)
