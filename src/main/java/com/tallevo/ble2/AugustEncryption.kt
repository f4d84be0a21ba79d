/*
 * Runs a security handshake with a lock over Bluetooth, then encrypts and decrypts the packets
 * sent on its security and data channels. securityHandshake picks one of two paths. The online
 * path relays bytes between the lock and a server through the static HttpInterface. The offline
 * path uses a stored handshake key from PeripheralInfoCache. Both paths build a 16-byte session
 * key from four random ints and confirm it with an initialization command whose echoed randoms
 * must match. They then rekey all four AES ciphers and set permissionLevel from the key slot. The
 * encrypt and decrypt helpers need those ciphers in place before they are called.
 */
package com.tallevo.ble2

import androidx.annotation.StringDef
import com.bradalia.ble2.exceptions.BluetoothException
import com.bradalia.ble2.exceptions.BluetoothMessagingException
import com.bradalia.ble2.proto.AugustLockProtocol
import com.tallevo.BuildConfig
import com.tallevo.Logger
import com.tallevo.LoggerFactory
import com.tallevo.ble2.AugustBluetoothConnection.TransmitChannel
import com.tallevo.ble2.exceptions.BackendServerException
import com.tallevo.util.Data
import com.tallevo.util.Random
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.ShortBufferException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance holds the cipher state and permission level for one connection. The HTTP interface
 * and handshake selector live in the companion object, so one setting applies to every instance.
 */
class AugustEncryption {
    @InitiateCommIntent
    interface HttpInterface {
        /**
         * handshakeOnline sends the returned bytes unchanged to the lock as the HandshakeBegin
         * command. mRand1 and mRand2 also become the first eight bytes of the session key.
         */
        @Throws(BackendServerException::class, InterruptedException::class)
        fun beginSecureConnection(lockId: String, mRand1: Int, mRand2: Int, @InitiateCommIntent intent: String?): ByteArray

        /**
         * Receives the lock's reply bytes. handshakeOnline reads the first three ints as sRand1,
         * sRand2 and the key slot, so the returned array needs at least three elements.
         */
        @Throws(BackendServerException::class, InterruptedException::class)
        fun finalizeSecureConnection(lockId: String, responseBytes: ByteArray): IntArray
    }

    /**
     * OnlineOnly and OfflineOnly force one path. PreferOffline takes the offline path only when
     * the cached LockInfo has a handshake key.
     */
    enum class HandshakeType {
        OnlineOnly,
        OfflineOnly,
        PreferOffline
    }

    interface HandshakeSelector {
        /**
         * True lets the handshake use the lock's offline key when it has one (else online); false
         * makes it online only.
         */
        fun useOfflineHandshake(lockId: String?): Boolean = true

        /**
         * By default this maps useOfflineHandshake to PreferOffline or OnlineOnly. If an override
         * returns null, securityHandshake throws BluetoothMessagingException from its else branch.
         */
        @Throws(InterruptedException::class)
        fun getHandshakeStrategy(lockId: String): HandshakeType? =
            if (useOfflineHandshake(lockId)) HandshakeType.PreferOffline else HandshakeType.OnlineOnly
    }

    /**
     * Mapped from the handshake key slot by updatePermissionLevel: slot 0 gives Admin, slot 255
     * gives Mercury, and any other slot gives Normal.
     */
    enum class PermissionLevel {
        None,
        Admin,
        Normal,
        Mercury
    }

    /**
     * These are the only string values allowed for the intent argument of beginSecureConnection.
     * The check happens at source level only. handshakeOnline passes WRONG_OFFLINE_KEY when
     * PreferOffline finds no stored key.
     */
    @StringDef(
        InitiateCommIntent.WRONG_OFFLINE_KEY,
        InitiateCommIntent.MANAGE_OFFLINE_KEY,
        InitiateCommIntent.OTA
    )
    @Retention(
        AnnotationRetention.SOURCE
    )
    annotation class InitiateCommIntent {
        companion object {
            const val WRONG_OFFLINE_KEY = "wrong_offline_key"
            const val MANAGE_OFFLINE_KEY = "manage_offline_key"
            const val OTA = "ota"
        }
    }

