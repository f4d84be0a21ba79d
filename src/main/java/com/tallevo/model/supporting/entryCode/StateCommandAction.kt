/*
 * Phase of a state command: announced intent or confirmed commit.
 */
package com.tallevo.model.supporting.entryCode

enum class StateCommandAction(val value: String) {
    INTENT("intent"),
    COMMIT("commit")
}
