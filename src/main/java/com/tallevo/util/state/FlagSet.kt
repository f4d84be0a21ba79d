/*
 * Holds a mutable Flag value with one of two behaviours, chosen by create. The bitwise set ORs
 * flags into a mask, and the enumerated set holds exactly one value at a time. Both subclasses
 * share the MutableFlagImpl built in the base init block and expose it through stateFlags.
 */
package com.tallevo.util.state

import com.tallevo.util.state.flags.Flag
import com.tallevo.util.state.flags.MutableFlagImpl

abstract class FlagSet private constructor(initialFlags: Flag)
{
    protected val mFlags: MutableFlagImpl
    val stateFlags: Flag
        get() = mFlags.asImmutableFlag()

    /**
     * Sets all of the provided flags in the container
     *
     * @param flag The set flag
     */
    abstract fun put(vararg flag: Flag)

    /**
     * Removes all of the provided flags from the container
     *
     * @param flag The flags to remove
     */
    abstract fun remove(vararg flag: Flag)
    abstract fun set(vararg flag: Flag)
    abstract operator fun minus(flag: Flag): FlagSet
    abstract operator fun plus(flag: Flag): FlagSet
    abstract operator fun contains(flag: Flag): Boolean
    private open class BitwiseFlagSet internal constructor(initialState: Flag) : FlagSet(initialState)
    {
        val flags: Flag
            get() = mFlags

        override fun put(vararg flag: Flag)
        {
            mFlags += flag.combine()
        }

        override fun remove(vararg flag: Flag)
        {
            mFlags -= flag.combine()
        }

        override fun set(vararg flag: Flag)
        {
            mFlags.set(flag.combine())
        }

        override operator fun minus(flag: Flag): FlagSet
        {
            remove(flag)
            return this
        }

        /**
         * This mutates the set and returns it, so a bare statement such as set + FLAG changes
         * state without any assignment.
         */
        override operator fun plus(flag: Flag): FlagSet
        {
            put(flag)
            return this
        }

        override operator fun contains(flag: Flag): Boolean {
            return mFlags.contains(flag)
        }

        // ORs all of the flags together into a single flag
        private fun Array<out Flag>.combine(): Flag {
            // Starting from ZERO means an empty vararg yields ZERO; for flags 0x1 and 0x4 the
            // result is 0x5.
            var b: Flag = Flag.ZERO
            for (flag in this) {
                b = b.or(flag)
            }
            return b
        }
    }

    private class EnumeratedFlagSet internal constructor(initialState: Flag) : BitwiseFlagSet(initialState)
    {
        /**
         * This routes to set, which keeps only the last argument, so put(A, B) leaves just B
         * instead of combining the two.
         */
        override fun put(vararg flag: Flag)
        {
            set(*flag)
        }

        /**
         * With no arguments the value is cleared to ZERO. Otherwise it is cleared only if it
         * equals one of the given flags, and it is left unchanged when none matches.
         */
        override fun remove(vararg flag: Flag) {
            if (flag.isEmpty()) {
                mFlags.set(Flag.ZERO)
            } else {
                for (f in flag) {
                    if (mFlags == f) {
                        mFlags.set(Flag.ZERO)
                        break
                    }
                }
            }
        }

        override fun set(vararg flag: Flag)
        {
            if (flag.isEmpty())
                return
            mFlags.set(flag[flag.size - 1])
        }

        /**
         * This is an equality check, not a bit test, so a combined value does not contain its
         * parts here.
         */
        override operator fun contains(flag: Flag): Boolean
        {
            return mFlags == flag
        }
    }

    companion object
    {
        fun create(initialState: Flag = Flag.ZERO, enumerated: Boolean = false): FlagSet
        {
            return if (enumerated) EnumeratedFlagSet(initialState)
            else BitwiseFlagSet(initialState)
        }
    }

    init
    {
        mFlags = MutableFlagImpl(initialFlags)
    }
}
