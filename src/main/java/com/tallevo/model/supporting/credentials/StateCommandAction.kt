/*
 * Maps wire strings to the intent or commit phase of a command.
 */
package com.tallevo.model.supporting.credentials

enum class StateCommandAction(val value: String) {
    INTENT("intent"),
    COMMIT("commit");

    companion object {
        private val sMap: Map<String, StateCommandAction> by lazy {
            values().associateBy { it.value }
        }

        fun fromString(stateCommandActionStr: String): StateCommandAction {
            // Any unmatched string, including "Commit", falls back to INTENT.
            return sMap[stateCommandActionStr] ?: INTENT
        }
    }
}
