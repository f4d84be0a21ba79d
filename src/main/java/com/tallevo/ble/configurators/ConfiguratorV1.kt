/*
 * Reads and writes lock settings by branching on the parameter type. Door ajar alert time is read
 * from the Lock model and written through the remote repository. Door sense is read from the door
 * state, and it can only be turned off here, by a magnetometer reset. Every other setting goes
 * over the lock connection as a get or set command. Both methods change the passed parameter in
 * place and return that same object inside AuResult.Success.
 */
package com.tallevo.ble.configurators

import com.tallevo.August
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.Lock
import com.tallevo.network.AuResult
import com.google.gson.JsonObject

internal class ConfiguratorV1(val lock: Lock, val connection: LockConnection) : Configurator {
    companion object Factory {
        fun create(lock: Lock, connection: LockConnection) = ConfiguratorV1(lock, connection)
    }

    override suspend fun read(setting: Parameter<*>): AuResult<Parameter<*>> {
        // Special case for reading door ajar alert setting
        return if (setting is Parameter.DoorAjarAlertTime) {
            // Reading the door ajar timing needs no connection. A null doorAjarTiming on the model
            // is reported as the lock not supporting the alert.
            val value = lock.doorAjarTiming ?: return AuResult.Failure(Error("Unable to retrieve door ajar alert setting because lock does not support door ajar alerts"))
            setting.value = value
            AuResult.Success(setting)
        } else if (setting is Parameter.DoorSense) {
            // Read the magnet state
            when (val result = connection.send(Command.GetDoorState(setting))) {
                is AuResult.Success -> {
                    if (result.value is JsonObject) {
                        val init = "Init"
                        // The door state arrives as a string. Any reported state other than "Init"
                        // sets door sense to true.
                        val jsonState = result.value["payload"].asJsonObject["value"].asString
                        setting.value = jsonState != init
                        AuResult.Success(setting)
                    } else {
                        AuResult.Failure(Error("Unable to read door sense setting"))
                    }
                }

                is AuResult.Failure<*> -> result
            }
        } else {
            // If the command fails, the connection's error is replaced by a message naming the
            // setting. The door sense branch instead passes the original failure through.
            when (val result = connection.send(Command.GetSetting(setting))) {
                is AuResult.Success -> {
                    // Stores the raw JSON element and leaves its conversion to the parameter's own
                    // value setter.
                    setting.value = (result.value as JsonObject)["payload"].asJsonObject["value"]
                    AuResult.Success(setting)
                }

                is AuResult.Failure<*> -> AuResult.Failure(Error("Unable to read ${setting.name}"))
            }
        }
    }

    override suspend fun write(setting: Parameter<*>): AuResult<Parameter<*>> {
        return if (setting is Parameter.DoorAjarAlertTime) {
            val lockId = lock.id

            if (lockId != null) {
                val params = JsonObject()
                // setting.value must be an Int here. The setting name doubles as the JSON property
                // key sent to updateLock.
                params.addProperty(setting.name, setting.value as Int)
                when (val result = August.remoteRepo.updateLock(lockId, params)) {
                    is AuResult.Success -> AuResult.Success(setting)
                    else -> AuResult.Failure(Error("Unable to update door ajar alert timing"))
                }
            } else {
                AuResult.Failure(Error("Unable to update door ajar alert timing"))
            }
        } else if (setting is Parameter.DoorSense) {
            // A false value triggers the reset, and a failed reset is returned unchanged. A true
            // value is refused without contacting the lock.
            if (setting.value == false) {
                // Perform mag reset if they are trying to disable door sense
                when (val result = connection.send(Command.ResetMagnetometer)) {
                    is AuResult.Success -> {
                        AuResult.Success(setting)
                    }
                    is AuResult.Failure<*> -> result
                }
            } else {
                AuResult.Failure(Error("Door sense can only be enabled in calibration"))
            }
        } else {
            when (val result = connection.send(Command.SetSetting(setting))) {
                is AuResult.Success -> {

                    // The lock's response payload is not read back, so the returned setting is the
                    // one that was sent.
                    AuResult.Success(setting)
                }
                is AuResult.Failure<*> -> AuResult.Failure(Error("Unable to write ${setting.name}"))
            }
        }
    }
}