    // Used to determine which permissions we have to perform different commands.
    var permissionLevel =
        PermissionLevel.None
        /**
         * Only updatePermissionLevel writes this, as the last step of a successful handshake, so a
         * failed handshake leaves the previous value in place.
         */
        private set

    // Once these ciphers are initialized during the handshake with initCiphers(), calls to update must go through
    // sequentially in order for the block cipher to work as intended, so we keep 4 separate ciphers.
    private var securityEncryptCipher: Cipher? = null
    private var securityDecryptCipher: Cipher? = null
    private var dataEncryptCipher: Cipher? = null
    private var dataDecryptCipher: Cipher? = null
    @Throws(
        BluetoothException::class,
        BackendServerException::class,
        InterruptedException::class
    )
    /**
     * Chooses the handshake path and runs it. On success, the ciphers hold the session key and
     * permissionLevel is set. Exceptions from either path reach the caller unchanged.
     */
    fun securityHandshake(connection: AugustBluetoothConnection, lockId: String) {
        LOG.info(
            "Starting the August Security Handshake to authorize the Bluetooth connection to lockId {}",
            lockId
        )
        // This is null when nothing is cached for lockId. handshakeOffline rejects a null value
        // with IllegalArgumentException, and the !! in the PreferOffline branch throws
        // NullPointerException.
        val lockInfo = PeripheralInfoCache.getInstance().getLockInfo(lockId)
        var handshakeType: HandshakeType? =
            DEFAULT_HANDSHAKE_TYPE
        // When no selector has been set, DEFAULT_HANDSHAKE_TYPE (PreferOffline) is used.
        if (handshakeSelector != null) {
            handshakeType =
                handshakeSelector!!.getHandshakeStrategy(lockId)
            LOG.debug("Selected handshake type {}", handshakeType)
        }
        when (handshakeType) {
            HandshakeType.OnlineOnly -> handshakeOnline(
                connection,
                lockId
            )
            HandshakeType.OfflineOnly -> handshakeOffline(
                connection,
                lockInfo
            )
            HandshakeType.PreferOffline -> if (lockInfo!!.handshakeKey != null) {
                handshakeOffline(
                    connection,
                    lockInfo
                )
            } else {
                LOG.debug("lockInfo.handshakeKey = null, so we'll use an online handshake")
                handshakeOnline(
                    connection,
                    lockId,
                    InitiateCommIntent.WRONG_OFFLINE_KEY
                )
            }
            else -> throw BluetoothMessagingException("Unrecognized handshakeType %s", handshakeType)
        }
    }

    /**
     * The slot is compared as an unsigned value. handshakeOnline masks the byte with 0xFF first,
     * so a server slot of 255 arrives here as 255, not -1.
     */
    private fun updatePermissionLevel(handshakeKeyIndex: Int) {
        permissionLevel = when (handshakeKeyIndex) {
            OFFSET_ONLINE_KEY -> PermissionLevel.Admin
            OFFSET_MERCURY_KEY -> PermissionLevel.Mercury
            else -> PermissionLevel.Normal
        }
        LOG.info("The phone is connected with PermissionLevel = {}", permissionLevel)
    }

