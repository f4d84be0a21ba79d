/*
 * Drives a lock over a connection by sending lock, unlock and status commands, caching the last
 * known position in currentPosition. lock and unlock set the cache from the command they sent, not
 * from the reply's content, while check parses the status reply. toggle reads the cache, runs
 * check first when it is empty, then sends the opposite command. Connection failures are returned
 * as they came.
 */
package com.tallevo.ble.operators

import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import com.google.gson.JsonObject

class OperatorV1(val lock: Lock, val connection: Connection) : Operator {
    /**
     * Null until a command succeeds; a failed command leaves the previous value in place, and only
     * toggle reads it.
     */
    var currentPosition: LockPosition? = null

    override suspend fun lock(): AuResult<LockPosition> {
        val response = connection.send(Command.Lock)

        when (response) {
            is AuResult.Success -> {
                currentPosition = LockPosition.Locked

                return AuResult.Success(LockPosition.Locked)
            }
            is AuResult.Failure<*> -> {
                return response
            }
        }
    }

    override suspend fun unlock(): AuResult<LockPosition> {
        val response = connection.send(Command.Unlock)

        when (response) {
            is AuResult.Success -> {
                currentPosition = LockPosition.Unlocked

                return AuResult.Success(LockPosition.Unlocked)
            }
            is AuResult.Failure<*> -> {
                return response
            }
        }
    }

    override suspend fun check(): AuResult<LockPosition> {
        val response = connection.send(Command.GetStatus)

        when (response) {
            is AuResult.Success -> {
                // Expects a JSON reply with payload.lockState; that text is lowercased before the
                // LockPosition.valueOf lookup, so it must name a constant once lowercased.
                val json = response.value as JsonObject
                val status = json.get("payload").asJsonObject
                val lockState = LockPosition.valueOf(status.get("lockState").asString.lowercase())
                currentPosition = lockState

                if (lockState != null) {
                    return AuResult.Success(lockState)
                } else {
                    return AuResult.Failure(Error("Unable to parse status response"))
                }
            }
            is AuResult.Failure<*> -> {
                return response
            }
        }
    }

    override suspend fun toggle(): AuResult<LockPosition> {
        // Query the lock first when its position is not yet known
        if (currentPosition == null) {
            // The result is ignored; a failed check leaves currentPosition null, which ends in the
            // "No known lock position" failure below.
            check()
        }

        // A local copy lets the when switch on one stable value, since the mutable property cannot
        // be smart-cast.
        val currentSnapshotPosition = currentPosition

        if (currentSnapshotPosition != null) {
            return when (currentSnapshotPosition) {
                LockPosition.Unlocked -> {
                    lock()
                }
                LockPosition.Locked -> {
                    unlock()
                }
                else -> {
                    // Positions other than Locked or Unlocked fail here without sending any
                    // command.
                    AuResult.Failure(Error("Invalid lock position to toggle"))
                }
            }
        }

        return AuResult.Failure(Error("No known lock position"))
    }
}
