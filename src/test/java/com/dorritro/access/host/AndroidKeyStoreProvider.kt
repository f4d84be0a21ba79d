/*
 * Supplies Android's "AndroidKeyStore" inside the JVM by registering two JCA engines, Store and
 * AesGenerator, under the provider's name. Both engines share the object's storedKeys map: a key
 * that AesGenerator makes under a spec's alias is the same object that KeyStore.getKey later
 * returns for that alias. Keys last only as long as the process, and install must run before any
 * lookup of the provider.
 */
package com.dorritro.access.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Android's keystore ("AndroidKeyStore") belongs to the device, and Robolectric has none: the host
 * supplies one that keeps its keys in memory for the process. KeyStore "AndroidKeyStore" holds
 * them by alias; KeyGenerator "AES" from it, initialised with a KeyGenParameterSpec, makes a key
 * under the spec's alias, as on a device.
 */
object AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "the host's in-memory Android keystore") {
    /**
     * A single map for the process, so keys persist across KeyStore instances and across tests in
     * the same JVM.
     */
    private val storedKeys = ConcurrentHashMap<String, Key>()

    init {
        // JCA instantiates engines from these class names with their no-arg constructors, so the
        // engines reach storedKeys through this object rather than through their own state.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    fun install() {
        // Checks for the provider by its name, which makes repeated install calls harmless;
        // addProvider places it after the providers already installed.
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = storedKeys[alias]
        /**
         * No certificates are held, so chain and certificate lookups return null.
         */
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            storedKeys[alias] = key
        }
        /**
         * Only Key objects can be stored: raw key bytes and certificate entries throw.
         */
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            storedKeys.remove(alias)
        }
        /**
         * Takes a snapshot of the aliases, so later changes to the map do not affect an
         * enumeration already handed out.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(storedKeys.keys.toList())
        override fun engineContainsAlias(alias: String) = storedKeys.containsKey(alias)
        override fun engineSize() = storedKeys.size
        override fun engineIsKeyEntry(alias: String) = storedKeys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        /**
         * Loading and storing do nothing, so the load(null) that a KeyStore needs before first use
         * succeeds.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        /**
         * Only a KeyGenParameterSpec is accepted; a plain init, or an init with only a key size,
         * throws.
         */
        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
        }

        override fun engineGenerateKey(): SecretKey {
            // Generating a key before init throws here, because no spec has been set.
            val spec = spec!!
            // A spec whose size is not positive gets 256 bits, which is 32 random bytes; a spec of
            // 128 gives 16 bytes.
            val bits = if (spec.keySize > 0) spec.keySize else 256
            // Generating again under the same alias replaces the earlier key.
            return SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
                .also { storedKeys[spec.keystoreAlias] = it }
        }
    }
}
