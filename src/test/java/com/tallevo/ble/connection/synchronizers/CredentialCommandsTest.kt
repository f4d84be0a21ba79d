/*
 * Drives CredentialsSynchronizer against Keypad, a fake Connection that records the class of each
 * command and fails the one kind it is told to refuse. The load test moves the refused kind along
 * the sequence, showing that each step runs only after the one before succeeds. The remaining
 * tests call the AccessSchedule, EntryCodeSchedule and AbstractSchedule helpers directly. They pin
 * the access type, the epoch-second window and the recurrence rule that the schedule JSON carries.
 */
package com.tallevo.ble.connection.synchronizers

import com.google.gson.JsonObject
import com.tallevo.August
import com.tallevo.EnvironmentConfiguration
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.Lock
import com.tallevo.model.credentials.Credential
import com.tallevo.model.credentials.GeneratedCredential
import com.tallevo.model.supporting.credentials.schedule.AbstractSchedule
import com.tallevo.model.supporting.credentials.schedule.AccessSchedule
import com.tallevo.model.supporting.entryCode.schedule.EntryCodeSchedule
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.reflect.KClass

/**
 * The lock commands a PIN code goes to the lock as, and the schedule values the schedule command
 * and the server carry.
 */
@RunWith(RobolectricTestRunner::class)
class CredentialCommandsTest {

    /** A connected keypad that records commands and refuses one kind of them. */
    private class Keypad(private val refused: KClass<out Command>) : Connection {
        /**
         * Classes of the sent commands, in call order.
         */
        val sent = mutableListOf<KClass<out Command>>()
        override val lock = Lock().apply { id = "LOCK1" }
        override val isConnected = true
        override suspend fun open(): AuResult<LockPosition> = AuResult.Success(LockPosition.Locked)
        override suspend fun close() {}
        override suspend fun sendArray(commands: Array<Command>) = AuResult.Failure(UnsupportedOperationException())
        override suspend fun send(command: Command): AuResult<*> {
            sent += command::class
            // isInstance makes subclasses of the refused kind fail too; every other command
            // succeeds with an empty JsonObject.
            return if (refused.isInstance(command)) AuResult.Failure(IllegalStateException("refused"))
            else AuResult.Success(JsonObject())
        }
    }

    /**
     * One PIN credential shared by the load and disable tests.
     */
    private val pin = GeneratedCredential("1234", 5, Credential.Type.Pin, "user1", "LOCK1")

    @Before
    fun configure() {
        // the synchronizer takes the credentials repo from the configured SDK; no server is reached here
        August.setConfiguration(EnvironmentConfiguration("https://127.0.0.1:1/", "key", "pub", "token"))
    }

    /**
     * A new synchronizer per call, run to completion on the test thread through runBlocking.
     */
    private fun load(keypad: Keypad) = runBlocking { CredentialsSynchronizer(keypad).load(pin) }

    @Test
    fun aPinGoesAsSetScheduleCommitAndStopsAtTheFirstRefusal() {
        // When CommitCredential is refused, all three commands were sent and load fails, which
        // fixes the order as set, schedule, commit.
        val refusingCommit = Keypad(Command.CommitCredential::class)
        assertTrue(load(refusingCommit) is AuResult.Failure<*>)
        assertEquals(listOf(Command.SetCredential::class, Command.SetCredentialSchedule::class, Command.CommitCredential::class), refusingCommit.sent)

        // Refusing the schedule stops before commit.
        val refusingSchedule = Keypad(Command.SetCredentialSchedule::class)
        assertTrue(load(refusingSchedule) is AuResult.Failure<*>)
        assertEquals(listOf(Command.SetCredential::class, Command.SetCredentialSchedule::class), refusingSchedule.sent)

        // Refusing the first command stops every later one.
        val refusingSet = Keypad(Command.SetCredential::class)
        assertTrue(load(refusingSet) is AuResult.Failure<*>)
        assertEquals(listOf(Command.SetCredential::class), refusingSet.sent)
    }

    @Test
    fun theScheduleCommandCarriesTheAccessTypeAndUtcEpochSeconds() {
        // The ALWAYS schedule gives access type 128 and a 0-to-0 time pair.
        assertEquals(128, AccessSchedule.computeEntryCodeAccessType(AccessSchedule.ALWAYS))
        assertEquals(0 to 0, AccessSchedule.computeCredentialTimes(AccessSchedule.ALWAYS).let { it.first to it.second })

        // Both bounds carry a +02:00 offset. The expected start is the same instant in UTC (08:00)
        // as epoch seconds, and the end is 86400 seconds, one day, later.
        val temporary = AccessSchedule("temporary", "DTSTART=2024-03-01T10:00:00+02:00;DTEND=2024-03-02T10:00:00+02:00", null, null)
        val start = DateTime(2024, 3, 1, 8, 0, DateTimeZone.UTC).millis / 1000
        // A temporary schedule gives 129, one above the 128 of ALWAYS.
        assertEquals(129, AccessSchedule.computeEntryCodeAccessType(temporary))
        assertEquals(start.toInt() to (start + 86400).toInt(), AccessSchedule.computeCredentialTimes(temporary).let { it.first to it.second })
    }

    @Test
    fun disableTakesThePinOffTheLock() {
        // NoOp is refused but never expected; disable sends only DeleteCredential.
        val keypad = Keypad(Command.NoOp::class)
        runBlocking { CredentialsSynchronizer(keypad).disable(pin) }
        assertEquals(listOf(Command.DeleteCredential::class), keypad.sent)
    }

    @Test
    fun aRecurringScheduleReadFromItsCalendarGoesOutWithItsDays() {
        // A calendar with one event and a weekly recurrence on Monday and Wednesday, with CRLF
        // line endings.
        val calendar = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nDTSTART:20240301T080000Z\r\n" +
            "DTEND:20240301T100000Z\r\nRRULE:FREQ=WEEKLY;BYDAY=MO,WE\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        val sent = listOf(
            JsonObject().also { AccessSchedule("recurring", null, null, calendar).addToJsonObject(it) },
            JsonObject().also { EntryCodeSchedule("recurring", null, null, calendar).addToJsonObject(it) }
        )
        // Both schedule kinds write the calendar into the schedule field, and the rule extracted
        // from it must still name both days.
        for (json in sent) {
            val rule = AbstractSchedule.extractRRuleFromRFC5545String(json["schedule"].asString)
            assertTrue(rule, "MO" in rule && "WE" in rule)
        }
    }
}
