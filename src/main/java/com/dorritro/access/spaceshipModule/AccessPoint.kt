package com.dorritro.access.spaceshipModule

/**
 * dispatched can change after construction; opened is fixed once built.
 */
data class AccessPoint (
  val accessPointId: String,
  val beacons: Map<String,Beacon>,  //Map Beacon Key with Beacon Data
  var dispatched: Boolean=false,
  val opened: Boolean=false
)
