/*
 * Holds one RSSI reading as an Int in an immutable holder.
 */
package com.galvavel.leafble

data class BtRssiReadEvent(val rssi: Int)
