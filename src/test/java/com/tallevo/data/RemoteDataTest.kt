package com.tallevo.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tallevo.Version
import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.error.AugustError
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.error.AugustOperationException
import com.tallevo.model.credentials.Credential
import com.tallevo.model.credentials.DeviceAccessCredential
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import com.tallevo.network.AugustRESTAdapter
import com.tallevo.network.AugustRESTApi
import com.tallevo.network.AugustRESTClient
import com.tallevo.util.parseAccessTokenToJson
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The lock SDK's REST side as the lock calls use it: Retrofit, Gson and the conversions the SDK
 * builds (AugustRESTAdapter), answered in-process from lock-data.json instead of the network.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteDataTest {

    private val lockId = "6D0F3A1C9B2E4F7A8C1D2E3F4A5B6C7D"
    private val seed = JsonParser.parseString(javaClass.getResource("/lock-data.json")!!.readText()).asJsonObject

    /** The SDK's Retrofit API, its OkHttp client answering GET locks/{id} and locks/{id}/credentials from [seed]. */
    private val client = AugustRESTAdapter.Builder("http://127.0.0.1/", "api-key", "", Version.version(), null).build().let { retrofit ->
        val http = (retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor { chain -> answer(chain.request()) }.build()
        AugustRESTClient(retrofit.newBuilder().client(http).build().create(AugustRESTApi::class.java))
    }

    private fun answer(request: Request): Response {
        val path = request.url.pathSegments
        val lock = seed["locks"].asJsonObject[path[1]]
        val type = request.url.queryParameter("type")
        val body = when {
            lock == null -> null
            path.size == 2 -> lock
            path.size == 3 && path[2] == "credentials" -> JsonObject().apply {
                seed["credentials"].asJsonArray.map { it.asJsonObject }
                    .filter { it["lockID"].asString == path[1] && (type == null || it["type"].asString == type) }
                    .groupBy { it["state"].asString }
                    .forEach { (state, list) -> add(state, JsonArray().apply { list.forEach(::add) }) }
            }
            else -> null
        }
        val (code, text) = if (body == null) 404 to """{"code":404,"message":"no lock ${path[1]}"}""" else 200 to body.toString()
        return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("")
            .body(text.toResponseBody("application/json".toMediaType())).build()
    }

    @Test
    fun lockFromServerHasItsOfflineKeysAndState() {
        val lock = (runBlocking { RemoteDataRepo(client).lock(lockId) } as AuResult.Success).value

        assertEquals(lockId, lock.id)
        assertEquals("Front door", lock.name)
        assertEquals(LockPosition.Locked, lock.statusDetails!!.status)
        assertEquals("closed", lock.statusDetails!!.doorState)
        assertEquals(
            listOf(OfflineKey("u-resident", 1, "AC38554FFB297A9F770E8FF8DB7DE5FE",
                DateTime(2024, 3, 1, 10, 5, DateTimeZone.UTC), DateTime(2024, 3, 1, 10, 6, DateTimeZone.UTC))),
            lock.offlineKeys!!.loaded)
        assertEquals(listOf("u-staff" to 2), lock.offlineKeys!!.created.map { it.UserID to it.slot })
        assertEquals(listOf("2468"), lock.entryCodes[Credential.State.LOADED]!!.map { it.pin })
        assertEquals(mapOf("lock" to "2.4.1"), lock.firmwareVersions)
        assertTrue(lock.isGalileo)
        assertEquals(listOf("rita@example.com" to "+15550100"), lock.users!!.filter { it.id == "u-resident" }.map { it.email to it.phone })
    }

    @Test
    fun credentialsFromServerAreMappedByState() {
        val credentials = (runBlocking { CredentialsRepo(client).getCredentials(lockId, Credential.Type.Pin) } as AuResult.Success).value

        assertEquals(
            mapOf(
                Credential.State.LOADED to listOf(DeviceAccessCredential(3, "2468", "cred-1", Credential.Type.Pin, lockId, "u-guest",
                    "Gus", "Tanaka", Credential.State.LOADED, createdAt = DateTime(2024, 4, 1, 9, 0, DateTimeZone.UTC))),
                Credential.State.CREATED to listOf(DeviceAccessCredential(4, "1357", "cred-2", Credential.Type.Pin, lockId, "u-staff",
                    "Stella", "Okafor", Credential.State.CREATED))),
            credentials)
    }

    @Test
    fun httpErrorBecomesOperationExceptionWithStatusAndBody() {
        val error = (runBlocking { RemoteDataRepo(client).lock("0000") } as AuResult.Failure<*>).error

        assertTrue(error is AugustOperationException)
        assertEquals(404, (error as AugustError).code)
        assertTrue(error.message!!, error.message!!.contains("\"message\":\"no lock 0000\""))
    }

    @Test
    fun anAccessTokenPayloadInTheUrlSafeAlphabetDecodes() {
        // The payload's "-" and "_" are base64url's; the request interceptor reads exp from it.
        assertEquals("""{"userId":"u-resident","exp":"4102444800","n":"~~~?>?"}""", parseAccessTokenToJson(
            "eyJhbGciOiJub25lIn0.eyJ1c2VySWQiOiJ1LXJlc2lkZW50IiwiZXhwIjoiNDEwMjQ0NDgwMCIsIm4iOiJ-fn4_Pj8ifQ.c3RhbmQtaW4"))
    }

    @Test
    fun lockRepliesBecomeOperationErrors() {
        fun reply(error: String) = AugustError.fromDeviceResponse(JSONObject().put("payload", JSONObject().put("error", error)))

        assertNull(reply("COMM_SUCCESS"))
        val jammed = reply("MECH_TIMEOUT") as AugustOperationException
        assertEquals("MECH_TIMEOUT" to AugustOperationException.OperationErrorCode.MECH_TIMEOUT.internalCode, jammed.codeStr to jammed.code)
        assertEquals("UNKNOWN", reply("SOMETHING_NEW")!!.codeStr)
        assertEquals(AugustInternalOperationException.InternalOperationErrorCode.LOCK_UNKNOWN_ERROR.internalCode,
            (AugustError.fromDeviceResponse(JSONObject()) as AugustInternalOperationException).code)
    }
}
