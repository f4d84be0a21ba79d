/*
 * Maps a stored read-range code (1, 2 or 3) to the RSSI threshold held in `threshold`, which the
 * log labels as such. Any other code maps to the short value. `load` reads the code from
 * SecureStore, and `set` stores a code and updates the threshold.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore

import android.content.Context
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.SecureStore
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.Tree

object ReadRange {
    private const val RANGE_KEY = "com.galvavel.nyx.readrange"

    private const val SHORT = -70
    private const val MEDIUM = -80
    private const val LONG = -86

    val CODE_SHORT = 1
    val CODE_MEDIUM = 2
    val CODE_LONG = 3

    val tree = Tree(this)

    var threshold: Int = SHORT

    fun load(context: Context) {
        // When nothing is stored, this defaults to CODE_SHORT. Only the first byte is read.
        val range = SecureStore.loadBytes(context, RANGE_KEY) ?: byteArrayOf(CODE_SHORT.toByte())
        threshold = when (range[0].toInt()) {
            CODE_MEDIUM -> MEDIUM
            CODE_LONG -> LONG
            else -> SHORT
        }
        tree.i("ble read range loaded, rssi threshold: $threshold")
    }

    fun set(context: Context, setting: Int) {
        SecureStore.saveBytes(context, RANGE_KEY, byteArrayOf(setting.toByte()))
        // For example, setting 3 gives -86 and setting 2 gives -80. Any other value, such as 0 or
        // 7, gives -70, but the raw value is still stored.
        threshold = when (setting) {
            CODE_MEDIUM -> MEDIUM
            CODE_LONG -> LONG
            else -> SHORT
        }
        tree.i("store new ble read range, setting: $setting")
    }

    fun reset(context: Context) {
        tree.i("reset ble read range")
        // set() assigns SHORT again, and it also saves CODE_SHORT so the next load() agrees.
        threshold = SHORT
        set(context, CODE_SHORT)
    }
}
