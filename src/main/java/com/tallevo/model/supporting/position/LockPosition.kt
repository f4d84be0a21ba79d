/*
 * Converts lock-state strings into lock positions, and each position carries its LockState;
 * unrecognized input keeps its raw text in Unknown.
 */
package com.tallevo.model.supporting.position

import com.tallevo.ble2.proto.LockState

import java.util.Locale

sealed class LockPosition(val lockState: LockState) : MechanismPosition() {
    object Locked : LockPosition(LockState.Locked)
    object Unlocking : LockPosition(LockState.Unlocking)
    object Locking : LockPosition(LockState.Locking)
    object Unlocked : LockPosition(LockState.Unlocked)
    object Unlatching : LockPosition(LockState.Unlatching)
    object Unlatched : LockPosition(LockState.Unlatched)
    /**
     * Connecting shares LockState.UNKNOWN with Unknown, so lockState alone cannot tell them apart.
     */
    object Connecting : LockPosition(LockState.UNKNOWN)
    // Holds the unrecognized value that was received, if any
    data class Unknown(val received: String?) : LockPosition(LockState.UNKNOWN) {
        /**
         * Appends the received text after the default object string, so a null value prints as
         * recv=null.
         */
        override fun toString(): String {
            return super.toString() + "(recv=" + received + ")"
        }
    }
    companion object {
        /** Get a lock position given its string value, ignoring case */
        fun valueOf(value: String?): LockPosition = when (value?.lowercase(Locale.ROOT)) {
            "locked" -> Locked
            "unlocking" -> Unlocking
            "locking" -> Locking
            "unlocked" -> Unlocked
            "unlatching" -> Unlatching
            "unlatched" -> Unlatched
            "connecting" -> Connecting
            // Reached only for null input, because lowercasing never turns a string into null;
            // "LOCKED" becomes Locked, and "Jammed" becomes Unknown("Jammed") with its case kept.
            null -> Unknown(null)
            else -> Unknown(value)
        }
    }
}
