/*
 * Holds one connecting flag, which defaults to true when no argument is given.
 */
package com.galvavel.leafble

data class BtConnectingEvent(val connecting: Boolean = true)
