/*
 * Converts network response bodies for locks, bridges, keypads, credentials, offline keys, users,
 * invitations, battery and geofence data into app model objects, using stateless extension
 * functions that can be called in any order. asLock is the hub: it calls most of the other
 * converters on its nested fields. Where a field is absent, the code often substitutes false for
 * booleans, -1 for numbers and empty collections or strings, while some fields stay null.
 * Timestamp strings are parsed as UTC Joda times. A few converters throw on missing or unknown
 * data (toOfflineKey, asKeypad, toLockStatusDetails, toUser), and that exception aborts the whole
 * enclosing conversion.
 */
package com.tallevo.model

import com.tallevo.Log
import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.ble.supporting.OfflineKeys
import com.tallevo.model.credentials.Credential
import com.tallevo.model.credentials.DeviceAccessCredential
import com.tallevo.model.data.bridge.BridgeLockConnection
import com.tallevo.model.data.capabilities.KeypadCapabilities
import com.tallevo.model.data.capabilities.KeypadCapabilitiesResponse
import com.tallevo.model.data.credentials.CredentialData
import com.tallevo.model.data.keypad.Cypher
import com.tallevo.model.data.lock.BatteryInfo
import com.tallevo.model.data.lock.BatteryWarningPopup
import com.tallevo.model.data.lock.GeofenceLimits
import com.tallevo.model.data.lock.GeofenceLimitsEntry
import com.tallevo.model.data.lock.HostLockInfo
import com.tallevo.model.data.lock.Invitation
import com.tallevo.model.data.lock.KeypadInformation
import com.tallevo.model.data.lock.LockStatusDetails
import com.tallevo.model.supporting.credentials.schedule.AccessSchedule
import com.tallevo.model.supporting.credentials.schedule.Rule
import com.tallevo.model.supporting.credentials.schedule.ScheduleType
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.model.bridge.BasicLockConnectionInformation
import com.tallevo.network.model.bridge.BridgeStatus
import com.tallevo.network.model.bridge.GetBridgeResponseBody
import com.tallevo.network.model.keypad.CypherData
import com.tallevo.network.model.keypad.GetKeypadResponseBody
import com.tallevo.network.model.lock.BasicKeypadInformation
import com.tallevo.network.model.lock.BasicUserInformation
import com.tallevo.network.model.lock.BatteryInfoData
import com.tallevo.network.model.lock.BatteryWarningPopupData
import com.tallevo.network.model.lock.GeofenceLimitsData
import com.tallevo.network.model.lock.GeofenceLimitsEntryData
import com.tallevo.network.model.lock.GetLockResponseBody
import com.tallevo.network.model.lock.HostLockInfoData
import com.tallevo.network.model.lock.InvitationData
import com.tallevo.network.model.lock.LockStatus
import com.tallevo.network.model.lock.OfflineKeyData
import com.tallevo.util.parseAsJodaTimeUTC

import java.net.URL

import org.json.JSONObject

/**
 * Converts a [GetLockResponseBody] into a [Lock].
 */
