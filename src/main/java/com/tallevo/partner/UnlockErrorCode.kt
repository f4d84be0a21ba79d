package com.tallevo.partner

/**
 * UnlockErrorCode signals the reason why the unlock call failed
 */
enum class UnlockErrorCode {
    /**
     * Adding or reordering entries changes ordinals and breaks callers' exhaustive when
     * expressions.
     */
    PARAMS_IS_INVALID,
    API_KEY_INVALID,
    LOCK_DISABLED,
    LOCK_NOT_READY,
    SERVER_BUSY,
    SERVER_ERROR,
    UNLOCK_ERROR,
    UNKNOWN_ERROR
}
