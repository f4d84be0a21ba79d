/*
 * Maps the access-level strings found in managed-user data to a fixed enum, folding synonyms into
 * one value and sending any string it does not recognise to UNKNOWN.
 */
package com.tallevo.model.manageduser

enum class AccessLevel {
    OWNER,
    MANAGER,
    GUEST,
    NONE,
    KEYPAD_ONLY,
    RFID_ONLY,
    FINGERPRINT_ONLY,
    UNKNOWN;

    companion object {
        private const val GUEST_STR = "guest"
        private const val USER_STR = "user"
        /**
         * Public, unlike the other strings, so UserAccessibleAlarm can pass it to translate as the
         * fallback when alarm data or its access level is null.
         */
        const val NONE_STR = "none"
        private const val OWNER_STR = "owner"
        private const val SUPER_USER_STR = "superuser"
        private const val MANAGER_STR = "manager"
        private const val KEYPAD_ONLY_STR = "keypadOnly"
        private const val RFID_ONLY_STR = "contactlessKeyOnly"
        private const val FINGERPRINT_ONLY_STR = "fingerprintOnly"
        private const val ASSOCIATED_PIN_ONLY_FINGERPRINT_STR = "associatedPinToFingerOnly"
        /**
         * The match is exact and case-sensitive, so "Guest" gives UNKNOWN, while "user" gives
         * GUEST and "superuser" gives OWNER.
         */
        internal fun translate(str: String): AccessLevel {
            return when (str) {
                GUEST_STR, USER_STR -> GUEST
                NONE_STR -> NONE
                OWNER_STR, SUPER_USER_STR -> OWNER
                MANAGER_STR -> MANAGER
                KEYPAD_ONLY_STR -> KEYPAD_ONLY
                RFID_ONLY_STR -> RFID_ONLY
                FINGERPRINT_ONLY_STR, ASSOCIATED_PIN_ONLY_FINGERPRINT_STR->  FINGERPRINT_ONLY
                else -> UNKNOWN
            }
        }
    }
}
