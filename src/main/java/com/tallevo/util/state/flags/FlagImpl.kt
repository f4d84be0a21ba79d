/*
 * Immutable Flag that keeps its bits in one ULong, with each secondary constructor converting its
 * argument and delegating to the primary one. Equality and hashing come from AbsFlag, so it
 * matches a MutableFlagImpl with the same bits.
 */
package com.tallevo.util.state.flags

import android.os.Parcel
import android.os.Parcelable

data class FlagImpl(
    private val mFlag: ULong
) : AbsFlag(), Parcelable {
    override val value: ULong
        get() {
            return mFlag
        }

    constructor(baseFlag: Flag) : this(mFlag = baseFlag.value)

    // The Unit parameter keeps this signature apart from the ULong constructor on the JVM
    constructor(flags: Long, unused: Unit = Unit) : this(mFlag = flags.toULong())

    /**
     * Int converts with sign extension, so -1 sets all 64 bits.
     */
    constructor(flags: Int) : this(mFlag = flags.toULong())

    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // toLong keeps the bit pattern, so values above Long.MAX_VALUE travel as negatives and
        // CREATOR restores them exactly.
        parcel.writeLong(value.toLong())
    }

    companion object CREATOR : Parcelable.Creator<FlagImpl> {
        override fun createFromParcel(parcel: Parcel): FlagImpl {
            return FlagImpl(parcel.readLong().toULong())
        }

        override fun newArray(size: Int): Array<FlagImpl?> = arrayOfNulls(size)
    }
}