fun GetLockResponseBody.asLock(): Lock {
    // The Lock is built with its no-argument constructor and then filled field by field, so any
    // field not assigned below keeps whatever default Lock gives it.
    val model = Lock()

    // A missing battery reading becomes -1.0 rather than null, so callers see -1.0 whenever the
    // response has no value.
    model.battery = this.battery ?: -1.0
    model.batteryWarningPopup = this.batteryWarningPopup?.toBatteryWarningPopup()
    model.batteryInfo = this.batteryInfoData?.toBatteryInfo()
    model.calibrated = this.calibrated ?: false
    model.connectedBridge = this.connectedBridge?.toBridge()
    model.connectedKeypad = this.connectedKeypad?.toKeypadInformation()
    model.created = this.created?.parseAsJodaTimeUTC()
    model.doorAjarTiming = this.doorAjarTiming
    // The firmware map is stored twice: serialized to a JSON string here and kept as a map below.
    // A null map gives a null string but an empty map; for example {"lock":"1.2"} becomes the
    // string {"lock":"1.2"}.
    model.firmwareVersion = this.firmware?.let { JSONObject(it).toString() }
    model.firmwareVersions = this.firmware ?: emptyMap()
    model.geofenceLimits = this.geofenceLimits?.toGeofenceLimits()
    model.hostLockInfo = this.hostLockInfo?.toHostLockInfo()
    model.hostHardwareId = this.hostHardwareId
    model.homeKitSetupPayload = this.homeKitSetupPayload
    model.houseId = this.houseId
    model.houseName = this.houseName
    // Missing invitations become an empty list, whereas users below stay null when absent.
    model.invitations = this.invitations?.toInvitationList()?: emptyList()
    model.isGalileo = this.isGalileo ?: false
    model.isHomeKitEnabled = this.isHomeKitEnabled ?: false
    model.isZWaveEnabled = this.isZWaveEnabled ?: false
    model.id = this.lockId
    model.name = this.lockName
    model.statusDetails = this.lockStatus?.toLockStatusDetails()
    model.macAddress = this.macAddress
    model.messagingProtocol = this.messagingProtocol
    model.messagingUrl = this.messagingUrl
    // Stays null when absent. If any offline key lacks a user id or slot, toOfflineKey throws
    // IllegalArgumentException and asLock fails as a whole.
    model.offlineKeys = this.offlineKeys?.toOfflineKeys()
    model.parametersToSet = this.parametersToSet ?: emptyMap()
    // Pins are grouped by credential state, and each group is converted to Credential models;
    // missing pins give an empty map.
    model.entryCodes = this.pins?.asCredentialMapModel() ?: emptyMap()
    model.pubsubChannel = this.pubsubChannel
    model.remoteOperateSecret = this.remoteOperateSecret
    // The map key becomes the rule's id after conversion, so {"r1": schedule} yields "r1" paired
    // with a Rule whose id is "r1".
    model.ruleHash = this.ruleHash?.map { (ruleId, rule) ->
            val modelRule = Rule.fromOtherSchedule(rule)
            modelRule.id = ruleId

        ruleId to modelRule
    }?.toMap() ?: emptyMap()
    model.serial = this.serialNumber
    model.sku = this.sku
    model.supportsEntryCodes = this.supportsEntryCodes ?: false
    model.timezone = timezone
    // timezone, type and updated use the implicit receiver; a missing type becomes -1.
    model.type = type ?: -1
    model.updated = updated?.parseAsJodaTimeUTC()
    model.users = this.users?.toUserList()

    return model
}

fun BatteryWarningPopupData.toBatteryWarningPopup(): BatteryWarningPopup {
    // The state is compared case-insensitively, so "LOW" or "Low" gives LOW; null and every other
    // string give NONE.
    val stateModel = when {
        this.state == null -> BatteryWarningPopup.State.NONE
        this.state!!.lowercase() == "low" -> BatteryWarningPopup.State.LOW
        else -> BatteryWarningPopup.State.NONE
    }

    return BatteryWarningPopup(stateModel, this.title, this.message)
}

/* GET BRIDGE */

/**
 * Converts a [GetBridgeResponseBody] into a [Bridge].
 */
fun GetBridgeResponseBody.toBridge(): Bridge {
    // A null locks list stays null rather than becoming empty; the status and timestamps are
    // likewise null when absent.
    val lockConnectionModels = this.locks?.map { it.toBridgeLockConnection() }
    val statusModel = this.status?.asModel()

    val createdAt = this.createdAt?.parseAsJodaTimeUTC()
    val updatedAt = this.updatedAt?.parseAsJodaTimeUTC()

    return Bridge(
            this.id,
            this.manufacturerId,
            this.deviceModel,
            this.operative,
            this.firmwareVersion,
            this.supportsHyperBridge,
            lockConnectionModels,
            statusModel,
            this.appId,
            this.wifiMacAddress,
            this.bridgeAuthenticationToken,
            createdAt,
            updatedAt
    )
}

/**
 * Converts a [BasicLockConnectionInformation] into a [BridgeLockConnection].
 */
fun BasicLockConnectionInformation.toBridgeLockConnection(): BridgeLockConnection {
    return BridgeLockConnection(
            this.id,
            this.lockId,
            this.lockMacAddress
    )
}

/**
 * Converts a [BridgeStatus] into a [com.tallevo.model.data.bridge.BridgeStatus].
 */
fun BridgeStatus.asModel(): com.tallevo.model.data.bridge.BridgeStatus {
    return com.tallevo.model.data.bridge.BridgeStatus(
        this.currentState,
        this.updatedAt?.parseAsJodaTimeUTC(),
        this.lastOnlineAt?.parseAsJodaTimeUTC(),
        this.lastOfflineAt?.parseAsJodaTimeUTC()
    )
}

