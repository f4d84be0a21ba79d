package com.tallevo.ble.configurators

import com.google.gson.JsonElement

abstract class OptionalIntParameter(name: String, value: Int? = null)
    : com.tallevo.ble.configurators.Parameter<Int>(name, value) {

    override var value: Any?
        get() = super.realValue
        set(value) {
            // Non-numeric JSON is caught and ignored, keeping the previous value.
            var _value = when (value) {
                // Handle JSON values that were sent from the lock
                is JsonElement -> {
                    try {
                        value.asInt
                    } catch (ex: RuntimeException) {
                        null
                    }
                }

                // Value is being sent in a number format
                is Number -> value.toInt()

                // Unrecognized type
                else -> null
            }

            if (_value != null) {
                super.realValue = _value
            }
        }

    override var marshalledValue: Int?
        get() = realValue
        set(value) {
            // Null is stored here, clearing the value, while the value setter ignores null.
            super.realValue = value
        }
}