    /**
     * Online path, in order: the server's bytes go to the lock, the lock's reply goes back to the
     * server, and the phone's and server's randoms together form the session key. An encrypted
     * initialization command then confirms that key. intent defaults to null.
     */
    @Throws(BluetoothException::class, BackendServerException::class, InterruptedException::class)
    private fun handshakeOnline(connection: AugustBluetoothConnection, lockId: String, @InitiateCommIntent intent: String? = null) {
        LOG.info("Attempting handshakeOnline for lockId {}", lockId)
        // Checked before any Bluetooth traffic, so a missing server interface fails without
        // touching the lock.
        if (httpInterface == null) {
            throw IllegalStateException("Can't do an online handshake without an httpInterface.  Maybe you forgot to call setHttpInterface()?")
        }
        val mRand1 = Random.secureRandom.nextInt() // Random 4 bytes
        val mRand2 = Random.secureRandom.nextInt() // Random 4 bytes
        LOG.debug(
            "Starting HTTP request beginSecureConnection with mRand1 = {}, mRand2 = {}",
            mRand1,
            mRand2
        )
        val beginSecureConnectionResponse =
            httpInterface!!.beginSecureConnection(lockId, mRand1, mRand2, intent)

        // Step 2:  BLE to lock peripheral with the HTTP response bytes
        val responseJson = connection.enqueueCommandAndWait(
            "HandshakeBegin",
            beginSecureConnectionResponse,
            TransmitChannel.SECURITY_CHANNEL,
            true,
            ResponseWatcher.AnyResponse()
        )
        // The lock's reply is JSON with a hexBytes field. If the field is missing, the
        // JSONException is rethrown as BluetoothMessagingException.
        val responseBytes: ByteArray
        try {
            responseBytes = Data.hexToBytes(responseJson.getString("hexBytes"))
        } catch (e: JSONException) {
            throw BluetoothMessagingException(e)
        }

        // Step 3:  HTTP request to server with the BLE response bytes
        LOG.debug(
            "Starting HTTP request finalizeSecureConnection with responseBytes = 0x{}",
            Data.bytesToHex(responseBytes)
        )
        val ints = httpInterface!!.finalizeSecureConnection(lockId, responseBytes)
        val sRand1 = ints[0]
        val sRand2 = ints[1]
        // toByte keeps only the low 8 bits. For example, 255 becomes -1 here and is masked back to
        // 255 before updatePermissionLevel.
        val handshakeKeyIndex = ints[2].toByte()

        // Make the "session key" from the phone's randoms and the server's randoms.
        val buffer = ByteBuffer.allocate(NUM_BYTES_KEY)
        // Layout is little-endian: mRand1 fills bytes 0-3, mRand2 bytes 4-7, sRand1 bytes 8-11 and
        // sRand2 bytes 12-15. For example, mRand1 = 1 puts 01 00 00 00 at the start.
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(mRand1)
        buffer.putInt(mRand2)
        buffer.putInt(sRand1)
        buffer.putInt(sRand2)
        val sessionKey = buffer.array()
        // From here on, the security cipher uses the session key, starting with the initialization
        // packet below.
        initCiphers(sessionKey)

        // Step 4:  BLE initialization to the lock peripheral
        val iRand1 = Random.secureRandom.nextInt()
        val iRand2 = Random.secureRandom.nextInt()
        // The command carries fresh randoms iRand1 and iRand2, which the lock is expected to echo
        // back.
        val initPacket = AugustLockProtocol.prepareCommandBuffer()
        AugustLockProtocol.validateResult(
            AugustLockProtocol.augLockCmdSecurityInitializationCommandWithIndex(
                initPacket,
                iRand1,
                iRand2,
                handshakeKeyIndex
            )
        )
        // This packet is encrypted with the session key. A matching echo of both randoms is taken
        // as confirmation that the lock holds the same key.
        val iResponse = connection.enqueueCommandAndWait(
            "HandshakeConfirm",
            encryptSecurityPacket(initPacket),
            TransmitChannel.SECURITY_CHANNEL,
            true,
            ResponseWatcher.AnyResponse()
        )
        try {
            val response_iRand1 = iResponse.getInt("rand1")
            val response_iRand2 = iResponse.getInt("rand2")
            // Either mismatch aborts the handshake before the final rekey and before
            // permissionLevel changes.
            if (response_iRand1 != iRand1 || response_iRand2 != iRand2) {
                throw BluetoothMessagingException(
                    "iRands from response (%d, %d) don't match iRands from command (%d,%d).",
                    response_iRand1,
                    response_iRand2,
                    iRand1,
                    iRand2
                )
            }
        } catch (e: JSONException) {
            throw BluetoothMessagingException(e)
        }
        // Initializing again with the same session key resets all four CBC chains to the zero IV.
        // Traffic after the handshake therefore starts on a fresh chain, not one already advanced
        // by the handshake packets.
        initCiphers(buffer.array())
        // Masks the signed byte back into the range 0-255.
        updatePermissionLevel(handshakeKeyIndex.toInt() and 0xFF)
    }