fun BasicKeypadInformation.toKeypadInformation(): KeypadInformation {
    return KeypadInformation(
        id,
        serialNumber,
        lockId,
        firmwareVersion,
        interpretedBatteryLevel,
        rawBatteryLevel
    )
}

fun LockStatus.toLockStatusDetails(): LockStatusDetails {
    val momentDateTime = dateTime?.parseAsJodaTimeUTC()

    val model = LockStatusDetails()
    // valueOf throws IllegalArgumentException unless status exactly matches a LockPosition
    // constant name, case included.
    model.status = LockPosition.valueOf(status)
    // The raw date string is kept alongside its parsed UTC form in statusDateTime.
    model.dateTime = dateTime
    model.statusDateTime = momentDateTime
    model.isLockStatusChanged = this.isLockStatusChanged ?: false
    model.isValid = this.valid ?: false
    model.doorState = doorState

    return model
}

fun Map<String, List<OfflineKeyData>>.toOfflineKeys(): OfflineKeys {
    // Only the four keys "created", "loaded", "deleted" and "createdhk" are read; any other key is
    // ignored, and a missing key yields an empty list.
    val creation = this["created"]?.map { it.toOfflineKey() } ?: listOf()
    val loaded = this["loaded"]?.map { it.toOfflineKey() } ?: listOf()
    val deleted = this["deleted"]?.map { it.toOfflineKey() } ?: listOf()
    val creationHk = this["createdhk"]?.map { it.toOfflineKey() } ?: listOf()

    return OfflineKeys(
        creation,
        loaded,
        deleted,
        creationHk
    )
}

fun OfflineKeyData.toOfflineKey(): OfflineKey {
    // userId and slot are required and throw IllegalArgumentException when null; key, created and
    // loaded may be null.
    return OfflineKey(
        this.userId ?: throw IllegalArgumentException("The offline key data has no user id"),
        this.slot ?: throw IllegalArgumentException("The offline key data has no slot (User=${this.userId})"),
        this.key,
        this.created?.parseAsJodaTimeUTC(),
        this.loaded?.parseAsJodaTimeUTC()
    )
}

fun HostLockInfoData.toHostLockInfo(): HostLockInfo {
    return HostLockInfo(
        productId,
        productTypeId,
        manufacturer,
        serialNumber
    )
}

fun Map<String, BasicUserInformation>.toUserList(): List<User> {
    // Each map key becomes the user id, and the entry's value supplies the rest of the fields.
    return this.map { (userId, info) -> info.toUser(userId) }
}

fun BasicUserInformation.toUser(userId: String): User {
    val user = User()
    user.id = userId
    user.firstName = firstName
    user.lastName = lastName
    // Only the "original" image entry is used. A url string that URL cannot parse leaves the
    // picture null, as User.fromJson does.
    user.userPicture = imageInfo
        ?.get("original")  // We want the original picture.  Not a thumb!
        ?.url
        ?.let { runCatching { URL(it) }.getOrNull() } // String -> URL
    // valueOf throws if userType names no User.UserType constant; a null userType leaves the field
    // null.
    user.userType = userType?.let { User.UserType.valueOf(it) } // String -> enum

    // Convert the identifiers list to phone and email data members
    identifiers?.forEach {
        val identifierTokens = it.split(":")

        if (identifierTokens.count() == 2) {
            when (identifierTokens[0]) {
                "phone" -> {
                    user.phone = identifierTokens[1]
                }

                "email" -> {
                    user.email = identifierTokens[1]
                }
            }
        }
        else Log.w("ModelConversions", "The identifier, denoted be string \'$it\', has too many or too few tokens.  Skipping.")
    }

    // Missing rules become an empty list.
    user.ruleIDs = rules ?: listOf()

    return user
}

fun GeofenceLimitsEntryData.toGeofenceLimitsEntry(): GeofenceLimitsEntry {
    // Missing integer limits become -1, while a missing accuracy multiplier becomes 1.0f, which
    // leaves accuracy values unchanged if multiplied.
    return GeofenceLimitsEntry(
        debounceInterval ?: -1,
        gpsAccuracyMultiplier ?: 1.0f,
        maximumGeofence  ?: -1,
        minimumGeofence  ?: -1,
        minimumGpsAccuracyRequired ?: -1
    )
}

