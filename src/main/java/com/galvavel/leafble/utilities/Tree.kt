package com.galvavel.leafble.utilities

import android.util.Log
import com.dorritro.access.BuildConfig

/**
 * Logger named after its owner. What the SDK logs includes key material and packets, so it logs in
 * debug builds only.
 */
class Tree(owner: Any) {
    private val tag = owner.javaClass.name.substringAfterLast('.').substringBefore('$')

    fun i(message: String) {
        if (BuildConfig.DEBUG) Log.i(tag, message)
    }

    fun e(message: String?) {
        if (BuildConfig.DEBUG) Log.e(tag, message ?: "")
    }
}
