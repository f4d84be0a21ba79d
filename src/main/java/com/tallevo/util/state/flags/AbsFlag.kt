/*
 * Gives Flag implementations value-based equality: a flag equals any Flag, ULong or Number whose
 * 64-bit value matches its own.
 */
package com.tallevo.util.state.flags

import com.tallevo.util.toULongValue

abstract class AbsFlag : Flag {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (other is Flag) {
            if (value == other.value) return true
            return false
        } else if (other is ULong) {
            if (value == other) return true
            return false
        } else if (other is Number) {
            if (value == other.toULongValue()) return true
            return false
        }
        return false
    }

    override fun hashCode(): Int {
        // Hashing only the bits puts immutable and mutable flags with equal values in the same
        // hash bucket.
        return value.hashCode()
    }
}
