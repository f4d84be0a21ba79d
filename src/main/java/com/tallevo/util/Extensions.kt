/*
 * Extension helpers that parse ISO-8601 text into Joda DateTime values, convert numbers to ULong,
 * log a Result's outcome, iterate maps and lists through a per-version branch, and test whether
 * every list held in a map is empty. deepIsNotEmpty simply negates deepIsEmpty.
 */
package com.tallevo.util

import android.os.Build
import com.tallevo.Log
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * or default with new Runtime exception
 * */
fun Throwable?.orDefault(message: String): Throwable = this ?: RuntimeException(message)
/**
 * parse string to JodaTime
 * */
fun CharSequence.parseAsJodaTime(): DateTime {
  // Without a zone set, any parsed offset fixes the instant, which is then shown in the default
  // zone.
  return ISODateTimeFormat.dateTimeParser().parseDateTime(toString())
}

/**
 * parse string to UTC JodaTime
 * */
fun CharSequence.parseAsJodaTimeUTC(): DateTime {
  // withZoneUTC shifts the result into UTC, so an input of 10:00+02:00 comes back as 08:00Z.
  return ISODateTimeFormat.dateTimeParser()
      .withZoneUTC()
      .parseDateTime(toString())
}

/**
 * transform to a ULong number
 * */
fun Number.toULongValue(): ULong {
  // Goes through Long, so fractions truncate (3.9 gives 3) and -1 wraps to 18446744073709551615.
  return this.toLong().toULong()
}

/**
 * log result
 * */
fun <T> Result<T>.log(tag: String, operationName: String? = null) = apply {
  // Logs only when an operation name is given; apply returns the same Result for chaining.
  operationName?.let {
    if (isFailure) {
      Log.w(tag, "$it failure", exceptionOrNull())
    } else {
      Log.i(tag, "$it success")
    }
  }
}

/**
 * forEach with predicate
 * */
inline fun <K, V> Map<K, V>.forEachCompat(predicate: (K, V) -> Unit) {
  // Both branches call predicate once per entry in the map's iteration order.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    forEach { (k, v) ->
      predicate(k, v)
    }
  } else {
    for ((k, v) in this) {
      predicate(k, v)
    }
  }
}

/**
 * forEach with predicate
 * */
inline fun <T> List<T>.forEachCompat(predicate: (T) -> Unit) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    forEach {
      predicate(it)
    }
  } else {
    for (k in this) {
      predicate(k)
    }
  }
}

/**
 * validate the initial size and return the map
 * */
inline fun <reified E: Enum<E>, V> Map<E, MutableList<V>>.prepare(initialSize: Int=0): Map<E, MutableList<V>> {
  // A negative size throws; otherwise the map is returned unchanged.
  if (initialSize < 0) {
    throw IllegalArgumentException("Initial size ($initialSize) must be a number greater than or equal to 0")
  }
  enumValues<E>()

  return this
}

/**
 * check is empty
 * */
fun <K, V> Map<K, List<V>>.deepIsEmpty(): Boolean {
  // Starts true, so an empty map or one holding only empty lists reports empty.
  var isEmpty = true
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    forEach { (_, v) ->
      if (v.isNotEmpty()) {
        isEmpty = false
        // This ends only the current lambda call; iteration continues, but the flag stays false.
        return@forEach
      }
    }
  } else {
    for ((_, v) in this) {
      if (v.isNotEmpty()) {
        isEmpty = false
        break
      }
    }
  }
  return isEmpty
}

/**
 * check is not empty
 * */
fun <K, V> Map<K, List<V>>.deepIsNotEmpty(): Boolean = !deepIsEmpty()
