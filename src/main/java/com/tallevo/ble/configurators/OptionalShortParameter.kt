/*
 * Holds an optional Short that accepts JSON or numeric input and is marshalled as an Int.
 */
package com.tallevo.ble.configurators

import com.google.gson.JsonElement

abstract class OptionalShortParameter(name: String, value: Short? = null)
    : com.tallevo.ble.configurators.Parameter<Short>(name, value) {


    override var value: Any?
        get() = super.realValue
        set(value) {
            var _value = when (value) {
                // Handle JSON values that were sent from the lock
                is JsonElement -> {
                    try {
                        // Non-numeric JSON makes asShort throw, and the null that results leaves
                        // the current value unchanged.
                        value.asShort
                    } catch (ex: RuntimeException) {
                        null
                    }
                }

                // Value is being sent in a number format
                is Number -> value.toShort()

                // Unrecognized type
                else -> null
            }

            if (_value != null) {
                super.realValue = _value
            }
        }


    override var marshalledValue: Int?
        get() = realValue?.toInt()
        set(value) {
            // Unlike the value setter, a null here clears realValue. toShort keeps only the low 16
            // bits, so 70000 becomes 4464.
            super.realValue = value?.toShort()
        }
}
