package com.dorritro.access.beaconPlusModule

/**
 * Event names emitted to JavaScript; listeners must subscribe with these exact strings.
 */
const val BEACON_DETAILS_RECEIVED = "beaconDetailsReceived"
const val BEACON_CONFIG_STATUS_UPDATED = "beaconConfigStatusUpdated"
const val BEACON_CONNECTION_STATUS_UPDATED = "beaconConnectionStatusUpdated"
