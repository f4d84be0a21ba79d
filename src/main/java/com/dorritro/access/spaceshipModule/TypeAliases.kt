/*
 * Names for string-keyed beacon maps and access point ids used by the service.
 */
package com.dorritro.access.spaceshipModule

typealias BeaconMap = Map<String, Beacon>

typealias AccessPointId = String
