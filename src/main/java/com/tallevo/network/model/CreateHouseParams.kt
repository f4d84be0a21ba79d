/*
 * Request body naming a new house, serialized by Gson under the key "HouseName".
 */
package com.tallevo.network.model

import com.google.gson.annotations.SerializedName

data class CreateHouseParams(
  @SerializedName("HouseName") val houseName: String
)
