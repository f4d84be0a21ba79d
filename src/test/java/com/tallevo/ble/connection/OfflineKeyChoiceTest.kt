package com.tallevo.ble.connection

import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.ble.supporting.OfflineKeys
import com.tallevo.ble2.LockInfo
import com.tallevo.ble2.PeripheralInfoCache
import com.tallevo.model.Lock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Which offline key LockConnection hands to the handshake before it asks for the BLE link.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineKeyChoiceTest {

    private val first = OfflineKey("user1", 3, "00112233445566778899aabbccddeeff", null, null)
    private val second = OfflineKey("user2", 9, "ffeeddccbbaa99887766554433221100", null, null)

    /** Runs the connection's setup up to the link request; the SDK is not configured, so it stops there. */
    private fun handshakeKeyFor(loaded: List<OfflineKey>): LockInfo {
        val lock = Lock().apply {
            id = "LOCK1"
            macAddress = "AA:BB:CC:DD:EE:FF"
            offlineKeys = OfflineKeys(listOf(), loaded, listOf(), listOf())
        }
        val stop = runCatching { runBlocking { LockConnection(lock).getAgentForTest() } }.exceptionOrNull()
        assertTrue("$stop", stop is IllegalStateException)
        return PeripheralInfoCache.getInstance().getLockInfo("LOCK1")
    }

    @Test
    fun theFirstLoadedKeyIsUsedAndNoKeyLeavesTheHandshakeOnline() {
        val withKeys = handshakeKeyFor(listOf(first, second))
        assertArrayEquals(LockInfo.handshakeKey(first.key), withKeys.handshakeKey)
        assertEquals(3, withKeys.handshakeKeyIndex)
        assertEquals("AA:BB:CC:DD:EE:FF", withKeys.bluetoothAddress)

        // the retry with online keys empties the lists: the fresh LockInfo then has no key
        assertNull(handshakeKeyFor(listOf()).handshakeKey)
    }
}
