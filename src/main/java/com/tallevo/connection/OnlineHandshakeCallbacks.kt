/*
 * Lets AugustEncryption run its secure-connection handshake through one shared callback object.
 * The object sends both handshake network steps to August.remoteRepo and returns what it gives
 * back. It always picks the online-only handshake strategy.
 */
package com.tallevo.connection

import com.tallevo.August
import com.tallevo.ble2.AugustEncryption

/**
 * The private constructor leaves getInstance as the only way to get an object.
 */
internal class OnlineHandshakeCallbacks private constructor() :
    AugustEncryption.HttpInterface,
    AugustEncryption.HandshakeSelector {

    @Throws(InterruptedException::class)
    override fun beginSecureConnection(lockId: String, mRand1: Int, mRand2: Int, intent: String?): ByteArray {
        return August.remoteRepo.beginSecureConnection(lockId, mRand1, mRand2, intent)
    }

    @Throws(InterruptedException::class)
    override fun finalizeSecureConnection(lockId: String, responseBytes: ByteArray): IntArray {
        return August.remoteRepo.finalizeSecureConnectionAndWait(lockId, responseBytes)
    }

    /**
     * lockId is ignored, so every lock gets OnlineOnly.
     */
    override fun getHandshakeStrategy(lockId: String): AugustEncryption.HandshakeType {
        return AugustEncryption.HandshakeType.OnlineOnly
    }

    companion object {
        private var instance: OnlineHandshakeCallbacks? = null

        fun getInstance(): OnlineHandshakeCallbacks? {
            // The null check and the creation run under the class's monitor, so callers racing
            // here create only one object.
            synchronized(OnlineHandshakeCallbacks::class.java) {
                if (instance == null) {
                    instance = OnlineHandshakeCallbacks()
                }
            }
            return instance
        }

    }
}
