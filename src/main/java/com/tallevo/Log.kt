/*
 * Gates android.util.Log output behind two switches: August.debugMode, read through LOG, and a
 * private flag that enable() and disable() toggle. Each level method forwards only when either
 * switch is on, so debug mode forces logging on whatever the flag says. getEnabled() and
 * setEnabled() always write their status messages straight to the platform log, even when logging
 * is off.
 */
package com.tallevo

/**
 * This is a getter, not a stored copy, so a later change to debugMode through setConfiguration
 * takes effect on the next log call.
 */
internal val LOG get() = August.debugMode
/**
 * Wrapper for [android.util.Log] used to enable or disable logging based on the
 * August debug mode flag.
 */
object Log {

    private var mEnableLogs: Boolean = false

    private val TAG = Log::class.java.simpleName

    /**
     * These methods log when debugMode is on or logs were turned on with enable().
     */
    internal fun i(tag: String, string: String, error: Throwable? = null) {
        if (LOG || mEnableLogs) android.util.Log.i(tag, string, error)
    }

    internal fun e(tag: String, string: String, error: Throwable? = null) {
        if (LOG || mEnableLogs) android.util.Log.e(tag, string, error)
    }

    internal fun d(tag: String, string: String, error: Throwable? = null) {
        if (LOG || mEnableLogs) android.util.Log.d(tag, string, error)
    }

    internal fun v(tag: String, string: String, error: Throwable? = null) {
        if (LOG || mEnableLogs) android.util.Log.v(tag, string, error)
    }

    internal fun w(tag: String, string: String, error: Throwable? = null) {
        if (LOG || mEnableLogs) android.util.Log.w(tag, string, error)
    }

    internal fun wtf(tag: String, string: String, error: Throwable? = null) {
        if (LOG || mEnableLogs) android.util.Log.wtf(tag, string, error)
    }

    /**
     * Checks debugMode before the flag, so with both on, the message names debug mode as the
     * reason.
     */
    fun getEnabled(): Boolean {
        return when {
            August.debugMode -> { android.util.Log.i(TAG, "Logs enabled: August.debugMode is on"); true }
            mEnableLogs -> { android.util.Log.i(TAG, "Logs enabled"); true }
            else -> { android.util.Log.i(TAG, "Logs disabled"); false }
        }
    }

    /**
     * Logs the message by comparing against the old flag, then stores the new value; disabling
     * while debugMode is on still clears the flag, but output continues until debugMode turns
     * false.
     */
    private fun setEnabled(enabled: Boolean) {
        if (enabled) {
            when {
                August.debugMode -> android.util.Log.i(TAG, "Logs already enabled: August.debugMode is on")
                mEnableLogs -> android.util.Log.i(TAG, "Logs already enabled")
                else -> android.util.Log.i(TAG, "Logs enabled")
            }
        } else {
            when {
                August.debugMode -> android.util.Log.w(TAG, "Could not disable logs: August.debugMode is on. Update the flag to turn off logs.")
                !mEnableLogs -> android.util.Log.i(TAG, "Logs already disabled")
                else -> android.util.Log.i(TAG, "Logs disabled")
            }
        }

        this.mEnableLogs = enabled
    }

    fun enable() {
        setEnabled(true)
    }

    fun disable() {
        setEnabled(false)
    }
}
