/*
 * Checks the lock module's error paths and access rules through the LockFixture rule, which holds
 * the module, simulated locks keyed by id and a server that records what it is told. Most tests
 * call configured(...) first, then a module method. They then read emitted events with event(name,
 * lockId[, index]) and wait for the post-connect sync with synced(...). Two tests drive
 * synchronizers directly. One runs on the module's own connection on the main dispatcher; the
 * other runs on an inline Connection whose every command fails.
 */
package com.dorritro.access.talleVoModule

import com.dorritro.access.host.HostPromise
import com.dorritro.stubs.ShadowAugustLockProtocol
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble.connection.synchronizers.CredentialsSynchronizer
import com.tallevo.ble.connection.synchronizers.OfflineKeySynchronizer
import com.tallevo.model.Lock
import com.tallevo.model.User
import com.tallevo.model.credentials.Credential
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules and error paths the lock calls rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAugustLockProtocol::class], instrumentedPackages = ["com.bradalia.ble2.proto"])
class TalleVoModuleRulesTest {
    /**
     * Each test gets its own LockFixture, so lock state and server records do not carry over
     * between tests.
     */
    @get:Rule val lock = LockFixture()

    @Test
    fun connectToLock_retriesWithTheOnlineKey_whenTheLockRefusesTheOfflineKey() {
        // The back door no longer holds the key the server lists as loaded in slot 1.
        lock.configured().connectToLock(BACK, "RESIDENT", false)

        // Status 1 with null errors means the connect ended locked and without error, even though
        // the first handshake was refused.
        val status = lock.event("lockStatusUpdated", BACK)
        assertEquals(1, status.getInt("status"))
        assertTrue(status.isNull("errors"))
        // One refusal by the lock and a single recorded handshake show that the offline key was
        // tried once before the retry succeeded.
        assertEquals(1, lock.locks.getValue(BACK).refusals)
        assertEquals(listOf("wrong_offline_key"), lock.server.handshakes)
        lock.synced(BACK)
    }

    @Test
    fun guestToggle_reportsTheOperation_butUploadsNoLockLog() {
        lock.configured("u-guest").connectToLock(FRONT, "GUEST", false)
        assertEquals(1, lock.event("lockStatusUpdated", FRONT).getInt("status"))

        lock.module.toggleLock(FRONT, "GUEST")
        // Index 2 is the event after the unlocking one and carries 2, the unlocked code.
        assertEquals(2, lock.event("lockStatusUpdated", FRONT, 2).getInt("status"))
        // The guest's operation is still recorded as usage with action unlock; only the lock-log
        // upload is left out for this role.
        assertEquals("unlock", lock.server.usage.single()["action"].asString)
        assertTrue(lock.server.lockLog.isEmpty())
    }

    @Test
    fun restErrors_rejectTheCredentialPromises() {
        lock.configured()

        // Both calls on OFFICE reject. The list rejects with a fixed message, and the create
        // rejects with text naming the lock the user has no access to.
        val list = lock.settled(HostPromise().also { lock.module.getCredentialsForLock(OFFICE, it) })
        assertEquals("Could not get pin codes", list.rejected)
        val created = lock.settled(HostPromise().also { lock.module.createCredentialForUser(OFFICE, "u-resident", "8642", it) })
        assertTrue(created.rejected!!.contains("no access to lock $OFFICE"))
    }

    @Test
    fun connectToLock_reportsAnUnknownBoltPositionAsStatusZero() {
        // Setting lockState before connecting makes the connect read a position outside locked and
        // unlocked.
        lock.locks.getValue(FRONT).lockState = "UnknownStaticPosition"
        lock.configured("u-guest").connectToLock(FRONT, "GUEST", false)

        val status = lock.event("lockStatusUpdated", FRONT)
        assertEquals(0, status.getInt("status"))
        assertTrue(status.isNull("errors"))
    }

    @Test
    fun credentialSynchronizer_givesAUserWithAnIdAPinTheLockHolds() {
        lock.configured().connectToLock(FRONT, "RESIDENT", false)
        lock.event("lockStatusUpdated", FRONT)
        lock.synced(FRONT)

        // The synchronizer runs on the main dispatcher through GlobalScope.async. The lambda below
        // yields null until the job completes.
        val created = GlobalScope.async(Dispatchers.Main) {
            CredentialsSynchronizer(lock.module.connection).create(User().apply { id = "u-resident" })
        }
        lock.until { created.isCompleted.takeIf { it } }
        val loaded = runBlocking { created.await() } as AuResult.Success
        // The PIN comes from the LOADED group of the result. single fails the test if u-resident
        // has zero or several loaded credentials.
        val pin = loaded.value[Credential.State.LOADED]!!.single { it.userId == "u-resident" }.pin
        // The PIN must also be among those the simulated FRONT lock now holds, not only in a
        // server record.
        assertTrue(pin in lock.locks.getValue(FRONT).pins.values)
    }

    @Test
    fun offlineKeySync_tellsTheServerOnlyWhatTheLockDid() {
        lock.configured("u-staff")
        // Every send and sendArray fails, so updateOfflineKeys sees the lock refuse each write.
        val refusing = object : Connection {
            override val lock = Lock().apply { id = OFFICE }
            override val isConnected = true
            override suspend fun open(): AuResult<LockPosition> = AuResult.Success(LockPosition.Locked)
            override suspend fun close() {}
            override suspend fun sendArray(commands: Array<Command>) = AuResult.Failure(IllegalStateException("refused"))
            override suspend fun send(command: Command) = AuResult.Failure(IllegalStateException("refused"))
        }
        runBlocking { OfflineKeySynchronizer(refusing).updateOfflineKeys() }
        // After the refused writes, the server shows the guest key as deleted and the staff key as
        // created, not loaded.
        assertEquals("deleted", lock.server.offlineKeyState(OFFICE, "u-guest"))
        assertEquals("created", lock.server.offlineKeyState(OFFICE, "u-staff"))
    }
}