    /**
     * Offline path: the stored handshake key encrypts a SendMobileKey command, and the lock
     * replies with its two randoms. Those randoms plus the phone's form the session key, which is
     * then confirmed the same way as on the online path.
     */
    @Throws(BluetoothException::class, InterruptedException::class)
    private fun handshakeOffline(connection: AugustBluetoothConnection, lockInfo: LockInfo?) {
        if (lockInfo == null) {
            throw IllegalArgumentException("lockInfo is null inside handshakeOffline")
        }
        val handshakeKey = lockInfo.handshakeKey
        val handshakeKeyIndex = lockInfo.handshakeKeyIndex
        if (handshakeKey == null) {
            throw IllegalArgumentException("handshakeKey is null inside handshakeOffline")
        }
        // The key goes straight to initCiphers, so it must be exactly 16 bytes.
        if (handshakeKey.size != NUM_BYTES_KEY) {
            throw IllegalArgumentException(
                String.format(
                    "handshakeKey is only %d bytes. It should be %d bytes",
                    handshakeKey.size,
                    NUM_BYTES_KEY
                )
            )
        }
        // Valid slots are 0 through 255, the values one unsigned byte can hold. For example, 256
        // is rejected here rather than wrapping to 0 in toByte.
        if (handshakeKeyIndex !in OFFSET_ONLINE_KEY..255) {
            throw IllegalArgumentException(
                String.format(
                    "Can't perform a handshake with key at slot %d. Our handshake protocol only supports handshake keys in the range 0-%d",
                    handshakeKeyIndex,
                    255
                )
            )
        }
        LOG.info(
            "Attempting handshakeOffline with handshake key {} at index {}",
            getLoggableHandshakeKey(handshakeKey),
            handshakeKeyIndex
        )
        LOG.debug("Generating offline handshake command")
        val mRand1 = Random.secureRandom.nextInt()
        val mRand2 = Random.secureRandom.nextInt()
        val packet = AugustLockProtocol.prepareCommandBuffer()
        AugustLockProtocol.validateResult(
            AugustLockProtocol.augLockCmdSecuritySendMobileKeyWithIndex(
                packet,
                mRand1,
                mRand2,
                handshakeKeyIndex.toByte()
            )
        )
        LOG.debug("Generated the handshake packet successfully. Now encrypting it and sending it to the peripheral")
        // The stored key is used only for this first packet. The ciphers are rekeyed with the
        // session key below.
        initCiphers(handshakeKey)
        val handshakePayloadToSendToLock = encryptSecurityPacket(packet)
        val responseJson = try {
            connection.enqueueCommandAndWait(
                "HandshakeBegin",
                handshakePayloadToSendToLock,
                TransmitChannel.SECURITY_CHANNEL,
                false,
                ResponseWatcher.AnyResponse()
            )
        } catch (e: BluetoothMessagingException) {
            // Only BluetoothMessagingException clears the slot. Other BluetoothException types and
            // interruptions leave the cached key in place.
            LOG.warn(
                "Exception during Authorization usually means that the handshake key {} at slot {} is bad.  Deleting it so that we won't repeat this error",
                getLoggableHandshakeKey(handshakeKey),
                handshakeKeyIndex
            )
            // Clears the key in this LockInfo and stores the change in the cache, so the next
            // PreferOffline handshake finds no key and goes online.
            lockInfo.setHandshakeKey(null, handshakeKeyIndex)
            PeripheralInfoCache.getInstance().putPeripheralInfo(lockInfo)

            // Rethrow the original error.
            throw e
        }

        // The lock's randoms fill bytes 8-15 of the session key, the place the server randoms take
        // on the online path.
        val response_Rand1: Int
        val response_Rand2: Int
        try {
            response_Rand1 = responseJson.getInt("rand1")
            response_Rand2 = responseJson.getInt("rand2")
        } catch (e: JSONException) {
            throw BluetoothMessagingException(e)
        }
        LOG.info("Creating session key")
        val buffer = ByteBuffer.allocate(NUM_BYTES_KEY)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(mRand1)
        buffer.putInt(mRand2)
        buffer.putInt(response_Rand1)
        buffer.putInt(response_Rand2)
        val sessionKey = buffer.array()
        initCiphers(sessionKey)
        LOG.info("Sending initialization command to the peripheral")
        val iRand1 = Random.secureRandom.nextInt()
        val iRand2 = Random.secureRandom.nextInt()
        val initPacket = AugustLockProtocol.prepareCommandBuffer()
        AugustLockProtocol.validateResult(
            AugustLockProtocol.augLockCmdSecurityInitializationCommandWithIndex(
                initPacket,
                iRand1,
                iRand2,
                handshakeKeyIndex.toByte()
            )
        )
        val responseJson2 = connection.enqueueCommandAndWait(
            "HandshakeConfirm",
            encryptSecurityPacket(initPacket),
            TransmitChannel.SECURITY_CHANNEL,
            false,
            ResponseWatcher.AnyResponse()
        )
        LOG.info("Validating the response to initialization command")
        // XXX: Rand verification should go into some sort of helper
        try {
            val rand1ToValidate = responseJson2.getInt("rand1")
            val rand2ToValidate = responseJson2.getInt("rand2")
            if (rand1ToValidate != iRand1 || rand2ToValidate != iRand2) {
                throw BluetoothMessagingException(
                    "iRands from response (%d, %d) don't match iRands from command (%d, %d).",
                    rand1ToValidate,
                    rand2ToValidate,
                    iRand1,
                    iRand2
                )
            }
        } catch (e: JSONException) {
            throw BluetoothMessagingException(e)
        }
        LOG.info("August Security handshake was successful.  Reinitializing the ciphers.")
        // Resets the four CBC chains under the same session key, as handshakeOnline does.
        initCiphers(buffer.array())
        // No masking is needed here, because handshakeKeyIndex is already an Int checked to be
        // 0-255.
        updatePermissionLevel(handshakeKeyIndex)
    }

