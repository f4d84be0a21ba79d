package com.dorritro.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import kotlin.random.Random

/**
 * Stands in for the lock maker's REST server (the lock API root), on 127.0.0.1 at a free port
 * ([url]). It serves what the lock calls call: GET and PUT locks/{id}, the online handshake (PUT
 * locks/initiatecomm/{id}, PUT locks/getlockrands/{id}), PUT locks/{id}/offlinekeys/{action}, POST
 * locks/log/{id}/lockdata, PUT locks/usage/{id}, PUT locks/{id}/timezone, GET locks/{id}/credentials,
 * GET locks/{id}/users/{userId}/credential, PUT locks/{id}/users/{userId}/credentials and GET
 * devices/capabilities. Every request must carry the API key and the access token of a seeded user,
 * and lock requests must come from one of the lock's users (else 401 / 403).
 *
 * Seeded by a JSON object: apiKey; users [{id, accessToken, FirstName, LastName}]; locks [the lock
 * as GET locks/{id} answers it (LockID, LockName, macAddress, SerialNumber, ...) plus users {userId:
 * {UserType}}, onlineKey (hex, the lock's key in slot 0, never answered) and capabilities (the lock
 * section of devices/capabilities)]; offlineKeys [{lockID, UserID, slot, key, state: created |
 * loaded | deleted}]; credentials [{lockID, userID, pin, slot, type, state, ...}]. Answers are
 * computed from that state, which the requests change; what the app reported (usage, lock log
 * uploads, handshake intents) is kept in [usage], [lockLog] and [handshakes].
 */
class LockRestServer(seed: JsonObject) : AutoCloseable {
    private val apiKey = seed["apiKey"]?.asString
    private val users = seed["users"].asJsonArray.map { it.asJsonObject }
    private val locks = seed["locks"].asJsonArray.associateTo(LinkedHashMap()) { it.asJsonObject.let { l -> l["LockID"].asString to l.deepCopy() } }
    private val offlineKeys = seed["offlineKeys"].asJsonArray.mapTo(CopyOnWriteArrayList()) { it.asJsonObject.deepCopy() }
    private val credentials = seed["credentials"].asJsonArray.mapTo(CopyOnWriteArrayList()) { it.asJsonObject.deepCopy() }
    val usage = CopyOnWriteArrayList<JsonObject>()
    val lockLog = CopyOnWriteArrayList<JsonObject>()
    val handshakes = CopyOnWriteArrayList<String>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    private class Status(val code: Int, message: String) : Exception(message)

