/*
 * Models the lifecycle of an entry code and derives it from commands: fromStateCommand maps a
 * StateCommand plus its INTENT or COMMIT phase to a transitional or settled state, and
 * asCompletedState collapses any state to the one it settles into. Gson reads each annotated value
 * in lowercase or uppercase and writes it in lowercase.
 */
package com.tallevo.model.supporting.entryCode

import com.google.gson.annotations.SerializedName

enum class EntryCodeState {
    /**
     * NONE carries no SerializedName, so Gson reads and writes it by its constant name.
     */
    NONE,
    @SerializedName(value = "created", alternate = ["CREATED"]) CREATED,
    @SerializedName(value = "loaded", alternate = ["LOADED"]) LOADED,
    @SerializedName(value = "deleting", alternate = ["DELETING"]) DELETING,
    @SerializedName(value = "disabling", alternate = ["DISABLING"]) DISABLING,
    @SerializedName(value = "disabled", alternate = ["DISABLED"]) DISABLED,
    @SerializedName(value = "updating", alternate = ["UPDATING"]) UPDATING,
    @SerializedName(value = "enabling", alternate = ["ENABLING"]) ENABLING;

    companion object {
        /**
         * Returns null when the pair implies no state change. For example, DISABLE gives DISABLING
         * as an INTENT and DISABLED as a COMMIT.
         */
        fun fromStateCommand(command: StateCommand, intention: StateCommandAction): EntryCodeState? {
            return when(intention) {
                StateCommandAction.INTENT -> {
                    when(command) {
                        StateCommand.LOAD -> CREATED
                        StateCommand.ENABLE -> ENABLING
                        StateCommand.DISABLE -> DISABLING
                        StateCommand.UPDATE -> UPDATING
                        StateCommand.DELETE -> DELETING
                        StateCommand.LOAD_EXISTING -> LOADED
                        StateCommand.NO_OP -> null
                    }
                }
                StateCommandAction.COMMIT -> {
                    when(command) {
                        StateCommand.LOAD,
                        StateCommand.ENABLE,
                        StateCommand.UPDATE -> LOADED
                        StateCommand.DISABLE -> DISABLED
                        StateCommand.DELETE,
                        StateCommand.LOAD_EXISTING,
                        StateCommand.NO_OP -> null
                    }
                }
            }
        }

        /**
         * Every constant is listed in the branches, so the else branch only catches a null input,
         * which yields NONE.
         */
        fun asCompletedState(original: EntryCodeState?): EntryCodeState {
            return when(original) {
                NONE,
                CREATED,
                LOADED,
                UPDATING,
                ENABLING -> LOADED

                DISABLING,
                DISABLED -> DISABLED

                DELETING -> DELETING

                else -> NONE
            }
        }
    }
}
