/*
 * Models a lock device for client code as a mutable, serializable bag of nullable properties, and
 * builds instances in two ways. fromJson reads a small subset of keys from a Gson object, mapping
 * the nested status object and user list into model types. fromLockData copies most properties
 * one-to-one from an already parsed LockData. Fields that neither builder sets keep their declared
 * initial values. The sensor helpers at the end choose their answers by checking which lock
 * subclass the instance is at runtime.
 */
package com.tallevo.model

import com.tallevo.ble.supporting.OfflineKeys
import com.tallevo.model.credentials.Credential
import com.tallevo.model.data.lock.BatteryInfo
import com.tallevo.model.data.lock.BatteryWarningPopup
import com.tallevo.model.data.lock.GeofenceLimits
import com.tallevo.model.data.lock.HostLockInfo
import com.tallevo.model.data.lock.Invitation
import com.tallevo.model.data.lock.KeypadInformation
import com.tallevo.model.data.lock.LockData
import com.tallevo.model.data.lock.LockStatusDetails
import com.tallevo.model.devices.locks.Helios
import com.tallevo.model.devices.locks.Titan
import com.tallevo.model.devices.locks.Unity
import com.tallevo.model.supporting.credentials.schedule.Rule
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.util.notNull
import com.tallevo.util.parseAsJodaTimeUTC
import com.google.gson.JsonObject
import org.joda.time.DateTime
import java.io.Serializable

/**
 * A lock object for client interaction.
 **/
open class Lock : Device(), Serializable {
    // The lock id
    var id: String? = null
    var houseId: String? = null
    var houseName: String? = null
    /**
     * Entry codes are grouped by credential state, so each state maps to its own list; the initial
     * value is an empty map rather than null.
     */
    var entryCodes: Map<Credential.State, List<Credential>> = emptyMap()
    /**
     * Schedule rules are looked up by string key; a fresh instance starts with an empty mutable
     * HashMap.
     */
    var ruleHash: Map<String, Rule> = HashMap()
    var created: DateTime? = null
    var updated: DateTime? = null
    var serial: String? = null
    var sku: String? = null
    var timezone: String? = null
    /**
     * Holds -1.0 until assigned; fromJson never assigns it, so JSON-built locks keep -1.0.
     */
    var battery: Double = -1.0
    var offlineKeys: OfflineKeys? = null
    var users: List<User>? = null

    var messagingProtocol: String? = null
    var messagingUrl: String? = null
    var pubsubChannel: String? = null
    var pubsubURL: String? = null

    var geofenceLimits: GeofenceLimits? = null
    var batteryInfo: BatteryInfo? = null // Battery info for locks

    var calibrated: Boolean = false
    var doorAjarTiming: Int? = null
    var connectedKeypad: KeypadInformation? = null // Connected keypad info
    var connectedBridge: Bridge? = null // Gateway info
    var keypad: Keypad? = null // Keypad

    var bridge: Bridge? = null // Bridge
    /**
     * Starts at -1, and neither factory method assigns it.
     */
    var type: Int = -1
    var isHomeKitEnabled: Boolean = false
    var homeKitSetupPayload: String? = null
    var accessScheduleAllowed: Boolean = true
    var batteryWarningPopup: BatteryWarningPopup? = null
    var hostLockInfo: HostLockInfo? = null
    var hostHardwareId: String? = null
    var isGalileo: Boolean = false

    @Deprecated(
        message = "Please use `firmwareVersions` instead as this will be removed at some time in the future",
        replaceWith = ReplaceWith("firmwareVersions", "java.util.HashMap<kotlin.String, kotlin.String>"),
        level = DeprecationLevel.WARNING
    )
    /**
     * Neither factory sets this deprecated field; fromJson writes its firmware value into
     * firmwareVersions instead, so this stays null.
     */
    var firmwareVersion: String? = null
    var firmwareVersions: Map<String, String> = emptyMap()
    var moduleEnrollmentStatus: String? = null
    var moduleSerialNumber: String? = null
    var isZWaveEnabled: Boolean = false

    var remoteOperateSecret: String? = null

    var invitations: List<Invitation> = emptyList()
    var macAddress: String? = null

    var supportsEntryCodes: Boolean = false

    var integrationMode: Boolean = false
    var doorPositionSensorID: String? = null
    var parametersToSet: Map<String, Long> = emptyMap()

    var name: String? = null
    var statusDetails: LockStatusDetails? = null

    /**
     * Both parts may be null and then print literally, e.g. name "Front Door" and no id gives
     * "Lock[Front Door::null]".
     */
    override fun toString(): String {
        return "Lock[$name::$id]"
    }