    private fun answer(exchange: HttpExchange) {
        val (code, body) = try {
            200 to route(exchange)
        } catch (e: Status) {
            e.code to JsonObject().apply { addProperty("code", e.code); addProperty("message", e.message) }
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange): JsonElement {
        val headers = exchange.requestHeaders
        if (apiKey != null && headers.getFirst("x-august-api-key") != apiKey) throw Status(401, "unknown api key")
        val caller = users.firstOrNull { it["accessToken"].asString == headers.getFirst("x-august-access-token") }
            ?: throw Status(401, "not signed in")
        val callerId = caller["id"].asString
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery?.split('&')?.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        } ?: emptyMap()
        val body = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it) }
        fun lock(id: String) = (locks[id] ?: throw Status(404, "no lock $id")).also {
            if (it["users"]?.asJsonObject?.has(callerId) != true) throw Status(403, "$callerId has no access to lock $id")
        }
        val method = exchange.requestMethod
        return when {
            method == "GET" && path.size == 2 && path[0] == "locks" -> lockJson(lock(path[1]))
            method == "PUT" && path.size == 2 && path[0] == "locks" -> lock(path[1]).also { l ->
                body.asJsonObject.entrySet().forEach { (key, value) -> l.add(key, value) }
            }.let { lockJson(it) }
            method == "PUT" && path.size == 3 && path[1] == "initiatecomm" -> beginHandshake(lock(path[2]), query["intent"], body.asJsonObject)
            method == "PUT" && path.size == 3 && path[1] == "getlockrands" -> finishHandshake(lock(path[2]), body.asJsonObject)
            method == "PUT" && path.size == 4 && path[2] == "offlinekeys" -> offlineKeyDone(lock(path[1]), path[3], body.asJsonObject)
            method == "POST" && path.size == 4 && path[1] == "log" -> {
                lock(path[2])
                lockLog.add(JsonObject().apply { addProperty("lockID", path[2]); add("payload", body) })
                JsonObject()
            }
            method == "PUT" && path.size == 3 && path[1] == "usage" -> {
                lock(path[2])
                usage.add(body.asJsonObject.deepCopy().apply { addProperty("lockID", path[2]); addProperty("userID", callerId) })
                JsonObject().apply { addProperty("message", "success") }
            }
            method == "PUT" && path.size == 3 && path[2] == "timezone" -> timeZone(lock(path[1]), body.asJsonObject["zone"].asString)
            method == "GET" && path.size == 3 && path[2] == "credentials" -> credentialMap(lock(path[1]), query["type"])
            method == "GET" && path.size == 5 && path[4] == "credential" -> credentialFor(lock(path[1]), path[3], query["type"] ?: "pin")
            method == "PUT" && path.size == 5 && path[4] == "credentials" -> updateCredential(lock(path[1]), path[3], body.asJsonObject)
            method == "GET" && path == listOf("devices", "capabilities") -> capabilities(query)
            else -> throw Status(404, "no route $method ${exchange.requestURI.path}")
        }
    }

    private fun lockJson(lock: JsonObject): JsonObject {
        val id = lock["LockID"].asString
        return lock.deepCopy().apply {
            remove("onlineKey")
            remove("capabilities")
            add("OfflineKeys", JsonObject().apply {
                listOf("created", "loaded", "deleted").forEach { state ->
                    add(state, JsonArray().apply {
                        offlineKeys.filter { it["lockID"].asString == id && it["state"].asString == state }
                            .forEach { add(it.deepCopy().apply { remove("lockID"); remove("state") }) }
                    })
                }
            })
            add("pins", credentialMap(lock, "pin"))
        }
    }

    /** The server's half of the online handshake: a key exchange for slot 0, sealed with the lock's online key. */
    private fun beginHandshake(lock: JsonObject, intent: String?, body: JsonObject): JsonObject {
        handshakes.add(intent ?: "")
        val packet = LockPackets.packet(LockPackets.SECURITY, 0)
            .putInt(body["mRand1"].asString.toInt()).putInt(body["mRand2"].asString.toInt()).put(0)
        val cipher = LockPackets.cipher(Cipher.ENCRYPT_MODE, LockPackets.hex(lock["onlineKey"].asString))
        return JsonObject().apply { addProperty("packet", LockPackets.hex(LockPackets.crypt(cipher, LockPackets.seal(packet)))) }
    }

    /** Opens the lock's answer with its online key and hands its randoms to the app. */
    private fun finishHandshake(lock: JsonObject, body: JsonObject): JsonObject {
        val cipher = LockPackets.cipher(Cipher.DECRYPT_MODE, LockPackets.hex(lock["onlineKey"].asString))
        val answer = LockPackets.crypt(cipher, LockPackets.hex(body["LockResponse"].asString))
        if (!LockPackets.sumHolds(answer) || answer[0] != LockPackets.SECURITY_RESPONSE || answer[1].toInt() != 1) {
            throw Status(409, "the lock did not answer the key exchange")
        }
        val rands = LockPackets.args(answer)
        return JsonObject().apply {
            addProperty("lRand1", rands.int)
            addProperty("lRand2", rands.int)
            addProperty("slot", 0)
        }
    }

    private fun offlineKeyDone(lock: JsonObject, action: String, key: JsonObject): JsonObject {
        val id = lock["LockID"].asString
        val stored = offlineKeys.firstOrNull {
            it["lockID"].asString == id && it["UserID"].asString == key["UserID"].asString && it["slot"].asInt == key["slot"].asInt
        } ?: throw Status(404, "no offline key for ${key["UserID"]} in slot ${key["slot"]}")
        when (action) {
            "loaded" -> stored.addProperty("state", "loaded")
            "deleted" -> offlineKeys.remove(stored)
            else -> throw Status(400, "unknown action $action")
        }
        return JsonObject().apply { addProperty("message", "success") }
    }

    /** Stores the zone and answers its offsets (in quarter hours) now and after its next two transitions. */
    private fun timeZone(lock: JsonObject, zone: String): JsonObject {
        val rules = ZoneId.of(zone).rules
        val now = Instant.now()
        val first = rules.nextTransition(now)
        val second = first?.let { rules.nextTransition(it.instant) }
        lock.addProperty("timeZone", zone)
        return JsonObject().apply {
            addProperty("timeZoneOffsetInitial", rules.getOffset(now).totalSeconds / 900)
            addProperty("timeZoneOffsetTransition1", (first?.offsetAfter ?: rules.getOffset(now)).totalSeconds / 900)
            addProperty("timeZoneOffsetTransition2", (second?.offsetAfter ?: rules.getOffset(now)).totalSeconds / 900)
            addProperty("transitionTime1", first?.instant?.epochSecond ?: 0)
            addProperty("transitionTime2", second?.instant?.epochSecond ?: 0)
        }
    }

    private fun credentialMap(lock: JsonObject, type: String?): JsonObject {
        val id = lock["LockID"].asString
        return JsonObject().apply {
            credentials.filter { it["lockID"].asString == id && (type == null || it["type"].asString == type) }
                .groupBy { it["state"].asString }
                .forEach { (state, list) -> add(state, JsonArray().apply { list.forEach { add(it.deepCopy()) } }) }
        }
    }

    /** The user's credential of that type on the lock, or a new pin in the lowest free slot (kept only once loaded). */
    private fun credentialFor(lock: JsonObject, userId: String, type: String): JsonObject {
        val id = lock["LockID"].asString
        val onLock = credentials.filter { it["lockID"].asString == id }
        val own = onLock.firstOrNull { it["userID"].asString == userId && it["type"].asString == type }
        return JsonObject().apply {
            addProperty("pin", own?.get("pin")?.asString
                ?: generateSequence { Random.nextInt(100000, 1000000).toString() }.first { pin -> onLock.none { it["pin"]?.asString == pin } })
            addProperty("slot", own?.get("slot")?.asInt ?: generateSequence(1) { it + 1 }.first { slot -> onLock.none { it["slot"].asInt == slot } })
        }
    }

    /** Moves the user's credential on the lock by state command and action, as the app reports it. */
    private fun updateCredential(lock: JsonObject, userId: String, body: JsonObject): JsonObject {
        val id = lock["LockID"].asString
        val type = body["type"]?.asString ?: "pin"
        val pin = body["pin"]?.asString
        if (pin != null && credentials.any { it["lockID"].asString == id && it["userID"].asString != userId && it["pin"]?.asString == pin }) {
            throw Status(409, "pin $pin is taken on lock $id")
        }
        val existing = credentials.firstOrNull { it["lockID"].asString == id && it["userID"].asString == userId && it["type"].asString == type }
        val commit = body["action"]?.asString == "commit"
        val state = when (body["state"].asString) {
            "load" -> if (commit) "loaded" else "created"
            "enable" -> if (commit) "loaded" else "enabling"
            "update" -> if (commit) "loaded" else "updating"
            "disable" -> if (commit) "disabled" else "disabling"
            "delete" -> if (commit) null else "deleting"
            "load_existing" -> if (commit) existing?.get("state")?.asString else "loaded"
            else -> existing?.get("state")?.asString
        }
        if (state == null) {
            existing?.let { credentials.remove(it) }
        } else {
            val user = users.firstOrNull { it["id"].asString == userId }
            val credential = existing ?: JsonObject().also {
                it.addProperty("_id", "cred-${Random.nextInt(1 shl 30)}")
                it.addProperty("lockID", id)
                it.addProperty("userID", userId)
                it.addProperty("type", type)
                user?.let { u -> it.addProperty("firstName", u["FirstName"]?.asString); it.addProperty("lastName", u["LastName"]?.asString) }
                credentials.add(it)
            }
            pin?.let { credential.addProperty("pin", it) }
            body["slot"]?.asString?.toIntOrNull()?.let { credential.addProperty("slot", it) }
            credential.addProperty("state", state)
        }
        return credentialMap(lock, null)
    }

    private fun capabilities(query: Map<String, String>): JsonObject {
        val lock = locks.values.firstOrNull { it["LockID"].asString == query["deviceID"] || it["SerialNumber"]?.asString == query["serialNumber"] }
            ?: throw Status(404, "no device for $query")
        return JsonObject().apply { add("lock", lock["capabilities"] ?: JsonObject()) }
    }

    /** The state of the user's offline key / pin on the lock, as the server has it now (null: none). */
    fun offlineKeyState(lockId: String, userId: String): String? =
        offlineKeys.firstOrNull { it["lockID"].asString == lockId && it["UserID"].asString == userId }?.get("state")?.asString

    fun credentialState(lockId: String, userId: String): String? =
        credentials.firstOrNull { it["lockID"].asString == lockId && it["userID"].asString == userId }?.get("state")?.asString

    override fun close() = server.stop(0)
}
