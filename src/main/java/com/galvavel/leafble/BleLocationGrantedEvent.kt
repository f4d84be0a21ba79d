/*
 * Holds one grant flag, which defaults to true when no argument is given.
 */
package com.galvavel.leafble

data class BleLocationGrantedEvent(val isGranted: Boolean = true)
