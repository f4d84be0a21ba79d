package com.tallevo.util.state.flags

/**
 * Only set, plusAssign and minusAssign change the flag in place; or, and, plus, minus, inv, shl
 * and shr return a new MutableFlag and leave this one unchanged.
 */
interface MutableFlag : Flag {
    /**
     * Sets the [MutableFlag] equal to
     * [otherFlag].
     */
    fun set(otherFlag: Flag)

    /**
     * Sets the [MutableFlag] equal to
     * [otherFlag].
     *
     * Same as [set].
     */
    fun set(otherFlag: ULong)

    /**
     * Sets the [MutableFlag] equal to
     * [otherFlag].
     *
     * Same as [set].
     */
    fun set(otherFlag: Number)

    /**
     * Combines the current [MutableFlag]
     * with [otherFlag]
     *
     * Same as [plus]
     */
    operator fun plusAssign(otherFlag: Flag)

    /**
     * Removes [otherFlag] from the current [MutableFlag]
     *
     * Same as [minus].
     */
    operator fun minusAssign(otherFlag: Flag)

    /**
     * Returns a [MutableFlag] that is a combination of this
     * [Flag] and the [otherFlag] [Flag].
     */
    override infix fun or(otherFlag: Flag): MutableFlag

    /**
     * Returns a [MutableFlag] that is a combination of this
     * [Flag] and the [otherFlag] [Flag].
     */
    override operator fun plus(otherFlag: Flag): MutableFlag

    /**
     * Returns a [MutableFlag] that is a difference of this
     * [Flag] and the [otherFlag] Flag.
     */
    override infix operator fun minus(otherFlag: Flag): MutableFlag

    /**
     * Returns a [MutableFlag] that is an intersection of this
     * [Flag] and the [otherFlag] Flag.
     */
    override infix fun and(otherFlag: Flag): MutableFlag

    /**
     * Narrowed return types keep chained operations mutable.
     */
    override operator fun inv(): MutableFlag

    override infix fun shl(bitCount: Int): MutableFlag

    override infix fun shr(bitCount: Int): MutableFlag
}
