/*
 * Builds a GetLockResponseBody by hand from a lock's JSON object, reading each member by its exact
 * key. Scalar members use Gson's element accessors. Nested objects, lists and maps go back through
 * the deserialization context, and TypeToken subclasses supply their generic types. A key missing
 * from the object gives null for its argument.
 */
package com.tallevo.network.model.lock

import com.tallevo.model.credentials.Credential
import com.tallevo.model.data.RuleScheduleData
import com.tallevo.model.data.credentials.CredentialData
import com.tallevo.network.model.bridge.GetBridgeResponseBody
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Gson calls deserialize once this adapter is registered for GetLockResponseBody, and the result
 * replaces reflective field mapping for that type.
 */
class GetLockResponseBodyJsonDeserializer : JsonDeserializer<GetLockResponseBody> {
    /**
     * Key casing is mixed ("LockName", "timeZone", "messagingURL"), so each lookup must match the
     * server's spelling exactly or that argument silently becomes null.
     */
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): GetLockResponseBody {
        // Kotlin's cast throws ClassCastException when the root is not a JSON object, such as an
        // array. It also smart-casts json so the get calls below work.
        json as JsonObject
        // Several arguments are renamed from their keys, for example "skuNumber" to sku,
        // "doorStateOpenTimeout" to doorAjarTiming and "Bridge" to connectedBridge. Only a key
        // absent from the object short-circuits the safe call; a key present with a JSON null
        // still reaches the accessor or the context.
        return GetLockResponseBody(
            lockName = json.get("LockName")?.asString,
            type = json.get("Type")?.asInt,
            created = json.get("Created")?.asString,
            updated = json.get("Updated")?.asString,
            lockId = json.get("LockID")?.asString,
            houseId = json.get("HouseID")?.asString,
            houseName = json.get("HouseName")?.asString,
            calibrated = json.get("Calibrated")?.asBoolean,
            timezone = json.get("timeZone")?.asString,
            battery = json.get("battery")?.asDouble,
            batteryInfoData = json.get("batteryInfo")?.let { context.deserialize(it, BatteryInfoData::class.java) },
            batteryWarningPopup = json.get("batteryWarningPopup")?.let { context.deserialize(it, BatteryWarningPopupData::class.java) },
            hostLockInfo = json.get("hostLockInfo")?.let { context.deserialize(it, HostLockInfoData::class.java) },
            hostHardwareId = json.get("hostHardwareID")?.asString,
            supportsEntryCodes = json.get("supportsEntryCodes")?.asBoolean,
            remoteOperateSecret = json.get("remoteOperateSecret")?.asString,
            homeKitSetupPayload = json.get("HomeKitSetupPayload")?.asString,
            sku = json.get("skuNumber")?.asString,
            macAddress = json.get("macAddress")?.asString,
            serialNumber = json.get("SerialNumber")?.asString,
            lockStatus = json.get("LockStatus")?.let { context.deserialize(it, LockStatus::class.java) },
            firmware = json.get("currentFirmwareVersion")?.let { if (it is JsonObject) {
                // An anonymous TypeToken subclass keeps Map<String, String> past erasure, so Gson
                // builds a string-to-string map, such as {"main":"1.2"}.
                context.deserialize<Map<String, String>>(it, object : TypeToken<Map<String, String>>(){}.type)
            } else {
                // Any non-object value, such as a plain string "1.2", yields an empty map, while
                // an absent key yields null.
                emptyMap<String, String>()
            } },
            isHomeKitEnabled = json.get("homeKitEnabled")?.asBoolean,
            isZWaveEnabled = json.get("zWaveEnabled")?.asBoolean,
            isGalileo = json.get("isGalileo")?.asBoolean,
            connectedBridge = json.get("Bridge")?.let { context.deserialize(it, GetBridgeResponseBody::class.java) },
            offlineKeys = json.get("OfflineKeys")?.let { context.deserialize(it, object : TypeToken<Map<String, List<OfflineKeyData>>>() {}.type) },
            parametersToSet = json.get("parametersToSet")?.let { context.deserialize(it, object : TypeToken<Map<String, Long>>() {}.type) },
            users = json.get("users")?.let { context.deserialize(it, object : TypeToken<Map<String, BasicUserInformation>>(){}.type) },
            invitations = json.get("invitations")?.let { context.deserialize(it, object : TypeToken<List<InvitationData>>() {}.type) },
            pubsubChannel = json.get("pubsubChannel")?.asString,
            ruleHash = json.get("ruleHash")?.let { context.deserialize(it, object : TypeToken<Map<String, RuleScheduleData.OtherSchedules>>(){}.type) },
            geofenceLimits = json.get("geofenceLimits")?.let { context.deserialize(it, GeofenceLimitsData::class.java) },
            pins = json.get("pins")?.let { context.deserialize(it, object : TypeToken<Map<Credential.State, List<CredentialData>>>() {}.type) },
            doorAjarTiming = json.get("doorStateOpenTimeout")?.asInt,
            connectedKeypad = (json.get("keypad"))?.let { context.deserialize(it, BasicKeypadInformation::class.java) },
            messagingProtocol = json.get("messagingProtocol")?.asString,
            messagingUrl = json.get("messagingURL")?.asString
        )
    }
}
