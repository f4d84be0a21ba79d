/*
 * Copies every field of a Credential into a new MutableCredentialImpl, which can then be edited
 * without changing the source.
 */
@file:JvmName("MutableCredentialImplKt")

package com.tallevo.model.credentials

fun Credential.mutate(): MutableCredential = MutableCredentialImpl(
    id,
    lockId,
    userId,
    pin,
    slot,
    type,
    firstName,
    lastName,
    state,
    accessSchedule,
    createdAt,
    updatedAt,
    loadedDate,
    unverified,
    hasRFID2FACode
)
