/*
 * Wraps a Connection so that a successful open() also starts a background loop that keeps sending
 * NoOp commands, and close() stops that loop before closing the wrapped connection. Every other
 * call and property is forwarded unchanged. The loop runs in a scope owned by this decorator, not
 * in the caller's coroutine, so open() returns right after launching it.
 */
package com.tallevo.ble.connection.decorators

import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PersistentConnectionDecorator(private val connection: Connection) : Connection {

    /**
     * Has its own Job on the IO dispatcher, so the loop outlives the open() call; close() cancels
     * only the children, so the Job stays active and a later open() can launch a new loop.
     */
    private val noOpCoroutineScope = CoroutineScope(Dispatchers.IO + Job())
    private val TAG = PersistentConnectionDecorator::class.java.simpleName

    override suspend fun open(): AuResult<LockPosition> {
        val result = connection.open()

        if (result is AuResult.Success) {
            // Only a Success result starts the keep-alive; a Failure is logged and returned
            // unchanged.
            startNop()
        } else if (result is AuResult.Failure<*>) {
            Log.e(TAG, "Open connection failure ${result.error}")
        }

        return result
    }

    // Keeps the connection alive by sending a NoOp command every 25 seconds until closed.
    private suspend fun startNop() {
        noOpCoroutineScope.launch {
            while (true) {
                Log.d(TAG, "'Sending NoOp command")
                // The result of the NoOp send is ignored, so a failed send does not end the loop.
                connection.send(Command.NoOp)
                // delay is a cancellation point, which is where cancelChildren() in close() stops
                // the loop.
                delay(25000L)
            }
        }
    }

    override suspend fun send(command: Command): AuResult<*> = connection.send(command)

    override suspend fun sendArray(commands: Array<Command>): AuResult<Map<Command, AuResult<*>>> = connection.sendArray(commands)

    override suspend fun close() {
        // Requests cancellation before closing the wrapped connection; a send already in progress
        // still runs until its next suspension point.
        noOpCoroutineScope.coroutineContext.cancelChildren()
        connection.close()
    }

    override val lock: Lock
        get() = connection.lock
    override val isConnected: Boolean
        get() = connection.isConnected
}
