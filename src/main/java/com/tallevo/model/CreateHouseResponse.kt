/*
 * Carries a house-creation reply, with Gson mapping its capitalised JSON keys onto these
 * properties.
 */
package com.tallevo.model

import com.google.gson.annotations.SerializedName

data class CreateHouseResponse(
    @SerializedName("HouseName")
    var houseName: String,
    @SerializedName("HouseID")
    var houseId: String,
    @SerializedName("users")
    var users: Map<String, String>
)
