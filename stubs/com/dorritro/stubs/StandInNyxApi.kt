package com.dorritro.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for the Nyx API, the server that registers phones and issues their reader credentials
 * (not reachable here). Serves on 127.0.0.1 (start() gives the URL):
 * - POST /device/register {pubKey, hash}: the hash must be the Base64 SHA-256 of the key (400
 *   otherwise); past maxDevices it refuses (403). It records the device: its id (the key's SHA-256,
 *   first 8 bytes), its name and its card number (firstCard, then the next for each new device),
 *   and answers {serverPubKey: its own certificate (Base64 DER, self-signed, EC P-256, a key pair
 *   made at start), serverPubKeyHash, name}.
 * - POST /device/refresh {hash, name}: for a registered device of that name (404 otherwise) it
 *   issues {deviceId, payloads: {access: {kmd, cp, meta: ["x:<card number>"]}, keyset: {kmd, cp,
 *   meta: ["x:<metadata>"]}}}, hex, each under its key: kmd = kmd(key, deviceId) and
 *   cp = cp(key, deviceId, card number or metadata), so that a reader holding the key can check it.
 * Errors answer {error}. Seeded by a JSON object: site, accessKey, keysetKey (hex), metadata (the
 * site's keyset metadata, hex, passed on as given), firstCard, maxDevices.
 */
class StandInNyxApi(seed: JsonObject) : AutoCloseable {
    private val site = seed["site"].asString
    private val accessKey = hex(seed["accessKey"].asString)
    private val keysetKey = hex(seed["keysetKey"].asString)
    private val metadata = seed["metadata"].asString
    private val firstCard = seed["firstCard"].asInt
    private val maxDevices = seed["maxDevices"].asInt

    private val serverKeys: KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val certificate = selfSigned(serverKeys)

    private class Device(val id: ByteArray, val name: String, val card: Int)

    /** Registered devices by their key hash. */
    private val devices = LinkedHashMap<String, Device>()
    private var server: HttpServer? = null

    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/device/register") { answer(it, ::register) }
        http.createContext("/device/refresh") { answer(it, ::refresh) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    override fun close() {
        server?.stop(0)
    }

    private fun register(request: JsonObject): Pair<Int, JsonObject> {
        val key = Base64.getMimeDecoder().decode(request["pubKey"].asString)
        val hash = request["hash"].asString.trim()
        if (Base64.getEncoder().encodeToString(sha256(key)) != hash) return error(400, "hash does not match the key")
        val device = synchronized(devices) {
            devices[hash] ?: run {
                if (devices.size >= maxDevices) return error(403, "device limit of $site reached")
                val id = sha256(key).copyOf(8)
                Device(id, "$site/${hex(id)}", firstCard + devices.size).also { devices[hash] = it }
            }
        }
        return 200 to JsonObject().apply {
            addProperty("serverPubKey", Base64.getEncoder().encodeToString(certificate))
            addProperty("serverPubKeyHash", Base64.getEncoder().encodeToString(sha256(serverKeys.public.encoded)))
            addProperty("name", device.name)
        }
    }

    private fun refresh(request: JsonObject): Pair<Int, JsonObject> {
        val device = synchronized(devices) { devices[request["hash"].asString.trim()] }
        if (device == null || device.name != request["name"].asString) return error(404, "no such device")
        val card = device.card.toString()
        fun payload(key: ByteArray, content: ByteArray, meta: String) = JsonObject().apply {
            addProperty("kmd", hex(kmd(key, device.id)))
            addProperty("cp", hex(cp(key, device.id, content)))
            add("meta", JsonArray().apply { add("x:$meta") })
        }
        return 200 to JsonObject().apply {
            addProperty("deviceId", hex(device.id))
            add("payloads", JsonObject().apply {
                add("access", payload(accessKey, card.toByteArray(), card))
                add("keyset", payload(keysetKey, metadata.toByteArray(), metadata))
            })
        }
    }

    private fun error(code: Int, message: String) = code to JsonObject().apply { addProperty("error", message) }

    private fun answer(exchange: HttpExchange, handle: (JsonObject) -> Pair<Int, JsonObject>) {
        val (code, body) = try {
            if (exchange.requestMethod != "POST") error(405, "POST only")
            else handle(JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject)
        } catch (e: Exception) {
            error(400, "bad request: $e")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The credential's secret: what the phone proves it holds; a reader derives it from the key. */
        fun kmd(key: ByteArray, deviceId: ByteArray) = sha256(key, deviceId)

        /** The credential payload: device id and content, sealed under the key. */
        fun cp(key: ByteArray, deviceId: ByteArray, content: ByteArray): ByteArray =
            cipher(Cipher.ENCRYPT_MODE, key, deviceId).doFinal(deviceId + content)

        /** What cp holds after the device id, if it opens under the key for that device; else null. */
        fun openCp(key: ByteArray, deviceId: ByteArray, cp: ByteArray): ByteArray? = try {
            val plain = cipher(Cipher.DECRYPT_MODE, key, deviceId).doFinal(cp)
            if (plain.copyOf(deviceId.size).contentEquals(deviceId)) plain.copyOfRange(deviceId.size, plain.size) else null
        } catch (e: Exception) {
            null
        }

        private fun cipher(mode: Int, key: ByteArray, deviceId: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sha256(deviceId).copyOf(12))) }

        fun sha256(vararg parts: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        fun hex(text: String) = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

        private fun selfSigned(keys: KeyPair): ByteArray {
            val name = X500Name("CN=Nyx API stand-in")
            val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
            val now = System.currentTimeMillis()
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(now))
                setIssuer(name)
                setSubject(name)
                setStartDate(Time(Date(now - 86_400_000L)))
                setEndDate(Time(Date(now + 365 * 86_400_000L)))
                setSignature(algorithm)
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
            }.generateTBSCertificate()
            val signature = Signature.getInstance("SHA256withECDSA")
                .apply { initSign(keys.private); update(tbs.encoded) }.sign()
            return DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded
        }
    }
}
