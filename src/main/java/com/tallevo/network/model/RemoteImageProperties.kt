/*
 * Gson target for image metadata; each nullable field binds to a KeyConstants key, so any property
 * missing from the JSON simply stays null.
 */
package com.tallevo.network.model

import com.tallevo.network.model.KeyConstants.KEY_FORMAT
import com.tallevo.network.model.KeyConstants.KEY_HEIGHT
import com.tallevo.network.model.KeyConstants.KEY_SECURE_URL
import com.tallevo.network.model.KeyConstants.KEY_URL
import com.tallevo.network.model.KeyConstants.KEY_WIDTH
import com.google.gson.annotations.SerializedName

/**
 * secureUrl reads the snake_case key secure_url.
 */
data class RemoteImageProperties(
    @SerializedName(KEY_WIDTH) val width: Int?,
    @SerializedName(KEY_HEIGHT) val height: Int?,
    @SerializedName(KEY_FORMAT) val format: String?,
    @SerializedName(KEY_URL) val url: String?,
    @SerializedName(KEY_SECURE_URL) val secureUrl: String?,
)
