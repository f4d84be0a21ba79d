/*
 * Maps wire strings to credential state commands, with NO_OP as the fallback.
 */
package com.tallevo.model.supporting.credentials

enum class StateCommand(val value: String) {
    NO_OP("no_op"),
    LOAD("load"),
    ENABLE("enable"),
    DISABLE("disable"),
    UPDATE("update"),
    DELETE("delete"),
    LOAD_EXISTING("load_existing");

    companion object {
        private val sMap: Map<String, StateCommand> by lazy {
            values().associateBy { it.value }
        }

        fun fromString(stateCommandStr: String): StateCommand {
            // Lookup is case-sensitive: "load" gives LOAD, but "LOAD" or any unknown string gives
            // NO_OP.
            return sMap[stateCommandStr] ?: NO_OP
        }
    }
}