    // =========================================================
    // Companion object for creating locks
    // =========================================================
    companion object Factory {
        /**
         * Key names are matched case-sensitively against the JSON, so "LockName" and "lockName"
         * are different keys.
         */
        private const val LOCK_STATUS = "LockStatus"
        private const val STATUS = "status"
        private const val DATE_TIME = "dateTime"
        private const val LOCK_NAME = "LockName"
        private const val MAC_ADDRESS = "macAddress"
        private const val HOUSE_ID = "HouseID"
        private const val HOUSE_NAME = "HouseName"
        private const val FIRMWARE = "currentFirmwareVersion"
        private const val SERIAL = "SerialNumber"
        private const val USERS = "users"

        /**
         * Builds a lock from a Gson object. Absent top-level keys leave the matching field null,
         * and id is never read here, so a JSON-built lock has no id. The lock status and users are
         * parsed only when their keys are present. The firmware version is stored under its own
         * JSON key name.
         */
        internal fun fromJson(lockJson: JsonObject): Lock {
            val lock = Lock()
            lock.name = lockJson.get(LOCK_NAME)?.asString
            lock.macAddress = lockJson.get(MAC_ADDRESS)?.asString
            lock.houseId = lockJson.get(HOUSE_ID)?.asString
            lock.houseName = lockJson.get(HOUSE_NAME)?.asString
            lock.serial = lockJson.get(SERIAL)?.asString

            // Set lock status
            lockJson.get(LOCK_STATUS)?.asJsonObject?.let { lockStatusJson ->
                lock.statusDetails = LockStatusDetails()
                // statusDetails is created whenever the LockStatus object exists, even if both
                // status and dateTime are absent, so callers can see a non-null details object
                // with null contents.
                if (lockStatusJson.notNull(STATUS)) lock.statusDetails?.status =
                    getLockStatus(lockStatusJson.get(STATUS).asString)
                // A missing dateTime key leaves the timestamp null.
                lock.statusDetails?.statusDateTime = lockStatusJson.get(DATE_TIME)
                    ?.asString?.let { it.parseAsJodaTimeUTC() }
            }


            // Set users
            if (lockJson.notNull(USERS)) {
                // The users value must be a JSON object, not an array, because it is read with
                // asJsonObject before being handed to User.usersFromJson.
                lock.users = User.usersFromJson(lockJson.get(USERS).asJsonObject)
            }

            // Set firmware versions
            lockJson.get(FIRMWARE)
                ?.let { lock.firmwareVersions = mapOf(FIRMWARE to it.asString) }

            // Example: {"currentFirmwareVersion":"2.1"} yields firmwareVersions =
            // {currentFirmwareVersion=2.1}, and the map holds only this entry.
            return lock
        }

        /**
         * Matching is exact and case-sensitive, so "locked" gives Locked, while "Locked" or
         * "jammed" becomes Unknown carrying the raw string.
         */
        private fun getLockStatus(status: String) : LockPosition = when (status) {
            "locked" -> LockPosition.Locked
            "unlocked" -> LockPosition.Unlocked
            else -> LockPosition.Unknown(status)
        }

        /// Creates a lock object from lock data
        fun fromLockData(lockData: LockData): Lock {
            // Copies fields one by one from the parsed data; calibrated, type, keypad, bridge, the
            // deprecated firmwareVersion and a few other flags are not copied and keep their
            // initial values. Collections and objects are assigned by reference.
            val lock = Lock()
            lock.id = lockData.id
            lock.name = lockData.name
            lock.statusDetails = lockData.statusDetails
            lock.serial = lockData.serial
            lock.macAddress = lockData.macAddress
            lock.users = lockData.users
            lock.houseId = lockData.houseId
            lock.houseName = lockData.houseName
            lock.entryCodes = lockData.entryCodes
            lock.ruleHash = lockData.ruleHash
            lock.offlineKeys = lockData.offlineKeys
            lock.doorAjarTiming = lockData.doorAjarTiming
            lock.firmwareVersions = lockData.firmwareVersions
            lock.geofenceLimits = lockData.geofenceLimits
            lock.hostLockInfo = lockData.hostLockInfo
            lock.hostHardwareId = lockData.hostHardwareId
            lock.battery = lockData.battery
            lock.batteryInfo = lockData.batteryInfo
            lock.homeKitSetupPayload = lockData.homeKitSetupPayload
            lock.batteryWarningPopup = lockData.batteryWarningPopup
            lock.connectedKeypad = lockData.connectedKeypad
            lock.connectedBridge = lockData.connectedBridge
            lock.created = lockData.created
            lock.invitations = lockData.invitations
            lock.isGalileo = lockData.isGalileo
            lock.isHomeKitEnabled = lockData.isHomeKitEnabled
            lock.isZWaveEnabled = lockData.isZWaveEnabled
            lock.messagingProtocol = lockData.messagingProtocol
            lock.messagingUrl = lockData.messagingUrl
            lock.parametersToSet = lockData.parametersToSet
            lock.pubsubChannel = lockData.pubsubChannel
            lock.remoteOperateSecret = lockData.remoteOperateSecret
            lock.sku = lockData.sku
            lock.supportsEntryCodes = lockData.supportsEntryCodes
            lock.timezone = lockData.timezone
            lock.updated = lockData.updated
            lock.integrationMode = lockData.integrationMode
            lock.pubsubURL = lockData.pubsubURL
            lock.accessScheduleAllowed = lockData.accessScheduleAllowed
            lock.moduleEnrollmentStatus = lockData.moduleEnrollmentStatus
            lock.moduleSerialNumber = lockData.moduleSerialNumber
            lock.doorPositionSensorID = lockData.doorPositionSensorID
            return lock
        }
    }

    /**
     * Titan instances and their subclasses get 0.0; every other lock gets 1000.0.
     */
    fun accelerometerOffset(): Double {
        if (this is Titan) return 0.0
        return 1000.0
    }

    /**
     * Returns true for every lock type, including subclasses.
     */
    fun hasAccelerometer(): Boolean {
        return true
    }

    /**
     * Only Unity and Helios instances and their subclasses report no magnetometer; every other
     * lock reports true.
     */
    fun hasMagnetometer(): Boolean {
        return !(this is Unity || this is Helios)
    }
}