    /**
     * Replaces all four ciphers with AES/CBC/NoPadding instances that share one key and IV. Each
     * cipher keeps its own chain, so security traffic and data traffic don't advance each other.
     * Any failure, such as a key length AES rejects, comes out as SecurityException.
     */
    private fun initCiphers(key: ByteArray) {
        try {
            val skey = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(ZERO_BYTES)
            securityEncryptCipher = Cipher.getInstance("AES/CBC/NoPadding")
            securityEncryptCipher!!.init(Cipher.ENCRYPT_MODE, skey, ivSpec)
            securityDecryptCipher = Cipher.getInstance("AES/CBC/NoPadding")
            securityDecryptCipher!!.init(Cipher.DECRYPT_MODE, skey, ivSpec)
            dataEncryptCipher = Cipher.getInstance("AES/CBC/NoPadding")
            dataEncryptCipher!!.init(Cipher.ENCRYPT_MODE, skey, ivSpec)
            dataDecryptCipher = Cipher.getInstance("AES/CBC/NoPadding")
            dataDecryptCipher!!.init(Cipher.DECRYPT_MODE, skey, ivSpec)
        } catch (e: Exception) {
            throw SecurityException("initCiphers failed")
        }
    }

    /**
     * True once initCiphers has succeeded for this instance. The encrypt and decrypt methods need
     * the matching cipher to be non-null.
     */
    fun hasCiphers(): Boolean =
        securityEncryptCipher != null && securityDecryptCipher != null && dataEncryptCipher != null && dataDecryptCipher != null

