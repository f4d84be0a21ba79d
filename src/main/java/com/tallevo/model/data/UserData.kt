/*
 * Holds a user's profile fields, image info kept as raw JSON, and rule identifiers.
 */
package com.tallevo.model.data

import com.google.gson.JsonElement

data class UserData(
    val UserID: String?,
    val UserType: String?,
    val FirstName: String?,
    val LastName: String?,
    val Email: String?,
    val PhoneNo: String?,
    val imageInfo: JsonElement?,
    val rules: List<String>?
)
