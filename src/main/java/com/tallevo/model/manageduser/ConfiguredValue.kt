/*
 * Parses a configured-setting string into ON, OFF, NONE or UNKNOWN.
 */
package com.tallevo.model.manageduser

enum class ConfiguredValue {
    ON,
    OFF,
    NONE,
    UNKNOWN;

    companion object {
        private const val ON_STR = "on"
        private const val OFF_STR = "off"
        private const val NONE_STR = "none"
        /**
         * The match is exact and case-sensitive, so "ON" or "Off" fall through to UNKNOWN.
         */
        internal fun translate(str: String): ConfiguredValue {
            return when (str) {
                ON_STR -> ON
                OFF_STR -> OFF
                NONE_STR -> NONE
                else -> UNKNOWN
            }
        }
    }
}
