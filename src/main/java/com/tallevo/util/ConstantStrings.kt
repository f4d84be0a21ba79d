package com.tallevo.util

/**
 * ConstantStrings
 */

object ConstantStrings {

  /**
   * defined as "unknown"
   * */
  const val LC_UNKNOWN = "unknown"

  /**
   * defined as "null"
   * */
  const val NULL = "null"

  /**
   * defined as empty string
   * */
  const val EMPTY = ""
}
