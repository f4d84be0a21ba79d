/*
 * Writes and reads single objects with Java serialization in app-private files, keyed by file
 * name. Saving replaces any file of that name, and loadList also rejects anything that is not a
 * List.
 */
package com.dorritro.access.utils

import android.content.Context
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

fun saveObj(context: Context, name: String, obj: Any) =
    ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)).use { it.writeObject(obj) }

fun loadObj(context: Context, name: String): Any =
    ObjectInputStream(context.openFileInput(name)).use { it.readObject() }

fun saveList(context: Context, name: String, obj: List<*>) = saveObj(context, name, obj)

fun loadList(context: Context, name: String): List<*> =
    when (val obj = loadObj(context, name)) {
      is List<*> -> obj
      else -> throw Error("Name points to an object that is not of the correct type")
    }
