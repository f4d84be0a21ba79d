package com.tallevo.ble.connection

import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult

/**
 * Implemented by the lock connection and by decorators that each wrap another Connection. A holder
 * of this type may therefore be calling through any stack of wrappers. Because sendArray returns a
 * Map keyed by command, a command passed twice can leave only one entry.
 */
interface Connection {

    /**
     * Whether or not the BLE object is connected.
     */
    val isConnected: Boolean

    /**
     * Opens a connection with the object passed initially into the connection.
     *
     * @return Position of lock.
     */
    suspend fun open(): AuResult<LockPosition>

    /**
     * Closes the connection between the device your are connected to.
     */
    suspend fun close()
    /**
     * Send communicates with the BLE devices and passes in a type of command the device can read.
     *
     * @param command Command to be passed to the BLE device. Ex: unlock, lock, status, etc.
     * @return AuResult of the type of command. Ex: unlock
     */
    suspend fun send(command: Command): AuResult<*>

    /**
     * Allows you to pass a list of commands and it will go through each one and execute.
     *
     * @param commands Can be unlock, lock, and/or status.
     * @return AuResult for each command run.
     */
    suspend fun sendArray(commands: Array<Command>): AuResult<Map<Command, AuResult<*>>>

    /**
     * Get the connected lock of the connection.
     *
     * @return Lock that is connected.
     */
    val lock: Lock
}
