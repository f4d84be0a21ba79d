/*
 * A handshake selector that asks for the PreferOffline handshake for every lock and ignores the
 * lockId it is given.
 */
package com.tallevo.ble.connection

import com.tallevo.ble2.AugustEncryption

internal class LockConnectionPreferOfflineHandshakeSelector :
    AugustEncryption.HandshakeSelector {
    override fun getHandshakeStrategy(lockId: String): AugustEncryption.HandshakeType {
        return AugustEncryption.HandshakeType.PreferOffline
    }
}
