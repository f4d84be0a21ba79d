/*
 * Calibrates a lock's mechanism angles by asking the delegate for each position in turn, reading
 * the current angle telemetry at each, then deriving an orientation and stall and target angles
 * and writing them to the lock. The start call turns auto-lock off, saving the old setting, and
 * requests the first position. Each recordRequestedPosition stores an angle and requests the next
 * position. When the steps run out, finish writes the results, restores auto-lock and reports
 * success. The steps queue, the angle map, requestedPosition and autoLockParameter carry state
 * between these calls.
 */
package com.tallevo.ble.configurators.calibration

import com.tallevo.ble.configurators.ConfiguratorV1
import com.tallevo.ble.configurators.Parameter
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.model.supporting.position.MechanismPosition
import com.tallevo.network.AuResult

@Suppress("UNCHECKED_CAST")
class AccelerometerCalibrator(val lock: Lock, private val lockConnection: LockConnection, override val calibrator: CalibrationDelegate) : Calibrator() {

    /**
     * The position awaiting an angle reading. It is set by requestNextPosition and read by
     * recordRequestedPosition.
     */
    override var requestedPosition: MechanismPosition? = null

    private val configurator = ConfiguratorV1.create(lock, lockConnection)
    /**
     * Keyed by position, so reading the same position again overwrites its angle.
     */
    private val positionAngleMap = HashMap<MechanismPosition, Int>()
    private val orientationParameter = Parameter.Orientation()
    /**
     * The auto-lock setting read before calibration. While it is null, start requests nothing and
     * restoreAutoLock writes nothing.
     */
    private var autoLockParameter: Parameter.AutoLockTime? = null

    /**
     * Consumed from the front, Locked then Unlocked, so an instance runs through its steps only
     * once.
     */
    val steps = arrayListOf(LockPosition.Locked, LockPosition.Unlocked)

    override suspend fun start() {
        disableAutoLock()
        // Proceeds if the read succeeded, even if writing the disabled value failed.
        if(autoLockParameter != null) { requestNextPosition() }
    }

    override suspend fun recordRequestedPosition() {
        requestedPosition ?: run {
            calibrator.didEncounter(CalibratorError.NoRequestedPosition)
            return
        }
        val command = Command.GetTelemetry("CURRENT_ANGLE")
        val res = lockConnection.send(command)
        if (res is AuResult.Failure<*>) {
            calibrator.didEncounter(res.error)
        } else {
            val angle = (res as AuResult.Success).value
            // A non-Int reading is ignored without an error, and no next position is requested.
            if (angle is Int) {
                print("Angle " + requestedPosition + ": " + angle)
                requestedPosition?.let { requestedPosition ->
                    positionAngleMap.put(requestedPosition, angle)
                    requestNextPosition()
                } ?: kotlin.run {
                    return
                }
            }
        }
    }

    override suspend fun requestNextPosition() {
        if(steps.size > 0) {
            requestedPosition = steps.removeAt(0)
            calibrator.didRequest(requestedPosition ?: run { return })
        } else {
            // Reached on the call after the last angle is recorded.
            finish()
        }
    }

    private suspend fun finish() {
        // If orientation fails, nothing is written and auto-lock is not restored.
        if(!calculateOrientation()) { return }
        writePositions()
        writeOrientation()
        restoreAutoLock()
        calibrator.didFinish(true)
    }

    private fun calculateOrientation(): Boolean {
        val lockedAngle = positionAngleMap[LockPosition.Locked]
        val unlockedAngle = positionAngleMap[LockPosition.Unlocked]
        if(lockedAngle == null || unlockedAngle == null) {
            calibrator.didEncounter(CalibratorError.InvalidPositions)
            return false
        } else {
            // The two angles must have opposite signs. For example, locked -30 and unlocked 40
            // give orientation 1. Locked 30 and unlocked -40 give 2. Equal signs or a zero angle
            // are rejected.
            if(lockedAngle < 0 && unlockedAngle > 0) {
                orientationParameter.value = 1
                return true
            } else if(lockedAngle > 0 && unlockedAngle < 0) {
                orientationParameter.value = 2
                return true
            }else {
                calibrator.didEncounter(CalibratorError.InvalidPositions)
                return false
            }
        }
    }

    private suspend fun writePositions() {
        for ((position, angle) in positionAngleMap) { writePosition(Pair(position, angle)) }
    }

    private suspend fun writePosition(position: Pair<MechanismPosition, Int>) {
        val angle = position.second
        val offset: Double
        val stall: Parameter<Double>
        val target: Parameter<Double>
        // Angle 0 takes the counterclockwise branch. For angle 40 and offset 10, stall is 48 and
        // target is 38. For angle -30, the offset becomes -10, giving stall -38 and target -28.
        if (angle > 0) {
            offset = lock.accelerometerOffset()
            stall = Parameter.ClockwiseStallAngle() as Parameter<Double>
            target = Parameter.ClockwiseTargetAngle() as Parameter<Double>
        } else {
            offset = -lock.accelerometerOffset()
            stall = Parameter.CounterClockwiseStallAngle() as Parameter<Double>
            target = Parameter.CounterClockwiseTargetAngle() as Parameter<Double>
        }
        stall.value = angle + offset * 0.8
        target.value = angle - offset * 0.2
        // A failed stall write is reported, but the target write is still attempted.
        val stallRes = configurator.write(stall)
        if (stallRes is AuResult.Failure<*>) {
            calibrator.didEncounter(stallRes.error)
        }
        val targetRes = configurator.write(target)
        if (targetRes is AuResult.Failure<*>) {
            calibrator.didEncounter(targetRes.error)
        }
    }

    private suspend fun writeOrientation() {
        val res = configurator.write(orientationParameter)
        if (res is AuResult.Failure<*>) {
            calibrator.didEncounter(res.error)
        }
    }


    private suspend fun disableAutoLock() {
        val res = configurator.read(Parameter.AutoLockTime())
        if(res is AuResult.Success) {
            autoLockParameter = res.value as Parameter.AutoLockTime
        } else {
            calibrator.didEncounter((res as AuResult.Failure<*>).error)
        }
        // Without a successfully read setting, nothing is disabled.
        autoLockParameter ?: run { return }

        val autoLockDisabled = Parameter.AutoLockTime()
        // A value of 0 is the disabled setting.
        autoLockDisabled.value = 0
        val setRes = configurator.write(autoLockDisabled)
        if (setRes is AuResult.Success) {
            print("Disabled AutoLock")
        } else {
            calibrator.didEncounter((setRes as AuResult.Failure<*>).error)
        }
    }

    private suspend fun restoreAutoLock() {
        autoLockParameter ?: run { return }
        // Writes back the setting exactly as it was read.
        val setRes = configurator.write(autoLockParameter!!)
        if (setRes is AuResult.Success) {
            print("Restored Auto lock")
        } else {
            calibrator.didEncounter((setRes as AuResult.Failure<*>).error)
        }
    }
}
