/*
 * Keeps this device's EC key pair in a singleton and persists it to SecureStore as a
 * Java-serialized KeyPair. `loadup` restores the stored pair, or generates and saves a new one
 * when none is stored. The two public-key helpers return null until `loadup` or `regenerate` has
 * set keyPair.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore

import android.content.Context
import android.util.Base64
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.Crypto
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.SecureStore
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.Tree
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.sha256
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.KeyPair

object Identity {
    var keyPair: KeyPair? = null
    private const val KEYPAIR_KEY = "com.galvavel.nyx.identity.keypair"
    private val tree = Tree(this)

    fun loadup(context: Context) {
        tree.i("load identity")
        // A null result is the only case that leads to a new key. Stored bytes that exist but are
        // corrupt make readObject throw.
        val data = SecureStore.loadBytes(context, KEYPAIR_KEY)
        if (data == null) {
            tree.i("generating new identity")
            regenerate(context)
        }
        else {
            tree.i("identity exists")
            val objInStream = ObjectInputStream(ByteArrayInputStream(data))
            keyPair = objInStream.readObject() as KeyPair

            tree.i("public key: ${keyPair?.public}")
        }
    }

    /**
     * Replaces the in-memory pair at once and overwrites the stored one, so any earlier identity
     * is lost.
     */
    fun regenerate(context: Context) {
        keyPair = Crypto.generateEcPair()
        tree.i("save identity")
        val byteArrayOutputStream = ByteArrayOutputStream()
        val outputObjStream = ObjectOutputStream(byteArrayOutputStream)
        outputObjStream.writeObject(keyPair)
        SecureStore.saveBytes(context, KEYPAIR_KEY, byteArrayOutputStream.toByteArray())
    }

    /**
     * Base64.DEFAULT inserts line breaks and ends the output with a newline.
     */
    fun base64PublicKey(): String? =
        keyPair?.let { Base64.encodeToString(it.public.encoded, Base64.DEFAULT) }

    /**
     * Hashes the encoded public key bytes with SHA-256, then Base64-encodes the 32-byte digest.
     */
    fun publicKeyHash(): String? =
        keyPair?.let { Base64.encodeToString(it.public.encoded.sha256(), Base64.DEFAULT) }
}
