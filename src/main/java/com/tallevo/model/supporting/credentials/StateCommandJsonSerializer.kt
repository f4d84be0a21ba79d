/*
 * Lets Gson carry a StateCommand as a bare JSON string rather than as an object of its fields,
 * with one class serving as both its JsonSerializer and its JsonDeserializer.
 */
package com.tallevo.model.supporting.credentials

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

/**
 * Writes a StateCommand as its value string and reads it back through fromString.
 */
class StateCommandJsonSerializer : JsonSerializer<StateCommand>, JsonDeserializer<StateCommand> {
    /**
     * A primitive element is read as text and handed to fromString; an object element makes
     * asString throw before fromString runs.
     */
    override fun deserialize(json: JsonElement, typeOfT: java.lang.reflect.Type, context: JsonDeserializationContext): StateCommand =
            StateCommand.fromString(json.asString)

    override fun serialize(src: StateCommand, typeOfSrc: java.lang.reflect.Type, context: JsonSerializationContext): JsonElement =
            JsonPrimitive(src.value)
}
