/*
 * Two-state cancellation result, where the companion factory turns a critical-section flag into a
 * status: true gives INCONCLUSIVE and false gives OK.
 */
package com.tallevo.partner

enum class CancelationStatus {
    OK,
    INCONCLUSIVE;

    companion object {
        fun fromCriticalSectionFlag(isInCriticalSection: Boolean): CancelationStatus {
            return if (isInCriticalSection) INCONCLUSIVE else OK
        }
    }
}
