/*
 * Keeps one credential set in memory, as six byte arrays plus a card display string, and mirrors
 * it to SecureStore under fixed keys. `loadup` fills every field from the store, `commit` writes
 * every field back, and `delete` removes the stored entries and clears memory. `exists` looks only
 * at the in-memory fields, so after a process start it reports false until `loadup` has run.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore

import android.content.Context
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.SecureStore

object Credential {
    /**
     * commit, loadup and delete all use these store keys. Renaming one would leave data saved
     * under the old key unreachable.
     */
    val DEVICE_ID_KEY = "com.galvavel.nyx.deviceid"
    val ACCESS_KMD_KEY = "com.galvavel.nyx.accesskmd"
    val ACCESS_CP_KEY = "com.galvavel.nyx.accesscp"
    val KEYSET_KMD_KEY = "com.galvavel.nyx.keysetkmd"
    val KEYSET_CP_KEY = "com.galvavel.nyx.keysetcp"
    val META_KEY = "com.galvavel.nyx.meta"
    val CARD_DISPLAY_KEY = "com.galvavel.nyx.carddisplay"

    /**
     * An empty array stands for "not present". loadup and delete reset fields to this value, and
     * exists() treats it as missing.
     */
    var deviceId: ByteArray = byteArrayOf()
    var accessKmd: ByteArray = byteArrayOf()
    var accessCp: ByteArray = byteArrayOf()
    var keysetKmd: ByteArray = byteArrayOf()
    var keysetCp: ByteArray = byteArrayOf()
    var metadata: ByteArray = byteArrayOf()

    var cardDisplay: String = ""

    /**
     * Overwrites every stored entry with the current field values. Empty arrays are written as
     * they are, not skipped.
     */
    fun commit(context: Context) {
        SecureStore.saveBytes(context, DEVICE_ID_KEY, deviceId, false)
        SecureStore.saveBytes(context, ACCESS_KMD_KEY, accessKmd, false)
        SecureStore.saveBytes(context, ACCESS_CP_KEY, accessCp, false)
        SecureStore.saveBytes(context, KEYSET_KMD_KEY, keysetKmd, false)
        SecureStore.saveBytes(context, KEYSET_CP_KEY, keysetCp, false)
        SecureStore.saveBytes(context, META_KEY, metadata, false)
        // The string is written as its UTF-8 bytes, and loadup decodes it back with the same
        // Kotlin default.
        SecureStore.saveBytes(context, CARD_DISPLAY_KEY, cardDisplay.toByteArray())
    }

    /**
     * Replaces every field, so earlier in-memory values are discarded. A key with no stored entry
     * yields an empty array, or "" for cardDisplay.
     */
    fun loadup(context: Context) {
        deviceId = SecureStore.loadBytes(context, DEVICE_ID_KEY, false) ?: byteArrayOf()
        accessKmd = SecureStore.loadBytes(context, ACCESS_KMD_KEY, false) ?: byteArrayOf()
        accessCp = SecureStore.loadBytes(context, ACCESS_CP_KEY, false) ?: byteArrayOf()
        keysetKmd = SecureStore.loadBytes(context, KEYSET_KMD_KEY, false) ?: byteArrayOf()
        keysetCp = SecureStore.loadBytes(context, KEYSET_CP_KEY, false) ?: byteArrayOf()
        metadata = SecureStore.loadBytes(context, META_KEY, false) ?: byteArrayOf()
        cardDisplay = String(SecureStore.loadBytes(context, CARD_DISPLAY_KEY) ?: byteArrayOf())
    }

    /**
     * Clears the stored entries first and then the fields, so exists() returns false once this
     * finishes.
     */
    fun delete(context: Context) {
        SecureStore.removeEntry(context, DEVICE_ID_KEY)
        SecureStore.removeEntry(context, ACCESS_KMD_KEY)
        SecureStore.removeEntry(context, ACCESS_CP_KEY)
        SecureStore.removeEntry(context, KEYSET_KMD_KEY)
        SecureStore.removeEntry(context, KEYSET_CP_KEY)
        SecureStore.removeEntry(context, META_KEY)
        SecureStore.removeEntry(context, CARD_DISPLAY_KEY)
        deviceId = byteArrayOf()
        accessKmd = byteArrayOf()
        accessCp = byteArrayOf()
        keysetKmd = byteArrayOf()
        keysetCp = byteArrayOf()
        metadata = byteArrayOf()
        cardDisplay = ""
    }

    /**
     * cardDisplay is not checked. With all six arrays non-empty and cardDisplay "", this returns
     * true. With only metadata empty, it returns false.
     */
    fun exists(): Boolean =
        deviceId.isNotEmpty() && accessKmd.isNotEmpty() && accessCp.isNotEmpty() && keysetKmd.isNotEmpty()
                && keysetCp.isNotEmpty() && metadata.isNotEmpty()
}
