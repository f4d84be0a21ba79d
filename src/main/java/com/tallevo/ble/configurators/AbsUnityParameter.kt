/*
 * Exposes the lockCommValue of a unity setting through the realValue, value and marshalledValue
 * accessors of Parameter, and makes all three read-only. Changing the setting means replacing
 * parameterValue, so the three views always reflect the same value.
 */
package com.tallevo.ble.configurators

import com.tallevo.ble2.proto.UnityParameterIndex
import com.tallevo.ble2.proto.UnitySettings

abstract class AbsUnityParameter<T : UnitySettings.UnitySettingValue>(
        override val parameterIndex: UnityParameterIndex,
        override var parameterValue: T
) : Parameter<Short>(parameterIndex.parameterName, null), UnityParameter<T> {

    override var realValue: Short?
        get() = parameterValue.lockCommValue
        set(value) {
            throw UnsupportedOperationException("You cannot directly set the real value. You" +
                    " must set the 'parameterValue' instead.")
        }

    override var value: Any?
        get() = parameterValue.lockCommValue
        set(value) {
            throw UnsupportedOperationException("You cannot directly set the value. You" +
                    " must set the 'parameterValue' instead.")
        }

    /**
     * The Short is widened to an Int for marshalling, so a lockCommValue of 5 reads back as 5.
     */
    override var marshalledValue: Int?
        get() = parameterValue.lockCommValue.toInt()
        set(value) {
            throw UnsupportedOperationException("You cannot directly set the marshalled value. You" +
                    " must set the 'parameterValue' instead.")
        }

}
