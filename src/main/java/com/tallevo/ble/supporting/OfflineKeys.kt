/*
 * Groups offline key records into four lists, with Gson reading each list from the JSON field
 * named in its annotation.
 */
package com.tallevo.ble.supporting

import com.google.gson.annotations.SerializedName

data class OfflineKeys (
    @SerializedName("created") val created : List<OfflineKey>,
    @SerializedName("loaded") val loaded : List<OfflineKey>,
    @SerializedName("deleted") val deleted : List<OfflineKey>,
    @SerializedName("createdhk") val createdhk: List<OfflineKey>
)
