/*
 * Models the lock configuration settings as a closed family of typed parameters, each identified
 * by a string key, plus a factory that builds one default instance of each. Most subclasses only
 * pass a key and an optional initial value to an int or boolean base type. GNPVolume keeps a
 * UnityVolume as its source of truth, derives realValue and marshalledValue from its
 * lockCommValue, and rejects direct writes to either. The toString methods assemble debug text
 * from extension functions shared with UnityParameter.
 */
package com.tallevo.ble.configurators

import com.tallevo.ble2.proto.UnityParameterIndex
import com.tallevo.ble2.proto.UnitySettings.UnityVolume

typealias ParameterArray = Array<Parameter<*>>

sealed class Parameter<T> constructor(
        val name: String,
        open var realValue: T? = null
) {

    // Untyped, so each subclass decides which input types it accepts.
    abstract var value: Any?
    abstract var marshalledValue: Int?

    class Orientation : OptionalIntParameter("ORIENTATION")
    class AutoLockTime : OptionalIntParameter("RELOCK_SEC")
    class SoundEnabled(enabled: Boolean? = null): OptionalBooleanParameter("AUDIO_ENABLED", enabled)
    class DoorSense(enabled: Boolean? = null): OptionalBooleanParameter("MagCal", enabled)
    // The key comes from the companion constant rather than an inline literal.
    class DoorAjarAlertTime(timeInSeconds: Int? = null): OptionalIntParameter(PARAM_DOOR_AJAR_ALERT_SEC, timeInSeconds)
    class ClockwiseStallAngle : OptionalIntParameter("STALL_POSITION_CW")
    class CounterClockwiseStallAngle : OptionalIntParameter("STALL_POSITION_CCW")
    class LatchPullTime(pullTimeSeconds: Int? = null): OptionalIntParameter("LATCH_PULL_TIME", pullTimeSeconds)
    class LatchSupport(isLatchSupported: Boolean? = null): OptionalBooleanParameter("LATCH_SUPPORTED", isLatchSupported)
    class UnlatchedAngle(unlatchedAngle: Int? = null) : OptionalIntParameter("UNLATCHED_ANGLE", unlatchedAngle)
    class ClockwiseTargetAngle(): OptionalIntParameter("TARGET_POSITION_CW")
    class CounterClockwiseTargetAngle(): OptionalIntParameter("TARGET_POSITION_CCW")
    // Defaults to SILENT; the constructor value goes both to the base class and to the local
    // backing field that the overrides below read.
    class GNPVolume(private var mParameterValue: UnityVolume = UnityVolume.SILENT): AbsUnityParameter<UnityVolume>(UnityParameterIndex.VOLUME, mParameterValue), UnityParameter<UnityVolume> {
        override var parameterValue: UnityVolume
            get() = mParameterValue
            set(value) {
                mParameterValue = value
            }

        override val parameterIndex: UnityParameterIndex
            get() = UnityParameterIndex.VOLUME

        // Read-only in practice: the getter follows parameterValue, and assigning throws.
        override var realValue: Short?
            get() = parameterValue.lockCommValue
            set(value) {
                throw UnsupportedOperationException("Cannot set the real value directly. You must set the 'parameterValue' instead.")
            }

        override var marshalledValue: Int?
            get() = mParameterValue.lockCommValue.toInt()
            set(value) {
                throw UnsupportedOperationException("Cannot directly set the marshalledValue. Please use 'parameterValue'")
            }

        // Reads defer to the base class. Writes accept a UnityVolume directly or a Short mapped
        // through UnityVolume.from; any other type, including null, is ignored without error.
        override var value: Any?
            get() = super.value
            set(value) {
                when (value) {
                    is UnityVolume -> {
                        parameterValue = value
                    }
                    is Short -> {
                        val volume = UnityVolume.from(value)
                        parameterValue = volume
                    }
                }

            }

        override fun toString(): String {
            return "{${parameterDebugString()}, ${unityParameterDebugString()}}"
        }
    }

    companion object Factory {
        /**
         * Builds new instances on every call, so callers can mutate the result freely; it holds
         * thirteen parameters, each left at its default.
         */
        fun allParameters() : ParameterArray = arrayOf(
                AutoLockTime(),
                Orientation(),
                SoundEnabled(),
                DoorSense(),
                DoorAjarAlertTime(),
                ClockwiseStallAngle(),
                CounterClockwiseStallAngle(),
                ClockwiseTargetAngle(),
                CounterClockwiseTargetAngle(),
                LatchPullTime(),
                LatchSupport(),
                UnlatchedAngle(),
                GNPVolume()
        )


        const val PARAM_DOOR_AJAR_ALERT_SEC =  "doorStateOpenTimeout"
    }

    override fun toString(): String {
        return "{${parameterDebugString()}}"
    }
}

/**
 * Labels entries by the runtime class's simple name, not the name key.
 */
internal fun Parameter<*>.parameterDebugString(): String{
    return "name=${javaClass.simpleName}, value=$value, marshalledValue=$marshalledValue, realValue=$realValue"
}

internal fun UnityParameter<*>.unityParameterDebugString(): String {
    return "parameterIndex=$parameterIndex, parameterValue=$parameterValue"
}
