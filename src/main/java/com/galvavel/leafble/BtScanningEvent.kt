/*
 * Holds one required isScanning flag in an immutable holder.
 */
package com.galvavel.leafble

data class BtScanningEvent(val isScanning: Boolean)
