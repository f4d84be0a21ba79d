package com.galvavel.leafble

/**
 * Outcome of a controller call or a transaction step. AUTHENTICATED: the reader proved it checked
 * the credential and the phone's last packet is due; COMPLETE: the transaction ended accepted.
 */
enum class WlStatus {
    OK,
    FAILED,
    AUTHENTICATED,
    COMPLETE
}
