/*
 * Round-trips a list through saveList and loadList under one key. It then stores a plain string
 * with saveObj and checks that loadList throws exactly an Error, not an Exception subclass, for
 * that key.
 */
package com.dorritro.access.utils

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersistenceUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun aSavedListLoadsBackAndAnythingElseIsRefused() {
        saveList(context, "beacons", arrayListOf("a", "b"))
        assertEquals(listOf("a", "b"), loadList(context, "beacons"))

        saveObj(context, "notAList", "text")
        val refused = runCatching { loadList(context, "notAList") }.exceptionOrNull()
        assertEquals(Error::class.java, refused?.javaClass)
    }
}
