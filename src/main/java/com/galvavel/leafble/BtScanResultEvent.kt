/*
 * Holds an optional ScanResult paired with an Int, plus optional rUid bytes. It overrides equals
 * and hashCode together because generated data-class methods compare arrays by reference.
 */
package com.galvavel.leafble

import android.bluetooth.le.ScanResult

import java.util.Arrays

data class BtScanResultEvent(val result: Pair<ScanResult, Int>?, val rUid: ByteArray?) {

    // Compares the byte array by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact-class check also rejects null and subclasses.
        if (javaClass != other?.javaClass) return false

        other as BtScanResultEvent

        if (result != other.result) return false
        // Null rUid equals only null; otherwise the contents are compared element by element.
        if (rUid != null) {
            if (other.rUid == null) return false
            if (!Arrays.equals(rUid, other.rUid)) return false
        } else if (other.rUid != null) return false

        return true
    }

    override fun hashCode(): Int {
        var hash = result?.hashCode() ?: 0
        // When rUid is null it adds 0, so hash becomes 31 times the result's hash.
        hash = 31 * hash + (if (rUid != null) Arrays.hashCode(rUid) else 0)
        return hash
    }
}
