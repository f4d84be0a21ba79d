/*
 * Exercises the module's React Native entry points end to end against the simulated locks and
 * recording server held by LockFixture. Each test configures the SDK and calls a module method. It
 * then checks three places: the events emitted to JS, the simulated lock's pins, keys, bolt, clock
 * and link, and the server's records. Promise-based calls take a HostPromise, which settled waits
 * on and which exposes either value or rejected.
 */
package com.dorritro.access.talleVoModule

import com.dorritro.access.host.HostPromise
import com.dorritro.stubs.LockPackets
import com.dorritro.stubs.ShadowAugustLockProtocol
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TalleVo module as React Native calls it, against the lock stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAugustLockProtocol::class], instrumentedPackages = ["com.bradalia.ble2.proto"])
class TalleVoModuleTest {
    @get:Rule val lock = LockFixture()

    @Test
    fun config_setsUpTheSdkSoTheRepositoriesAnswer() {
        // Before configured() the credentials call rejects, so the repositories depend on that
        // configuration step.
        val before = HostPromise()
        lock.module.getCredentialsForLock(FRONT, before)
        assertEquals("Could not get pin codes", lock.settled(before).rejected)

        lock.configured()
        val after = HostPromise()
        lock.module.getCredentialsForLock(FRONT, after)
        // After configuration the same call resolves to an array holding one credential.
        assertEquals(1, (lock.settled(after).value as ReadableArray).size())
    }

    @Test
    fun connectToLock_reportsTheBoltAndNearby_thenRunsTheResidentsSync() {
        lock.configured().connectToLock(FRONT, "RESIDENT", false)

        // The first lockStatusUpdated for FRONT carries 1, the locked code.
        val status = lock.event("lockStatusUpdated", FRONT)
        assertEquals(1, status.getInt("status"))
        assertTrue(status.isNull("errors"))
        assertTrue(lock.event("isLockNearby", FRONT).getBoolean("isNearby"))

        // synced waits for the resident sync that follows the connect. Only after it are the key
        // slot, the server's offline key state and the lock clock checked.
        lock.synced(FRONT)
        val front = lock.locks.getValue(FRONT)
        // Slot 2 of the lock now holds the expected key, compared as a hex string.
        assertEquals("AE648DD3B2A4A12384D1413BACEB5DA4", front.keys[2]?.let { LockPackets.hex(it) })
        assertEquals("loaded", lock.server.offlineKeyState(FRONT, "u-staff"))
        // A positive clockSetTo shows the sync set the lock's clock.
        assertTrue(front.clockSetTo > 0)
    }

    @Test
    fun toggleLock_unlocksThenLocks_reportingEachStepAndUploadingTheLog() {
        lock.configured().connectToLock(FRONT, "RESIDENT", false)
        lock.event("lockStatusUpdated", FRONT)
        lock.synced(FRONT)

        lock.module.toggleLock(FRONT, "RESIDENT")
        // Event indexes count from the connect's event at 0. An unlock reports 4 (unlocking) then
        // 2 (unlocked), and the lock log gets a single Unlocked entry.
        assertEquals(4, lock.event("lockStatusUpdated", FRONT, 1).getInt("status"))
        assertEquals(2, lock.event("lockStatusUpdated", FRONT, 2).getInt("status"))
        assertEquals("Unlocked", lock.locks.getValue(FRONT).lockState)
        assertEquals("Unlocked", lock.server.lockLog.single()["payload"].asJsonObject["event"].asString)

        // The second toggle goes the other way, reporting 3 (locking) then 1 (locked).
        lock.module.toggleLock(FRONT, "RESIDENT")
        assertEquals(3, lock.event("lockStatusUpdated", FRONT, 3).getInt("status"))
        assertEquals(1, lock.event("lockStatusUpdated", FRONT, 4).getInt("status"))
        assertEquals("Locked", lock.locks.getValue(FRONT).lockState)
    }

    @Test
    fun disconnect_dropsTheLink_butNotWhileTheLockIsBusy() {
        lock.configured().connectToLock(FRONT, "RESIDENT", false)
        lock.event("lockStatusUpdated", FRONT)
        lock.synced(FRONT)
        val front = lock.locks.getValue(FRONT)

        lock.module.toggleLock(FRONT, "RESIDENT")
        lock.event("lockStatusUpdated", FRONT, 2)
        // Right after the toggle, FRONT is still busy, so this close leaves the link up even a
        // second later.
        lock.module.closeAnyExistingConnection()
        lock.pause(1000)
        assertTrue(front.connected)

        // Once FRONT has left the shared syncingLocks set, disconnectFromLock drops the link.
        lock.until { (FRONT !in TalleVoModule.syncingLocks).takeIf { it } }
        lock.module.disconnectFromLock(FRONT)
        lock.until { (!front.connected).takeIf { it } }
    }

    @Test
    fun pinCodes_listCreateAndRemove() {
        lock.configured()
        val front = lock.locks.getValue(FRONT)

        val list = lock.settled(HostPromise().also { lock.module.getCredentialsForLock(FRONT, it) }).value as ReadableArray
        // Each row carries user id, PIN and state strings; the first row is the guest's loaded
        // PIN.
        assertEquals(listOf("u-guest", "2468", "LOADED"), list.getMap(0).let { listOf(it.getString("augustUserId"), it.getString("pin"), it.getString("state")) })

        val created = lock.settled(HostPromise().also { lock.module.createCredentialForUser(FRONT, "u-resident", "8642", it) }).value as ReadableMap
        assertEquals(listOf("u-resident", "8642", "LOADED"), listOf(created.getString("augustUserId"), created.getString("pin"), created.getString("state")))
        // The created PIN is checked on the lock itself too, not just in the resolved map.
        assertTrue(front.pins.containsValue("8642"))

        // Removal resolves with no value and no rejection. The PIN leaves slot 3 of the lock, and
        // the server no longer lists the guest's credential.
        val removed = lock.settled(HostPromise().also { lock.module.removeCredentialForUser(FRONT, "u-guest", it) })
        assertNull(removed.rejected)
        assertNull(removed.value)
        assertNull(front.pins[3])
        assertNull(lock.server.credentialState(FRONT, "u-guest"))
    }

    @Test
    fun wipeLock_syncsTheLockAndResolvesTrue() {
        lock.configured()

        // After wipeLock resolves true, the lock holds the staff PIN in slot 4 and the server
        // marks it loaded, so the wipe is followed by a sync.
        val wiped = lock.settled(HostPromise().also { lock.module.wipeLock(FRONT, it) })
        assertEquals(true, wiped.value)
        assertEquals("1357", lock.locks.getValue(FRONT).pins[4])
        assertEquals("loaded", lock.server.credentialState(FRONT, "u-staff"))
    }
}
