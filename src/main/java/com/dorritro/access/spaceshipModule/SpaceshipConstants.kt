/*
 * Shared constants: the React event name for an opened door and the relock delay in milliseconds.
 */
package com.dorritro.access.spaceshipModule

const val SPACESHIP_DOOR_OPEN = "holdingDoorOpen"

const val SPACESHIP_TIMEOUT: Long = 10_000
