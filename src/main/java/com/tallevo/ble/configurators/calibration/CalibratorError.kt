package com.tallevo.ble.configurators.calibration

/**
 * Errors that a [Calibrator] might encounter.
 */
sealed class CalibratorError : Error() {
    /**
     * The [positions][MechanismPosition] recorded by the [Calibrator] do not
     * produce valid calibration.
     */
    object InvalidPositions : CalibratorError()
    /**
     * The calibrator failed to disable auto-lock.
     */
    object FailedToDisableAutoLock: CalibratorError()
    /**
     * The calibrator failed to start the calibration procedure and will not
     * continue.
     */
    object FailedToStart: CalibratorError()
    /**
     * The calibrator could not read the mechanism state from the lock.
     */
    object CouldNotReadPosition: CalibratorError()
    /**
     * The calibrator does not yet know which position the mechanism is to be
     * recorded as.
     */
    object NoRequestedPosition: CalibratorError()
}
