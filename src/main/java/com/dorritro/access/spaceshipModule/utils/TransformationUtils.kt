package com.dorritro.access.spaceshipModule.utils

import com.dorritro.access.spaceshipModule.AccessPoint
import com.dorritro.access.spaceshipModule.Beacon

// Groups beacons into access points keyed by access point id, beacons keyed by uuid
fun from(beacons: List<Beacon>): Map<String, AccessPoint> {
  // Empty input gives an empty map.
  var accessPoints: Map<String, AccessPoint> = mapOf()
  beacons.forEach {
    // The first beacon of an id creates its access point. Later beacons rebuild it with their uuid
    // added, and a repeated uuid keeps the last beacon.
    val accessPoint: AccessPoint = accessPoints[it.accessPointId]
        ?: run {
          accessPoints += (it.accessPointId to AccessPoint(it.accessPointId, mapOf(it.uuid to it)))
          return@forEach
        }
    accessPoints +=
        mapOf(it.accessPointId to AccessPoint(it.accessPointId, accessPoint.beacons + (it.uuid to it)))
  }
  return accessPoints
}