    /**
     * The data-channel and security-channel helpers differ only in which cipher chain they
     * advance. Each packet must go through the helper for the channel it travels on, or both
     * sides' chains fall out of step.
     */
    @Throws(BluetoothMessagingException::class)
    fun decryptDataPacket(encryptedBytes: ByteArray): ByteArray {
        return decrypt(dataDecryptCipher, encryptedBytes)
    }

    @Throws(BluetoothMessagingException::class)
    fun decryptSecurityPacket(encryptedBytes: ByteArray): ByteArray {
        return decrypt(securityDecryptCipher, encryptedBytes)
    }

    @Throws(BluetoothMessagingException::class)
    fun encryptDataPacket(inputBytes: ByteArray): ByteArray {
        return encrypt(dataEncryptCipher, inputBytes)
    }

    @Throws(BluetoothMessagingException::class)
    fun encryptDataPacket(inputByteBuffer: ByteBuffer): ByteArray {
        // The ByteBuffer overloads convert through Data.extractBytes and then behave like the
        // array versions.
        val inputBytes = Data.extractBytes(inputByteBuffer)
        return encrypt(dataEncryptCipher, inputBytes)
    }

    @Throws(BluetoothMessagingException::class)
    fun encryptSecurityPacket(inputBytes: ByteArray): ByteArray {
        return encrypt(securityEncryptCipher, inputBytes)
    }

    @Throws(BluetoothMessagingException::class)
    fun encryptSecurityPacket(inputByteBuffer: ByteBuffer): ByteArray {
        val inputBytes = Data.extractBytes(inputByteBuffer)
        return encrypt(securityEncryptCipher, inputBytes)
    }

