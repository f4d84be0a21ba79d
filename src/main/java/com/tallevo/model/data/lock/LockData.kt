/*
 * Holds one lock's state as a single mutable record, covering identity, house, users, credentials
 * grouped by state, schedule rules keyed by string, battery, firmware, connected bridge and
 * keypad, messaging settings and feature flags. Every property has a default, so an instance can
 * be built with no arguments and filled in later.
 */
package com.tallevo.model.data.lock

import com.tallevo.ble.supporting.OfflineKeys
import com.tallevo.model.Bridge
import com.tallevo.model.User
import com.tallevo.model.credentials.Credential
import com.tallevo.model.supporting.credentials.schedule.Rule
import org.joda.time.DateTime

/**
 * As a data class, equals, hashCode, toString and copy cover every constructor property, and copy
 * is shallow, so copies share the same lists and maps. Because every property is a var, the hash
 * code changes whenever a field changes. When unset, battery and type are -1, collections start
 * empty rather than null, and accessScheduleAllowed starts true.
 */
data class LockData(
    var id: String? = null,
    var name: String? = null,
    var statusDetails: LockStatusDetails? = null,
    var serial: String? = null,
    var macAddress: String? = null,
    var users: List<User>? = null,
    var houseId: String? = null,
    var houseName: String? = null,
    var entryCodes: Map<Credential.State, List<Credential>> = emptyMap(),
    var ruleHash: Map<String, Rule> = HashMap(),
    var offlineKeys: OfflineKeys? = null,
    var doorAjarTiming: Int? = null,
    var firmwareVersions: Map<String, String> = emptyMap(),
    var geofenceLimits: GeofenceLimits? = null,
    var hostLockInfo: HostLockInfo? = null,
    var hostHardwareId: String? = null,
    var homeKitSetupPayload: String? = null,
    var battery: Double = -1.0,
    var batteryInfo: BatteryInfo? = null,
    var batteryWarningPopup: BatteryWarningPopup? = null,
    var calibrated: Boolean = false,
    var connectedBridge: Bridge? = null,
    var connectedKeypad: KeypadInformation? = null,
    var created: DateTime? = null,
    var invitations: List<Invitation> = emptyList(),
    var isGalileo: Boolean = false,
    var isHomeKitEnabled: Boolean = false,
    var isZWaveEnabled: Boolean = false,
    var messagingProtocol: String? = null,
    var messagingUrl: String? = null,
    var parametersToSet: Map<String, Long> = emptyMap(),
    var pubsubChannel: String? = null,
    var remoteOperateSecret: String? = null,
    var sku: String? = null,
    var supportsEntryCodes: Boolean = false,
    var timezone: String? = null,
    var type: Int = -1,
    var updated: DateTime? = null,
    var integrationMode: Boolean = false,
    var pubsubURL: String? = null,
    var accessScheduleAllowed: Boolean = true,
    var moduleEnrollmentStatus: String? = null,
    var moduleSerialNumber: String? = null,
    var doorPositionSensorID: String? = null
)
