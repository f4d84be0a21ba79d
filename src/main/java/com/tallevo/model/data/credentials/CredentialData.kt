/*
 * Holds one credential record mapped by Gson, with every field nullable so that a key missing from
 * the payload leaves that field null. The credential type and state use enums nested in
 * Credential, and the timestamps are Joda DateTime values.
 */
package com.tallevo.model.data.credentials

import com.tallevo.model.credentials.Credential
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime

/**
 * userId is read from the key userID, or from id through the alternate name, while the record's
 * own identifier comes from _id. The null defaults apply only when Kotlin code calls the
 * constructor, and createdAt, updatedAt and loadedDate have no default, so callers must pass them.
 */
data class CredentialData(
        @SerializedName("_id")
        val id: String? = null,
        @SerializedName("pin")
        val pin: String? = null,
        @SerializedName("slot")
        val slot: Int? = null,
        @SerializedName("type")
        val type: Credential.Type? = null,
        @SerializedName("lockID")
        val lockId: String? = null,
        @SerializedName(alternate = ["id"], value = "userID")
        val userId: String? = null,
        @SerializedName("callingUserID")
        val callingUserId: String? = null,
        @SerializedName("createdAt")
        val createdAt: DateTime?,
        @SerializedName("updatedAt")
        val updatedAt: DateTime?,
        @SerializedName("loadedDate")
        val loadedDate: DateTime?,
        @SerializedName("firstName")
        val firstName: String? = null,
        @SerializedName("lastName")
        val lastName: String? = null,
        @SerializedName("state")
        val state: Credential.State? = null,
        @SerializedName("accessType")
        val accessType: String? = null,
        @SerializedName("accessTimes")
        val accessTimes: String? = null,
        @SerializedName("accessRecurrence")
        val accessRecurrence: String? = null,
        @SerializedName("unverified")
        val unverified: Boolean? = null,
        @SerializedName("hasRFID2FACode")
        val hasRFID2FACode: Boolean? = null
)
