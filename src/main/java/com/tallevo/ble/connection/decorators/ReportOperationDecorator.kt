/*
 * Forwards every Connection call to the wrapped connection and, after a lock or unlock command is
 * sent through send(), reports the outcome. A Success passes its LockAction and the connection's
 * lock to August.remoteRepo.logLockOperation, while a Failure is only logged locally. Commands
 * sent through sendArray() are not reported, and every result is returned unchanged.
 */
package com.tallevo.ble.connection.decorators

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble2.LockAction
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult

open class ReportOperationDecorator(private val connection: Connection) : Connection {


    private val TAG = ReportOperationDecorator::class.java.simpleName

    override suspend fun open(): AuResult<LockPosition> = connection.open()

    override suspend fun send(command: Command): AuResult<*> {

        val result = connection.send(command)

        // Command.Lock is matched by type, so any instance of it counts, while Unlock is matched
        // by equality; all other commands are only logged.
        if (command is Command.Lock || command == Command.Unlock) {
            // Unchecked cast: it relies on lock and unlock results carrying a LockAction, and a
            // mismatch would only show up where the value is used.
            sendReport(result as AuResult<LockAction>)
        } else {
            Log.d(TAG, "Send command $command")
        }
        return result
    }

    private suspend fun sendReport(result: AuResult<LockAction>) {

        if (result is AuResult.Success) {
            // Runs within send(), so send() returns only after this call completes.
            August.remoteRepo.logLockOperation(connection.lock, result.value)
        } else if (result is AuResult.Failure<*>) {
            Log.e(TAG, "send Report to log lock Operation failure")
        }
    }

    override suspend fun sendArray(commands: Array<Command>): AuResult<Map<Command, AuResult<*>>> =
        connection.sendArray(commands)

    override suspend fun close() {
        connection.close()
    }

    override val lock: Lock
        get() = connection.lock
    override val isConnected: Boolean
        get() = connection.isConnected
}
