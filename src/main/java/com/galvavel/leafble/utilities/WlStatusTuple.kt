package com.galvavel.leafble.utilities

import com.galvavel.leafble.WlStatus

/**
 * A status and its value, for Java callers of the Kotlin pairs.
 */
data class WlStatusTuple<T>(val status: WlStatus, val value: T)
