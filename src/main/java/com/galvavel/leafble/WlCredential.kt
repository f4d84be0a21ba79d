/*
 * Holds three byte arrays as a credential and overrides equals and hashCode to compare array
 * contents, since data class defaults compare arrays by reference; the hash chains with multiplier
 * 31.
 */
package com.galvavel.leafble

data class WlCredential(val cp: ByteArray, val kmd: ByteArray, val dUId: ByteArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WlCredential

        if (!cp.contentEquals(other.cp)) return false
        if (!kmd.contentEquals(other.kmd)) return false
        if (!dUId.contentEquals(other.dUId)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cp.contentHashCode()
        result = 31 * result + kmd.contentHashCode()
        result = 31 * result + dUId.contentHashCode()
        return result
    }
}
