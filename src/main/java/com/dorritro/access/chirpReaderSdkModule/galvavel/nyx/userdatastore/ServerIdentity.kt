/*
 * Holds the server's public key, a hash string and a credential name, and persists them to
 * SecureStore. `populateFromApi` takes the Base64 key from an API response, parses it, sets all
 * three fields and saves them. `loadup` restores them on start. `exists` requires all three fields
 * to be non-null.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore

import android.content.Context
import android.util.Base64
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.Crypto
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.SecureStore
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.Tree
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.toHexString
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.PublicKey

object ServerIdentity {
    private const val SERVER_PUBKEY_KEY = "com.galvavel.nyx.nyxapi.serveridentity"
    private const val SERVER_HASH_KEY = "com.galvavel.nyx.serveridentity.serverhash"
    private const val SERVER_CRED_NAME_KEY = "com.galvavel.nyx.serveridentity.name"

    var publicKey: PublicKey? = null
    var hash: String? = null
    var credentialName: String? = null

    val tree = Tree(this)

    /**
     * Returns false if decoding, parsing or saving throws. If save() throws, the in-memory fields
     * have already been updated.
     */
    fun populateFromApi(
        context: Context,
        pubKey: String,
        hash: String,
        name: String,
    ): Boolean {
        tree.i("populate server identity from api")
        try {
            val pubKeyPem = Base64.decode(pubKey, Base64.DEFAULT)
            tree.i("public key decoded ${pubKeyPem.toHexString()}")
            this.publicKey = Crypto.publicKeyFromPem(pubKeyPem)

            // `this.` is needed because the parameters shadow the fields of the same name.
            this.hash = hash
            this.credentialName = name
            save(context)
            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    fun loadup(context: Context) {
        tree.i("load server identity")
        // When no key is stored, publicKey keeps its current value.
        val pubKeyData = SecureStore.loadBytes(context, SERVER_PUBKEY_KEY)
        if (pubKeyData != null) {
            val objInStream = ObjectInputStream(ByteArrayInputStream(pubKeyData))
            publicKey = objInStream.readObject() as PublicKey

            tree.i("public key: ${publicKey.toString()}")
        }
        // A missing entry becomes "" rather than null. After loadup, exists() therefore depends
        // only on publicKey being non-null.
        hash = String(SecureStore.loadBytes(context, SERVER_HASH_KEY) ?: byteArrayOf())
        credentialName = String(SecureStore.loadBytes(context, SERVER_CRED_NAME_KEY) ?: byteArrayOf())
    }

    fun save(context: Context) {
        tree.i("save server identity")
        val byteArrayOutputStream = ByteArrayOutputStream()
        val outputObjStream = ObjectOutputStream(byteArrayOutputStream)
        // A null publicKey is serialized as null, so loadup will later read null back and cast it.
        outputObjStream.writeObject(publicKey)
        SecureStore.saveBytes(context, SERVER_PUBKEY_KEY, byteArrayOutputStream.toByteArray())
        // A null hash or name is stored as an empty array, which loadup reads back as "".
        SecureStore.saveBytes(context, SERVER_HASH_KEY, hash?.toByteArray() ?: byteArrayOf())
        SecureStore.saveBytes(context, SERVER_CRED_NAME_KEY, credentialName?.toByteArray() ?: byteArrayOf())
    }

    fun exists(): Boolean {
        return publicKey != null && hash != null && credentialName != null
    }
}
