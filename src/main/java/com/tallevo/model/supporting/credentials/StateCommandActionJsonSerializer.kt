/*
 * Lets Gson carry a StateCommandAction as a bare JSON string in both directions, so one instance
 * can serve as both the JsonSerializer and the JsonDeserializer for that type.
 */
package com.tallevo.model.supporting.credentials

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

/**
 * Writes a StateCommandAction as its value string and reads it back through fromString.
 */
class StateCommandActionJsonSerializer : JsonSerializer<StateCommandAction>, JsonDeserializer<StateCommandAction> {
    /**
     * Only a JSON primitive yields a string here: an object element makes asString throw before
     * fromString is reached, and whatever fromString does with an unknown string decides the
     * result.
     */
    override fun deserialize(json: JsonElement, typeOfT: java.lang.reflect.Type, context: JsonDeserializationContext): StateCommandAction =
            StateCommandAction.fromString(json.asString)

    override fun serialize(src: StateCommandAction, typeOfSrc: java.lang.reflect.Type, context: JsonSerializationContext): JsonElement =
            JsonPrimitive(src.value)
}
