/*
 * Adds SHA-256 to byte arrays, returning a 32-byte digest. Java callers see it as CryptoKt.sha256.
 */
@file:JvmName("CryptoKt")

package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities

import java.security.MessageDigest

fun ByteArray.sha256() : ByteArray {
    return MessageDigest.getInstance("SHA-256").let { hasher ->
        hasher.digest(this)
    }
}