    /**
     * All configuration here is static. setHttpInterface and setHandshakeSelector affect every
     * AugustEncryption instance and must be called before securityHandshake for it to use them.
     */
    companion object {
        private val LOG = LoggerFactory.getLogger(AugustEncryption::class.java)
        /**
         * These are the key slots with special permission levels; see updatePermissionLevel.
         */
        private const val OFFSET_ONLINE_KEY = 0
        private const val OFFSET_MERCURY_KEY = 255

        // Lengths are in bytes
        const val NUM_BYTES_KEY = 16
        /**
         * Equal to one AES block. The cipher processes exactly this many bytes of each packet.
         */
        private const val MINIMUM_PACKET_SIZE = NUM_BYTES_KEY

        // Handshake Types
        val DEFAULT_HANDSHAKE_TYPE =
            HandshakeType.PreferOffline
        /**
         * Used as the IV for every cipher initialization, so each rekey starts the CBC chain from
         * the same point.
         */
        private val ZERO_BYTES = ByteArray(NUM_BYTES_KEY)
        private var httpInterface: HttpInterface? = null
        private var handshakeSelector: HandshakeSelector? = null

        fun setHandshakeSelector(handshakeSelector: HandshakeSelector) {
            AugustEncryption.handshakeSelector = handshakeSelector
        }

        fun setHttpInterface(httpInterface: HttpInterface?) {
            AugustEncryption.httpInterface = httpInterface
        }

        /**
         * Runs the first 16 bytes through cipher.update, which continues that cipher's CBC chain
         * from earlier calls. For example, an 18-byte packet gives 16 decrypted bytes followed by
         * bytes 16 and 17 copied unchanged. Null input throws IllegalArgumentException, input
         * under 16 bytes throws BluetoothMessagingException, and a null cipher throws
         * NullPointerException.
         */
        @Throws(BluetoothMessagingException::class)
        fun decrypt(cipher: Cipher?, encryptedBytes: ByteArray?): ByteArray {
            LOG.debug("Bytes before decryption: " + Data.bytesToHex(encryptedBytes))
            if (encryptedBytes == null) {
                throw IllegalArgumentException("encryptedBytes cannot be null inside decrypt")
            }
            if (encryptedBytes.size < MINIMUM_PACKET_SIZE) {
                throw BluetoothMessagingException(
                    "Packet size = %d bytes is not allowed. All packets must be at least %d bytes",
                    encryptedBytes.size,
                    MINIMUM_PACKET_SIZE
                )
            }
            // The output has the same length as the input.
            val decryptedBytes = ByteArray(encryptedBytes.size)
            try {
                cipher!!.update(encryptedBytes, 0, MINIMUM_PACKET_SIZE, decryptedBytes, 0)
            } catch (e: ShortBufferException) {
                throw BluetoothMessagingException("ShortBufferException thrown by cipher.update")
            }

            // If more than 1 block received then don't decrypt, just copy this part over
            if (encryptedBytes.size >= MINIMUM_PACKET_SIZE + 2) {
                decryptedBytes[MINIMUM_PACKET_SIZE] = encryptedBytes[MINIMUM_PACKET_SIZE]
                decryptedBytes[MINIMUM_PACKET_SIZE + 1] = encryptedBytes[MINIMUM_PACKET_SIZE + 1]
            }
            if (BuildConfig.DEBUG) {
                LOG.debug("Bytes after decryption: " + Data.bytesToHex(decryptedBytes))
            }
            return decryptedBytes
        }

        /**
         * Works like decrypt on the sending side, with the same checks. Only bytes 0-15 pass
         * through the cipher, and when the packet is 18 bytes or longer, bytes 16 and 17 are
         * copied as is.
         */
        @Throws(BluetoothMessagingException::class)
        fun encrypt(cipher: Cipher?, inputBytes: ByteArray?): ByteArray {
            if (BuildConfig.DEBUG) {
                LOG.debug("Bytes before encryption: " + Data.bytesToHex(inputBytes))
            }
            if (inputBytes == null) {
                throw IllegalArgumentException("inputBytes cannot be null inside encrypt")
            }
            if (inputBytes.size < MINIMUM_PACKET_SIZE) {
                throw BluetoothMessagingException(
                    "Packet size = %d bytes is not allowed. All packets must be at least %d bytes",
                    inputBytes.size,
                    MINIMUM_PACKET_SIZE
                )
            }
            val outputBytes = ByteArray(inputBytes.size)
            try {
                cipher!!.update(inputBytes, 0, MINIMUM_PACKET_SIZE, outputBytes, 0)
            } catch (e: ShortBufferException) {
                throw BluetoothMessagingException("ShortBufferException thrown by cipher.update")
            }

            // If more than 1 block then don't encrypt, just copy this part over
            if (inputBytes.size >= MINIMUM_PACKET_SIZE + 2) {
                outputBytes[MINIMUM_PACKET_SIZE] = inputBytes[MINIMUM_PACKET_SIZE]
                outputBytes[MINIMUM_PACKET_SIZE + 1] = inputBytes[MINIMUM_PACKET_SIZE + 1]
            }
            LOG.debug("Bytes after encryption: " + Data.bytesToHex(outputBytes))
            return outputBytes
        }

        /**
         * A null key gives the string "null".
         */
        fun getLoggableHandshakeKey(handshakeKey: ByteArray?): String {
            // Outside debug builds, log a hashCode of the handshake key instead of the handshake key itself
            return if (handshakeKey == null) {
                "null"
            } else if (BuildConfig.DEBUG) {
                Data.bytesToHex(handshakeKey)
            } else {
                "hashCode-" + Data.bytesToHex(handshakeKey).hashCode()
            }
        }
    }
}
