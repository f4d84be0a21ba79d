package com.tallevo.ble.configurators.calibration

import com.tallevo.model.supporting.position.MechanismPosition

/**
 * Classes inheriting from this class drive a lock calibration process,
 * coordinating recording differently calibrated mechanism states and
 * communication appropriate directions to the [calibrator].
 */
abstract class Calibrator() {
    /**
     * The current [MechanismPosition] that the [Calibrator] requests that
     * the user ensures the lock is currently in.
     */
    abstract var requestedPosition: MechanismPosition?

    /**
     * A [CalibrationDelegate] to which the calibration class can communicate
     * messages.
     */
    abstract val calibrator: CalibrationDelegate

    /**
     * Starts the calibration process, suspending until instructions are
     * communicated to its [calibrator].
     */
    abstract suspend fun start()

    /**
     * Records the current mechanism state, attributing it to the
     * [requestedPosition].
     */
    abstract suspend fun recordRequestedPosition()

    /**
     * Requests that the mechanism be set to the next required position.
     */
    abstract suspend fun requestNextPosition()
}
