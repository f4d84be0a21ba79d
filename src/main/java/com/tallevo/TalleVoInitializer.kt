/*
 * When androidx startup runs it, this hands August the context for its low-level init and declares
 * no other initializers to run first.
 */
package com.tallevo

import android.content.Context
import androidx.startup.Initializer

class TalleVoInitializer : Initializer<August> {

    override fun create(context: Context): August {
        August.init(context)
        return August
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return mutableListOf()
    }
}
