/*
 * Gson maps the JSON keys such as productID onto these properties; both product ids are
 * non-nullable Ints, and manufacturer and serialNumber may be null.
 */
package com.tallevo.network.model.lock

import com.google.gson.annotations.SerializedName

data class HostLockInfoData(
    @SerializedName("productID")
    val productId: Int,
    @SerializedName("productTypeID")
    val productTypeId: Int,
    @SerializedName("manufacturer")
    val manufacturer: String?,
    @SerializedName("serialNumber")
    val serialNumber: String?
)
