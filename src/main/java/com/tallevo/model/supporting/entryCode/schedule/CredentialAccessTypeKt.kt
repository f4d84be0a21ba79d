/*
 * Wire strings for credential access types, used by CredentialAccessType and its translate lookup.
 */
@file:JvmName("CredentialAccessTypeKt")

package com.tallevo.model.supporting.entryCode.schedule

const val CONTACTLESS_KEY_STR = "contactlessKey"
const val ENTRY_CODE_STR = "entryCode"
const val FINGERPRINT_ACCESS_STR = "fingerprintAccess"
const val NONE_STR = "none"
