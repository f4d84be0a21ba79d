/*
 * Maps the credential access-type strings to CredentialAccessType. translate returns NONE for null
 * or blank input and uses exact, case-sensitive matching. Any unmatched text, including "unknown",
 * falls through to UNKNOWN.
 */
package com.tallevo.model.supporting.credentials.schedule

internal const val ENTRY_CODE_STR = "entryCode"

internal const val CONTACTLESS_KEY_STR = "contactlessKey"

internal const val FINGERPRINT_ACCESS_STR = "fingerprintAccess"

internal const val FACE_STR = "face"

internal const val NONE_STR = "none"

enum class CredentialAccessType(val accessTypeStr: String) {
    FINGERPRINT_ACCESS(FINGERPRINT_ACCESS_STR),
    CONTACTLESS_KEY(CONTACTLESS_KEY_STR),
    ENTRY_CODE(ENTRY_CODE_STR),
    FACE(FACE_STR),
    NONE(NONE_STR),
    UNKNOWN("unknown");

    companion object {

        /**
         * A whitespace-only string counts as blank, so "  " gives NONE rather than UNKNOWN.
         */
        internal fun translate(sType: String?): CredentialAccessType {
            if (sType == null || sType.isBlank()) {
                return NONE
            }
            return when (sType) {
                CONTACTLESS_KEY_STR -> CONTACTLESS_KEY
                ENTRY_CODE_STR -> ENTRY_CODE
                FACE_STR -> FACE
                NONE_STR -> NONE
                FINGERPRINT_ACCESS_STR -> FINGERPRINT_ACCESS
                else -> UNKNOWN
            }
        }
    }
}
