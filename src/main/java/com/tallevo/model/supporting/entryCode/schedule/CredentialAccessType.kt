/*
 * Maps credential type strings to enum constants. translate turns null or blank input into NONE,
 * and any unmatched string, including "unknown" and differently cased forms, into UNKNOWN.
 */
package com.tallevo.model.supporting.entryCode.schedule

enum class CredentialAccessType(val accessTypeStr: String) {
    FINGERPRINT_ACCESS(FINGERPRINT_ACCESS_STR),
    CONTACTLESS_KEY(CONTACTLESS_KEY_STR),
    ENTRY_CODE(ENTRY_CODE_STR),
    NONE(NONE_STR),
    UNKNOWN("unknown");

    companion object {
        internal fun translate(str: String?): CredentialAccessType {
            if (str.isNullOrBlank()) return NONE
            return when (str) {
                CONTACTLESS_KEY_STR -> CONTACTLESS_KEY
                ENTRY_CODE_STR -> ENTRY_CODE
                NONE_STR -> NONE
                FINGERPRINT_ACCESS_STR -> FINGERPRINT_ACCESS
                else -> UNKNOWN
            }
        }
    }
}
