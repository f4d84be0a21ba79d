/*
 * Plain event record, where user stays a raw, nullable Gson JsonObject instead of a typed model.
 */
package com.tallevo.model.data

import com.google.gson.JsonObject

class EventData(
    val id: String,
    val timestamp: Long,
    val action: String,
    val deviceID: String,
    val deviceType: String,
    val user: JsonObject?,
    val title: String
)
