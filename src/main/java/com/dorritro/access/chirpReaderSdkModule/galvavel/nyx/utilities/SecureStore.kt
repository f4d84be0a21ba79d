/*
 * Keeps hex-encoded AES-GCM ciphertexts in private SharedPreferences. A user key is derived from a
 * password through the Keystore key, and a validation block written under that key lets unlock
 * check the password. Entries are encrypted either with the user key or directly with the Keystore
 * key, chosen by userInfoRequired. Saving and removing need an unlocked store, and so does loading
 * user-key entries.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities

import android.content.Context

object SecureStore {

    /**
     * Default passed to getString, so a missing key compares equal to it.
     */
    private const val NULL_STRING = ""

    private const val SECURE_STORAGE_ALIAS = "com.galvavel.nyx.securestore.key"

    private const val SETUP_KEY = "com.galvavel.nyx.securestore.exists"
    private val SETUP_VAL = "nyxvalidationblock".toByteArray()

    private const val PREFS_NAME = "com.galvavel.nyx.securestore"

    private var userKey: ByteArray? = null

    private val tree = Tree(this)

    /**
     * SHA-256 gives 32 bytes, and GCM encryption under the Keystore key adds a 16-byte tag, giving
     * 48. take(32) keeps an AES-256 key. The fixed IV makes this repeatable, so the same password
     * gives the same key as long as the Keystore key is not regenerated.
     */
    private fun deriveUserKey(pass: ByteArray) {
        userKey = Crypto(SECURE_STORAGE_ALIAS).encrypt(pass.sha256()).take(32).toByteArray()
        tree.i("datakey: $userKey")
    }

    /**
     * A wrong password yields a different userKey, so decrypting the validation block fails the
     * tag check and unlock returns false.
     */
    fun unlock(context: Context, pass: ByteArray): Boolean {
        tree.i("unlock store")
        deriveUserKey(pass)
        return validate(context)
    }

    /**
     * The order matters. The Keystore key must be regenerated before deriveUserKey, and the
     * validation block is saved last, under the new user key.
     */
    fun initializeStore(context: Context, password: ByteArray) {
        tree.i("initialize store")
        clear(context)
        Crypto(SECURE_STORAGE_ALIAS).generateKeys()
        deriveUserKey(password)
        saveBytes(context, SETUP_KEY, SETUP_VAL)
    }

    /**
     * Checks only that the validation entry is present, without decrypting, so it works while the
     * store is locked.
     */
    fun exists(context: Context) : Boolean {
        val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val validation = sharedPref.getString(SETUP_KEY, NULL_STRING)
        val exists = validation != NULL_STRING

        tree.i("store exists: $exists")

        return exists
    }

    fun validate(context: Context) : Boolean {
        val validation = loadBytes(context, SETUP_KEY)
        val valid = (validation != null) && SETUP_VAL.contentEquals(validation)

        tree.i("store validated: $valid")

        return valid
    }

    /**
     * Requires an unlocked store even when userInfoRequired is false. apply() writes
     * asynchronously.
     */
    fun saveBytes(context: Context, key: String, value: ByteArray, userInfoRequired : Boolean = true) : Boolean {
        if (userKey != null) {

            val cipherData = if (userInfoRequired) {
                Crypto.externalEncrypt(value, userKey!!).toHexString()
            } else {
                val crypto = Crypto(SECURE_STORAGE_ALIAS)
                crypto.encrypt(value).toHexString()
            }

            val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString(key, cipherData)
                apply()
            }

            tree.i("saved $key")
            return true
        } else {
            tree.e("failed to save $key. store not unlocked")
            return false
        }
    }

    /**
     * userInfoRequired must match the value used when saving. Decrypting with the other key
     * throws, which the catch turns into null.
     */
    fun loadBytes(context: Context, key: String, userInfoRequired : Boolean = true) : ByteArray? {
        val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val secureString = sharedPref.getString(key, NULL_STRING)

        if (secureString == NULL_STRING) {
            tree.e("not in secure store $key")
            return null
        }

        return try {
            tree.i("loaded $key")
            if (userInfoRequired) {
                if (userKey != null) {
                    Crypto.externalDecrypt(secureString!!.toHexByteArray(), userKey!!)
                } else {
                    tree.e("failed to save $key. store not unlocked")
                    null
                }
            } else {
                val crypto = Crypto(SECURE_STORAGE_ALIAS)
                crypto.decrypt(secureString!!.toHexByteArray())
            }
            
        } catch (e: Exception) {
            tree.e("error decrypting loaded data")
            tree.e(e.localizedMessage)
            null
        }
    }

    /**
     * Succeeds only while the store is unlocked.
     */
    fun removeEntry(context: Context, key: String) : Boolean {
        return if (userKey != null) {
            val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                remove(key)
                apply()
            }

            tree.i("remove store entry $key")
            true
        } else {
            tree.e("failed to remove store entry $key")
            false
        }
    }

    /**
     * Removes every entry, including the validation block, so exists returns false afterwards. The
     * Keystore key is kept.
     */
    fun clear(context: Context) : Boolean {
        tree.i("clear store")
        val sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            clear()
            apply()
        }
        return true
    }
}
