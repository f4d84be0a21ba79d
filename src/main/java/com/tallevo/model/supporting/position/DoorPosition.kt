/*
 * Maps door-state strings to fixed door positions, and each position carries the matching
 * DoorState from the proto package.
 */
package com.tallevo.model.supporting.position

import com.tallevo.ble2.proto.DoorState

sealed class DoorPosition(val doorState: DoorState) : MechanismPosition() {
    object WideOpen : DoorPosition(DoorState.OPEN)
    object Closed : DoorPosition(DoorState.CLOSED)
    object Ajar : DoorPosition(DoorState.AJAR)
    object Uninitialized : DoorPosition(DoorState.INIT)

    companion object {
        /** Get a door position given its string value */
        fun valueOf(string: String): DoorPosition {
            // Matching is case-sensitive, so "Closed" or "open" yields Uninitialized, which
            // carries DoorState.INIT.
            return  when (string) {
                "wideOpen" -> WideOpen
                "closed" -> Closed
                "ajar" -> Ajar
                // Any unexpected value is marked uninitialized
                else -> Uninitialized
            }
        }
    }
}