fun GeofenceLimitsData.toGeofenceLimits(): GeofenceLimits {
    // Only iosLimits is read; if it is absent, GeofenceLimits receives null.
    return GeofenceLimits(
        iosLimits?.toGeofenceLimitsEntry()
    )
}

fun InvitationData.toInvitation(): Invitation {
    return Invitation(
        invitationId,
        identifier,
        deviceId,
        deviceType,
        rule,
        type,
        dateCreated,
        callingUserId,
        name,
        createdAt?.parseAsJodaTimeUTC(),
        updatedAt?.parseAsJodaTimeUTC()
    )
}

fun List<InvitationData>.toInvitationList(): List<Invitation> {
    return map { it.toInvitation() }
}

fun BatteryInfoData.toBatteryInfo(): BatteryInfo {
    return BatteryInfo(
        this.level,
        this.warningState,
        this.infoUpdated?.parseAsJodaTimeUTC(),
        this.lastChanged?.parseAsJodaTimeUTC(),
        this.latestVoltage
    )
}

/* CREDENTIALS */

fun CredentialData.toCredential(): Credential {
    // Missing slot becomes -1 and missing ids and names become empty strings. A missing unverified
    // flag counts as true, and a missing hasRFID2FACode counts as false.
    return DeviceAccessCredential(
        this.slot ?: -1,
        this.pin,
        this.id ?: "",
        this.type,
        this.lockId ?: "",
        this.userId ?: "",
        this.firstName ?: "",
        this.lastName ?: "",
        this.state,
        this.accessType?.let {
            // An accessType equal to ScheduleType.Always.value maps to the shared ALWAYS schedule,
            // as does a null accessType through the elvis below. Any other value builds a schedule
            // from accessTimes and accessRecurrence, with null as the last argument.
            when(it) {
                ScheduleType.Always.value -> AccessSchedule.ALWAYS

                else -> AccessSchedule(
                    it,
                    this.accessTimes,
                    this.accessRecurrence,
                    null)
            }
        } ?: AccessSchedule.ALWAYS,
        this.createdAt,
        this.updatedAt,
        this.loadedDate,
        this.unverified ?: true,
        this.hasRFID2FACode ?: false
    )
}

fun Map<Credential.State, List<CredentialData>>.asCredentialMapModel(): Map<Credential.State, List<Credential>> {
    // Keys are kept as they are, and each list is converted element by element in the same order.
    return mapValues { (_, credentials) ->
        credentials.map { it.toCredential() }
    }
}

fun GetKeypadResponseBody.asKeypad(): Keypad {
    // id, serialNumber and lockId are required, and the !! operator throws NullPointerException if
    // any is absent; the other fields get defaults or stay null.
    return Keypad(
        this.id!!,
        this.serialNumber!!,
        this.lockId!!,
        this.appBrand ?: "",
        this.appId ?: "",
        this.created?.parseAsJodaTimeUTC(),
        this.updated?.parseAsJodaTimeUTC(),
        this.cypher?.asCypher(),
        this.firmwareVersion ?: "",
        this.interpretedBatteryLevel,
        this.rawBatteryLevel ?: -1
    )
}

/**
 * Converts a [CypherData] into a [Cypher].
 */
fun CypherData.asCypher(): Cypher {
    return Cypher(
        this.low,
        this.high
    )
}

/**
 * Converts a [KeypadCapabilitiesResponse] into a [KeypadCapabilities].
 */
fun KeypadCapabilitiesResponse.asCapabilities(): KeypadCapabilities {
    // Missing flags become false, missing numbers -1 and a missing settingsVersion "", while
    // alexaModelName stays nullable.
    return KeypadCapabilities(
            this.supportsPinCodes ?: false,
            this.supportsKeyTags ?: false,
            this.supportsFingerprintCredential ?: false,
            this.pinLengthMin ?: -1,
            this.pinLengthMax ?: -1,
            this.usesSlots ?: false,
            this.isStandAlone ?: false,
            this.settingsVersion ?: "",
            this.alexaModelName,
            this.supportsDoorbellButtonPush ?: false,
            this.otaVersion ?: -1,
            this.supportsFirmwareDowngrade ?: false,
            this.attemptsAllowedUntilDisabled ?: -1
    )
}
