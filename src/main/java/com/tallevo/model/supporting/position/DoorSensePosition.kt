/*
 * Pairs a door position with a lock position in one reading.
 */
package com.tallevo.model.supporting.position

class DoorSensePosition(
    val doorPosition: DoorPosition,
    val lockPosition: LockPosition
) : MechanismPosition()
