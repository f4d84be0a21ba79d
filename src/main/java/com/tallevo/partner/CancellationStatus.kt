package com.tallevo.partner

/**
 * Returns the status of the unlock operation when the cancellation is received
 *
 * - OK -> cancellation was successful, safe to close the application
 * - INCONCLUSIVE -> cancellation status is inconclusive, its safer to wait until the operation state is clear
 */
enum class CancellationStatus {
    OK,
    INCONCLUSIVE;

    companion object {
        /**
         * A cancel that arrives inside the critical section is reported as INCONCLUSIVE. Outside
         * it, the cancel is reported as OK.
         */
        fun fromCriticalSectionFlag(isInCriticalSection: Boolean) =
            when (isInCriticalSection) {
                true -> INCONCLUSIVE
                false -> OK
            }
    }
}
