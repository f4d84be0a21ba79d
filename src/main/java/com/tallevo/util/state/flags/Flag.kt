package com.tallevo.util.state.flags

import android.os.Parcelable

/**
 * Bit numbering starts at 1, so bit n is the value 1 shl (n - 1), and bit 0 means no bit set.
 */
interface Flag : Parcelable {
    companion object {
        const val ZERO_BIT = 0
        const val FIRST_BIT = 1
        const val LAST_BIT = 64

        val ZERO: Flag = FlagImpl(0L)
        val ONE: Flag = FlagImpl(1L)
        val TWO: Flag = FlagImpl(2L)
        val FOUR: Flag = FlagImpl(4L)
        val EIGHT: Flag = FlagImpl(8L)

        private val ULONG1 = 1uL

        /**
         * [isMutable] is defaulted to false.
         * Parameter can be used to help simplify code or readability.
         */
        fun create(bit: Int, isMutable: Boolean = false): Flag {
            // The accepted range is 0..64 inclusive.
            if (bit < ZERO_BIT || bit > LAST_BIT) {
                throw IllegalArgumentException("the 'bit' argument must be between 0 and 64. Received '$bit'.")
            }
            // The mutable case wraps a fresh copy of ZERO's value, so the shared ZERO constant is
            // never changed.
            if (bit == ZERO_BIT) return if (isMutable) MutableFlagImpl(ZERO) else ZERO
            // For example, bit 1 gives 1, bit 4 gives 8 (EIGHT), and bit 64 gives 1 shl 63, the
            // top bit.
            return new(ULONG1 shl (bit - FIRST_BIT), isMutable)
        }

        /**
         * [isMutable] is defaulted to false.
         * Parameter can be used to help simplify code or readability.
         */
        fun new(value: ULong, isMutable: Boolean = false): Flag {
            return when (isMutable) {
                false -> FlagImpl(value)
                true -> MutableFlagImpl(value)
            }
        }

        /**
         * [isMutable] is defaulted to false.
         * Parameter can be used to help simplify code or readability.
         */
        fun new(value: Long, isMutable: Boolean = false): Flag {
            // Conversion keeps the bit pattern, so -1L sets all 64 bits.
            return new(value.toULong(), isMutable)
        }
    }

    val value: ULong

    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int

    /**
     * Returns a [Flag] that is a combination of this
     * [Flag] and the [otherFlag] [Flag].
     */
    infix fun or(otherFlag: Flag): Flag {
        // These defaults always return an immutable FlagImpl; MutableFlag narrows the return
        // types.
        return FlagImpl(otherFlag.value or value)
    }

    /**
     * Returns a [Flag] that is a combination of this
     * [Flag] and the [otherFlag] [Flag].
     */
    operator fun plus(otherFlag: Flag): Flag {
        return this.or(otherFlag)
    }

    /**
     * Returns a [Flag] that is a difference of this
     * [Flag] and the [otherFlag] Flag.
     */
    infix operator fun minus(otherFlag: Flag): Flag {
        // This clears every bit set in otherFlag, e.g. 0b1011 - 0b0010 = 0b1001.
        return this.and(otherFlag.inv())
    }

    /**
     * Returns a [Flag] that is an intersection of this
     * [Flag] and the [otherFlag] Flag.
     */
    infix fun and(otherFlag: Flag): Flag {
        return FlagImpl(otherFlag.value and value)
    }

    /**
     * This is true only when every bit of other is set here, so ZERO is contained in every flag.
     */
    operator fun contains(other: Flag): Boolean {
        return (this.value and other.value) == other.value
    }

    operator fun inv(): Flag {
        return FlagImpl(value.inv())
    }

    infix fun shl(bitCount: Int): Flag {
        return FlagImpl(value shl bitCount)
    }

    /**
     * ULong shr is a logical shift, so the top bit fills with zero, e.g. 1 shl 63 shr 63 = 1.
     */
    infix fun shr(bitCount: Int): Flag {
        return FlagImpl(value shr bitCount)
    }

    /**
     * This returns an independent copy, so mutating it leaves this flag unchanged.
     */
    fun asMutableFlag(): MutableFlag {
        return MutableFlagImpl(this)
    }

    fun asImmutableFlag(): Flag {
        return FlagImpl(this)
    }
}
