/*
 * Maps lock parameters between an enum constant, a textual parameter name and a one-byte key. Two
 * lazily built companion maps handle reverse lookup, and any unmatched key or name falls back to
 * UNDEFINED, whose key is 0.
 */
package com.tallevo.ble2.proto

import java.util.EnumSet

enum class UnityParameterIndex(val parameterName: String, val lockCommKey: Byte) {
    UNDEFINED("UNITY_PARAM_UNDEFINED", 0),
    VOLUME("AUDIO_VOLUME", 1),
    LANGUAGE("PARAM_LANGUAGE", 5),
    SHUTDOWN_TIMER("PARAM_SHUTDOWN_TIME", 7),
    WRONG_CODE("PARAM_WRONG_CODE_LIMIT", 4),
    OPERATING_MODE("PARAM_OPERATING_MODE", 8),
    INDICATOR_LIGHT("PARAM_INSIDE_LED", 13),
    ONE_TOUCH_LOCK("ENABLE_KEY_ONE_TOUCH", 11),
    DELIVERY_MODE("UNITY_PARAM_DELIVERY_BOX", 32),
    LOW_BATTERY_UNLOCK("UNITY_PARAM_LOW_BATTERY_UNLOCK", 31),
    BLOCKING_USERCODE_IN_SECURE("UNITY_PARAM_BLOCKING_USERCODE_IN_SECURE", 30),
    OLD_KEYTAG("UNITY_PARAM_OLD_KEYTAG", 29),
    HANDING_LOCK("UNITY_PARAM_HAND_LOCK", 34);

    /**
     * For example, VOLUME prints as {name=VOLUME, parameterName=AUDIO_VOLUME, lockCommIndex=1}.
     */
    override fun toString() =
            "{name=$name, parameterName=${parameterName}, lockCommIndex=$lockCommKey}"

    companion object {
        /**
         * Each map is built on first use. associateBy keeps the last constant for a repeated key,
         * so keys and names must stay unique. For example, fromIndex(5) gives LANGUAGE.
         */
        private val byteToIndexMap: Map<Byte, UnityParameterIndex> by lazy { UnityParameterIndex.values().associateBy(UnityParameterIndex::lockCommKey) }
        private val parameterNameToIndexMap: Map<String, UnityParameterIndex> by lazy { UnityParameterIndex.values().associateBy(UnityParameterIndex::parameterName) }

        // Unknown keys and names map to UNDEFINED
        fun fromIndex(idx: Byte) = byteToIndexMap[idx] ?: UNDEFINED
        fun fromParameterName(parameterName: String) = parameterNameToIndexMap[parameterName] ?: UNDEFINED

        /**
         * Copies the given constants into a new EnumSet. Duplicates collapse, and a call with no
         * arguments yields an empty set.
         */
        fun fromArray(vararg arr: UnityParameterIndex): Set<UnityParameterIndex> = EnumSet.noneOf(UnityParameterIndex::class.java).apply(fun EnumSet<UnityParameterIndex>.() {
            addAll(arr)
        })
    }
}
