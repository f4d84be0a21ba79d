/*
 * Drives OperatorV1 against Bolt, a fake Connection whose mutable state string is the bolt state
 * it reports. statusCode runs check() on a fresh Bolt and looks the resulting LockPosition up in
 * LockPositionMap, so the first test pins the integer each reported state becomes. The second test
 * runs toggle() and reads Bolt.sent to confirm which commands went out and in what order.
 */
package com.dorritro.access.talleVoModule

import com.google.gson.JsonParser
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble.operators.OperatorV1
import com.tallevo.ble2.LockAction
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * How a lock's reported state becomes the status code sent to JS, and which command a toggle sends.
 */
@RunWith(RobolectricTestRunner::class)
class LockPositionTest {

    /** A connected lock that reports its bolt state for GetStatus and moves it on Lock/Unlock. */
    private class Bolt(var state: String) : Connection {
        /**
         * Every command passed to send, in call order; the toggle test compares this list to the
         * expected sequence.
         */
        val sent = mutableListOf<Command>()
        override val lock = Lock().apply { id = "LOCK1" }
        override val isConnected = true
        /**
         * open turns the same state string into a LockPosition through LockPosition.valueOf.
         */
        override suspend fun open(): AuResult<LockPosition> = AuResult.Success(LockPosition.valueOf(state))
        override suspend fun close() {}
        override suspend fun sendArray(commands: Array<Command>) = AuResult.Failure(UnsupportedOperationException())
        override suspend fun send(command: Command): AuResult<*> {
            sent += command
            return when (command) {
                // GetStatus answers with the current state wrapped as payload.lockState in a JSON
                // object.
                Command.GetStatus -> AuResult.Success(JsonParser.parseString("""{"payload":{"lockState":"$state"}}"""))
                // Lock and Unlock rewrite state, so any later GetStatus reports the new position.
                Command.Lock -> { state = "locked"; AuResult.Success(LockAction.LOCK) }
                Command.Unlock -> { state = "unlocked"; AuResult.Success(LockAction.UNLOCK) }
                else -> AuResult.Failure(IllegalStateException("unexpected $command"))
            }
        }
    }

    /**
     * The cast to Success makes any Failure from check() throw and fail the test. A blank Lock is
     * passed here, not the Bolt's own lock.
     */
    private fun statusCode(reported: String): Int? = runBlocking {
        val position = (OperatorV1(Lock(), Bolt(reported)).check() as AuResult.Success).value
        LockPositionMap[position]
    }

    @Test
    fun reportedStatesMapToTheStatusCodesSentToJs() {
        // The inputs mix upper, lower and title case ("Locked", "unlocked", "UNLOCKING"), and all
        // of them map, so the state text is matched regardless of case.
        assertEquals(1, statusCode("Locked"))
        assertEquals(2, statusCode("unlocked"))
        assertEquals(3, statusCode("locking"))
        assertEquals(4, statusCode("UNLOCKING"))
        // connectToLock starts from this position when neither open attempt gives one
        assertEquals(0, statusCode("unknown"))
        // The same 0 is reached directly from LockPosition.valueOf, without going through check().
        assertEquals(0, LockPositionMap[LockPosition.valueOf("unknown")])
    }

    @Test
    fun toggleSendsTheOppositeCommandAndRefusesAnyOtherPosition() = runBlocking {
        val locked = Bolt("locked")
        // A locked bolt toggles to Unlocked: toggle asks GetStatus first, then sends Unlock and
        // returns the new position.
        assertEquals(AuResult.Success(LockPosition.Unlocked), OperatorV1(locked.lock, locked).toggle())
        assertEquals(listOf(Command.GetStatus, Command.Unlock), locked.sent)

        val unlocked = Bolt("unlocked")
        assertEquals(AuResult.Success(LockPosition.Locked), OperatorV1(unlocked.lock, unlocked).toggle())
        assertEquals(listOf(Command.GetStatus, Command.Lock), unlocked.sent)

        // A state that is neither locked nor unlocked gives a Failure after GetStatus alone, so no
        // movement command is sent.
        val jammed = Bolt("jammed")
        assertTrue(OperatorV1(jammed.lock, jammed).toggle() is AuResult.Failure<*>)
        assertEquals(listOf<Command>(Command.GetStatus), jammed.sent)
    }
}
