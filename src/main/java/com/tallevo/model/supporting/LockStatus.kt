/*
 * Enum constants for lock states, grouped by comments into connection progress, locked and
 * unlocked positions with pending and in-progress forms, special states, and failures split into
 * Bluetooth and bridge causes. The constants carry no data, so callers tell them apart only by
 * identity or ordinal.
 */
package com.tallevo.model.supporting

// ----------------------------------------------------------------------------
//
// LockStatus
//
// ----------------------------------------------------------------------------

enum class LockStatus {
    /**
     * UNKNOWN is declared first, so it has ordinal 0; inserting or reordering constants shifts
     * every later ordinal and changes compareTo results.
     */
    UNKNOWN,
    FETCHING_STATUS,

    // Generic Connecting Statuses
    CONNECTING,
    LOCK_IN_USE,
    AUTHORIZING,
    CONNECTED,

    // State Statuses
    LOCKED,
    PENDING_LOCKED,
    LOCKING,
    UNLOCKED,
    PENDING_UNLOCKED,
    UNLOCKING,

    // Special States
    NEEDS_CALIBRATION,
    NEEDS_KEY_EXCHANGE,

    // Errors
    AMBIGUOUS_POSITION,
    CANCELED,
    FAILED_GENERIC,
    FAILED_NOT_AUTHORIZED,

    FAILED_BLUETOOTH_OUT_OF_RANGE,
    FAILED_BLUETOOTH_DISABLED,
    FAILED_BLUETOOTH_ERROR,

    FAILED_BRIDGE_ERROR_BRIDGE_UNAVAILABLE,
    FAILED_BRIDGE_ERROR_LOCK_UNAVAILABLE,
    FAILED_BRIDGE_ERROR_LOCK_LOW_BATTERY,
    FAILED_BRIDGE_ERROR_LOCK_OVERHEATED,
    FAILED_BRIDGE_ERROR_LOCK_JAMMED,
    FAILED_BRIDGE_ERROR_LOCK_POSITION_AMBIGUOUS,
    FAILED_BRIDGE_ERROR_LOCK_DISCONNECTED,
    FAILED_BRIDGE_ERROR_LOCK_FAILURE,
    FAILED_BRIDGE_ERROR_LOCK_COMMUNICATION_FAILURE,
}
