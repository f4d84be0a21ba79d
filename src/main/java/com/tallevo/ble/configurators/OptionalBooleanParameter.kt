package com.tallevo.ble.configurators

import com.google.gson.JsonPrimitive

abstract class OptionalBooleanParameter(name: String, value: Boolean? = null)
    : com.tallevo.ble.configurators.Parameter<Boolean>(name, value) {

    override var value: Any?
        get() {
            return this.realValue
        }
        set(value) {
            // Unrecognised types and non-boolean, non-numeric JSON become null and leave the
            // current value unchanged.
            var _value = when (value) {
                // Handle JsonPrimitives that were sent from the lock
                is JsonPrimitive -> {
                    when {
                        value.isBoolean -> value.asBoolean
                        // Only positive numbers are true, so -1 reads as false.
                        value.isNumber -> value.asInt > 0
                        else -> null
                    }
                }

                // Value is already a boolean
                is Boolean -> value

                // Value is being sent as an integer (where 0 is false, and anything greater is true)
                is Int -> value > 0

                // Unrecognized type
                else -> null
            }

            if (_value != null) {
                realValue = _value
            }
        }

    /**
     * true marshals to 1 and false to 0; an unset value stays null.
     */
    override var marshalledValue: Int?
        get() = realValue?.let { if (it) 1 else 0 }
        set(value) {
            // Unlike the value setter's rules, a null here is ignored rather than cleared.
            if (value != null) {
                this.realValue = value > 0
            }
        }
}
