package com.tallevo.ble.configurators.calibration

import com.tallevo.model.supporting.position.MechanismPosition

/**
 * An interface for communicating messages from a Calibrator.
 */
interface CalibrationDelegate {
    /**
     * Called when a [Calibrator] encounters an [error] and will no longer
     * continue its calibration process.
     */
    fun didEncounter(error: Throwable)
    /**
     * Called when a [Calibrator] requests that the user makes sure the lock is
     * in the given [position].
     */
    fun didRequest(position: MechanismPosition)
    /**
     * Called when a [Calibrator] records certain [position].
     */
    fun didRecord(position: MechanismPosition)
    /**
     * Called when a [Calibrator] finishes the calibration process.
     */
    fun didFinish(success: Boolean)
}
