/*
 * Wraps AES-GCM and EC operations. A Crypto instance is bound to one Android Keystore alias:
 * constructing it creates an AES key under that alias if none exists, and encrypt and decrypt
 * fetch that key on every call. The companion functions do the same GCM work with a raw key
 * supplied by the caller, and add P-256 key generation, public-key extraction from a certificate,
 * and ECDH. Every GCM call uses a 128-bit tag and, unless an IV is passed, NULL_GCM_IV, so the
 * same input and key give the same output.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.ByteArrayInputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class Crypto(val alias: String) {

    companion object {
        private val tree = Tree(this)

        /**
         * The default GCM IV: twelve bytes, used by every encrypt and decrypt call that omits iv.
         */
        val NULL_GCM_IV = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        private const val AES_MODE_M_OR_GREATER = "AES/GCM/NoPadding"
        private const val ANDROID_KEY_STORE_NAME = "AndroidKeyStore"

        /**
         * Encrypts with a raw AES key, which must be 16, 24 or 32 bytes. The output is the
         * ciphertext with the 16-byte tag appended, so 32 bytes in gives 48 out.
         */
        fun externalEncrypt(data: ByteArray, key: ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
            tree.i("external encrypt: ${data.size} bytes iv: ${iv.toHexString()}")
            val cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)
            val spec = SecretKeySpec(key, "AES")
            cipher.init(Cipher.ENCRYPT_MODE, spec, GCMParameterSpec(128, iv))
            val cipheredData = cipher.doFinal(data)
            tree.i("cipher: ${cipheredData.toHexString()}")
            return cipheredData
        }

        /**
         * The key and iv must match those used to encrypt. Otherwise doFinal fails the tag check
         * and throws instead of returning data.
         */
        fun externalDecrypt(data: ByteArray, key: ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
            tree.i("external decrypt: ${data.toHexString()} iv: ${iv.toHexString()}")
            val cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)
            val spec = SecretKeySpec(key, "AES")
            cipher.init(Cipher.DECRYPT_MODE, spec, GCMParameterSpec(128, iv))
            val plaintextData = cipher.doFinal(data)
            tree.i("plaintext: ${plaintextData.size} bytes")
            return plaintextData
        }

        /**
         * Generates the P-256 pair in the default provider rather than in Android Keystore, so the
         * private key exists only in memory.
         */
        fun generateEcPair(): KeyPair {
            val gen = KeyPairGenerator.getInstance("EC")
            gen.initialize(ECGenParameterSpec("secp256r1"))
            val pair = gen.generateKeyPair()

            tree.i("ec keypair generated")
            tree.i("public: ${pair.public}")

            return pair
        }

        /**
         * Parses X.509 certificate bytes with CertificateFactory and returns the certificate's
         * public key.
         */
        fun publicKeyFromPem(pem: ByteArray): PublicKey {
            val s = ByteArrayInputStream(pem)
            val cf: CertificateFactory = CertificateFactory.getInstance("X.509")
            val cert = cf.generateCertificate(s)
            tree.i("cert $cert")
            return cert.publicKey
        }

        fun ecdh(keyPair: KeyPair, otherPublicKey: PublicKey): ByteArray {
            tree.i("perform ecdh")
            tree.i("our keypair ${keyPair.public}")
            tree.i("their public key $otherPublicKey")

            // The cast throws if the peer key is not an EC key. The peer key must also be on the
            // same curve as keyPair.
            val other = otherPublicKey as ECPublicKey
            val ka = KeyAgreement.getInstance("ECDH")
            ka.init(keyPair.private)
            ka.doPhase(other, true)

            // For P-256 keys the secret is the 32-byte shared point coordinate.
            return ka.generateSecret()
        }

        fun eccKdf(sharedSecret: ByteArray, ephemeralPublicKey: ByteArray) : ByteArray {
            return byteArrayOf()
        }
    }

    /**
     * Building a Crypto makes sure a key exists under alias. An existing key is reused, so data
     * encrypted in earlier sessions stays readable.
     */
    init {
        val ks: KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME).apply {
            load(null)
        }

        if (!ks.containsAlias(alias))
            generateKeys()
        else
            tree.i("key exists for alias: $alias")

    }

    /**
     * Keystore keys carry no password, hence the null. The store is loaded on every call.
     */
    private fun getSecretKey(): Key {
        tree.i("get secret key: $alias")
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME)
        // Before the keystore can be accessed, it must be loaded.
        keyStore.load(null)
        return keyStore.getKey(alias, null)
    }

    /**
     * Creates an AES-GCM Keystore key, with no padding, under alias.
     */
    fun generateKeys() {
        tree.i("generating Keystore key: $alias")
        val keyGen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEY_STORE_NAME
        )

        keyGen.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).apply {
                setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                // Lets encrypt pass its own IV. When this is left at true, Keystore rejects an IV
                // supplied by the caller for encryption.
                setRandomizedEncryptionRequired(false)
            }.build()
        )

        keyGen.generateKey()
    }

    /**
     * Same tag and IV rules as externalEncrypt, but the key comes from the Keystore alias, so key
     * bytes are never handed to the caller.
     */
    fun encrypt(data: ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
        tree.i("$alias encrypting: ${data.size} bytes iv: ${iv.toHexString()}")
        val cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), GCMParameterSpec(128, iv))
        val cipheredData = cipher.doFinal(data)
        tree.i("cipher: ${cipheredData.size} bytes")
        return cipheredData
    }

    fun decrypt(data: ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
        tree.i("$alias decrypting: ${data.toHexString()} iv: ${iv.toHexString()}")
        val cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), GCMParameterSpec(128, iv))
        val plaintextData = cipher.doFinal(data)
        tree.i("plaintext: ${plaintextData.size} bytes")
        return plaintextData
    }

    /**
     * Deletes the Keystore entry. A later Crypto(alias) then makes a new key, and data encrypted
     * under the old one can no longer be decrypted.
     */
    fun removeKeys() {
        tree.i("Remove key value(s) for $alias")
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME)
        // Before the keystore can be accessed, it must be loaded.
        keyStore.load(null)
        keyStore.deleteEntry(alias)
    }

}
