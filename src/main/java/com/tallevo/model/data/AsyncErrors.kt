/*
 * Gson maps the pinsNotDeleted JSON key to a PinsNotDeletedMessageBody.
 */
package com.tallevo.model.data

import com.google.gson.annotations.SerializedName

data class AsyncErrors(
    @SerializedName("pinsNotDeleted")
    var pinsNotDeleted: PinsNotDeletedMessageBody
)
