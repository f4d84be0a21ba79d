/*
 * Drives a magnetometer calibration of a lock over a LockConnection, asking the delegate for door
 * and lock positions and sending each one to the lock. After start resets the magnetometer, each
 * recordRequestedPosition sends the requested position and then takes the next entry from steps.
 * Once steps is empty, entries come from autoSteps, and when both lists are empty the calibration
 * is committed. Callers must call start first, then recordRequestedPosition once after each
 * didRequest.
 */
package com.tallevo.ble.configurators.calibration

import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.DoorPosition
import com.tallevo.model.supporting.position.DoorSensePosition
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.model.supporting.position.MechanismPosition
import com.tallevo.network.AuResult

class MagnetometerCalibrator(
    val lock: Lock,
    val connection: LockConnection,
    override val calibrator: CalibrationDelegate
) : Calibrator() {
    /**
     * Entries are removed from the front, so a fresh instance asks for these five positions before
     * the two auto steps: seven recordings in all before the commit.
     */
    var steps = arrayListOf(
        DoorSensePosition(DoorPosition.Closed, LockPosition.Locked),
        DoorSensePosition(DoorPosition.Closed, LockPosition.Unlocked),
        DoorSensePosition(DoorPosition.WideOpen, LockPosition.Unlocked),
        DoorSensePosition(DoorPosition.Ajar, LockPosition.Unlocked),
        DoorSensePosition(DoorPosition.Closed, LockPosition.Unlocked),
    )
    private val autoSteps = arrayListOf(
        DoorSensePosition(DoorPosition.Closed, LockPosition.Locked),
        DoorSensePosition(DoorPosition.Closed, LockPosition.Unlocked),
    )

    override var requestedPosition: MechanismPosition? = null
    /**
     * Set on the first autoCalibrate call and never cleared, so every later recording is sent with
     * manual false.
     */
    private var autoCalibrating = false

    override suspend fun start() {
        // If the reset fails, no position is requested and the delegate is told of the error.
        when (val result = connection.send(Command.ResetMagnetometer)) {
            is AuResult.Success -> requestNextPosition()
            is AuResult.Failure<*> -> calibrator.didEncounter(result.error)
        }
    }

    override suspend fun requestNextPosition() {
        if (steps.size > 0) {
            requestedPosition = steps.removeAt(0)
            requestedPosition?.let { calibrator.didRequest(it) }
        } else {
            // Reached again after each auto recording, because record always returns through
            // requestNextPosition.
            autoCalibrate()
        }
    }

    private suspend fun record(doorSensePosition: DoorSensePosition) {
        print("Recording values for $doorSensePosition")

        // Manual steps are written to flash. Auto steps are sent with manual false, since
        // autoCalibrating is set once the manual list is empty and never cleared.
        when (val result = connection.send(
            Command.CalibrateMagnetometer(
                lockPosition = doorSensePosition.lockPosition,
                doorPosition = doorSensePosition.doorPosition,
                manual = !autoCalibrating
            )
        )) {
            is AuResult.Success -> {
                // The delegate gets didRecord for this position before didRequest for the next
                // one.
                calibrator.didRecord(doorSensePosition)
                requestNextPosition()
            }
            is AuResult.Failure<*> -> calibrator.didEncounter(result.error)
        }
    }

    private suspend fun autoCalibrate() {
        autoCalibrating = true

        if (autoSteps.size > 0) {
            requestedPosition = autoSteps.removeAt(0)
            requestedPosition?.let { calibrator.didRequest(it) }
        } else {
            commitCalibration()
        }
    }

    private suspend fun commitCalibration() {
        // On success requestedPosition becomes null, so a later recordRequestedPosition reports
        // NoRequestedPosition.
        when (val result = connection.send(Command.CommitMagnetometerCalibration)) {
            is AuResult.Success -> requestedPosition = null
            is AuResult.Failure<*> -> calibrator.didEncounter(result.error)
        }
    }

    override suspend fun recordRequestedPosition() {
        if (requestedPosition == null) {
            calibrator.didEncounter(CalibratorError.NoRequestedPosition)
        } else {
            // Positions taken from steps and autoSteps are all DoorSensePosition values, so this
            // cast holds for them.
            record((requestedPosition as DoorSensePosition))
        }
    }
}
