/*
 * Mutable Flag whose bits change in place through set, plusAssign and minusAssign, while or, and,
 * minus, inv, shl and shr build new MutableFlagImpl instances and leave this one untouched.
 * Equality and hashCode read the current bits, so a flag mutated while held in a hash-based
 * collection hashes differently afterwards.
 */
package com.tallevo.util.state.flags

import android.os.Parcel
import android.os.Parcelable
import com.tallevo.util.toULongValue

data class MutableFlagImpl(
    private var mFlag: ULong
) : AbsFlag(), MutableFlag, Parcelable {
    override val value: ULong
        get() {
            return mFlag
        }

    override fun set(otherFlag: Flag) {
        mFlag = otherFlag.value
    }

    override fun set(otherFlag: ULong) {
        mFlag = otherFlag
    }

    override fun set(otherFlag: Number) {
        mFlag = otherFlag.toULongValue()
    }

    override fun plusAssign(otherFlag: Flag) {
        // ORs the bits in: 0b0101 += 0b0010 leaves 0b0111.
        mFlag = mFlag or otherFlag.value
    }

    override fun minusAssign(otherFlag: Flag) {
        // Clears only the bits set in otherFlag: 0b0111 -= 0b0010 leaves 0b0101, and bits already
        // clear stay clear.
        mFlag = mFlag and otherFlag.value.inv()
    }

    override infix fun or(otherFlag: Flag): MutableFlag {
        return MutableFlagImpl((value or otherFlag.value))
    }

    override operator fun plus(otherFlag: Flag): MutableFlag {
        return this.or(otherFlag)
    }

    override infix operator fun minus(otherFlag: Flag): MutableFlag {
        // Computes the difference as an intersection with the complement, and the and call wraps
        // the result in a new MutableFlagImpl.
        return this and otherFlag.inv()
    }

    override infix fun and(otherFlag: Flag): MutableFlag {
        return MutableFlagImpl((value and otherFlag.value))
    }

    override fun contains(other: Flag): Boolean {
        // True only when every bit of other is set here, so the zero flag is contained in any
        // flag.
        return (this.value and other.value) == other.value
    }

    override fun inv(): MutableFlag {
        return MutableFlagImpl(value.inv())
    }

    override fun shl(bitCount: Int): MutableFlag {
        // Kotlin shifts use only the low six bits of bitCount, so shl 64 returns the same value.
        return MutableFlagImpl(value shl bitCount)
    }

    override fun shr(bitCount: Int): MutableFlag {
        return MutableFlagImpl(value shr bitCount)
    }

    /**
     * Copies the current bits, so later mutation of this flag does not affect the returned one.
     */
    override fun asImmutableFlag(): Flag {
        return FlagImpl(this)
    }

    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    constructor(baseFlag: Flag) : this(mFlag = baseFlag.value)

    // The Unit parameter keeps this signature apart from the ULong constructor on the JVM
    constructor(flags: Long, unused: Unit = Unit) : this(mFlag = flags.toULong())

    constructor(flags: Int) : this(mFlag = flags.toULong())

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(value.toLong())
    }

    companion object CREATOR : Parcelable.Creator<MutableFlagImpl> {
        override fun createFromParcel(parcel: Parcel): MutableFlagImpl {
            return MutableFlagImpl(parcel.readLong().toULong())
        }

        override fun newArray(size: Int): Array<MutableFlagImpl?> = arrayOfNulls(size)
    }
}
