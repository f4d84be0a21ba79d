/*
 * Registers this device's public key with a remote server and later fetches credential material,
 * using asynchronous JSON POSTs. register sends the key and its hash. On a parsed 2xx reply,
 * processRegistration stores the server's key, hash and name through ServerIdentity. refresh needs
 * that stored server identity first, then sends the hash and the credential name; processRefresh
 * decodes the reply's hex fields into Credential and commits them. Results reach callers only as
 * NyxApiEvent posts on EventBus (REGISTER, REFRESH or ERROR), mostly from OkHttp's callback
 * thread.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.api

import android.content.Context
import com.dorritro.access.chirpReaderSdkModule.ChirpReaderSdkModule
import com.dorritro.access.chirpReaderSdkModule.Environment
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.Credential
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.Identity
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.ServerIdentity
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.Tree
import com.galvavel.leafble.utilities.hexStringToByteArray
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

object NyxApi {
    /**
     * The getter reads the staging or production URL system property depending on env; the stored
     * field is used only when that property is unset.
     */
    private var BASE_URL = "https://api.service.example"
        get() = System.getProperty(if (ChirpReaderSdkModule.env == Environment.DEVELOPMENT) "access.nyxStagingApiUrl" else "access.nyxApiUrl", field)
    private const val REGISTER_PATH = "/device/register"
    private const val REFRESH_PATH = "/device/refresh"
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One shared client sets connect, write, read and whole-call timeouts to 40 seconds each, so a
     * stalled request reaches onFailure within about 40 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()
    internal val tree = Tree(this)

    @Throws(JSONException::class)
    fun register(context: Context) {
        // This only replaces the fallback value, so it matters only when the staging URL system
        // property is absent.
        if (ChirpReaderSdkModule.env == Environment.DEVELOPMENT) {
            BASE_URL = "https://staging.api.service.example"
        }

        val regObject = JSONObject()
        regObject.put("pubKey", Identity.base64PublicKey())
        regObject.put("hash", Identity.publicKeyHash())
        val body = regObject.toString().toRequestBody(JSON)

        val request = Request.Builder()
            .url(BASE_URL + REGISTER_PATH)
            .post(body)
            .build()

        tree.i("POST $BASE_URL$REGISTER_PATH")
        tree.i("body $regObject")

        // enqueue returns at once, so register throws only while building JSON; every network
        // outcome arrives later as an event.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return after a parse
                // failure.
                response.use {
                    val json = try {
                        // A missing or non-JSON body posts ERROR before isSuccessful is checked,
                        // so an error status with a plain-text body is reported the same way.
                        JSONObject(it.body!!.string())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
                        return
                    }
                    tree.i("rsp body $json")
                    if (it.isSuccessful) {
                        tree.i("register rsp successful")
                        // If processRegistration returns false, for example because a field is
                        // missing, the result is ERROR even though the status was 2xx.
                        if (processRegistration(context, json)) {
                            tree.i("registration success")
                            EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.REGISTER))
                        } else {
                            EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
                        }
                    } else {
                        tree.i("register rsp failed")
                        EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
                    }
                }
            }
        })
    }

    @Throws(JSONException::class)
    fun refresh(context: Context) {
        if (ChirpReaderSdkModule.env == Environment.DEVELOPMENT) {
            BASE_URL = "https://staging.api.service.example"
        }
        
        // Loads the persisted server identity before checking it. Without a prior successful
        // register, refresh posts ERROR on the caller's thread and sends nothing.
        ServerIdentity.loadup(context)
        if (!ServerIdentity.exists()) {
            tree.i("not registered with server yet")
            EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
            return
        }

        val refreshObject = JSONObject()
        refreshObject.put("hash", Identity.publicKeyHash())
        refreshObject.put("name", ServerIdentity.credentialName)
        val body = refreshObject.toString().toRequestBody(JSON)

        val request = Request.Builder()
            .url(BASE_URL + REFRESH_PATH)
            .post(body)
            .build()

        tree.i("POST $BASE_URL$REFRESH_PATH")
        tree.i("body $refreshObject")

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val json = try {
                        // Any parse failure here posts ERROR and returns before the status is
                        // checked.
                        JSONObject(it.body?.string())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
                        return
                    }
                    // The body carries credential key material, so only the status is logged
                    tree.i("rsp code ${it.code}")
                    if (it.isSuccessful) {
                        tree.i("refresh rsp successful")
                        // A 2xx reply still ends in ERROR when processRefresh cannot read every
                        // expected field.
                        if (processRefresh(context, json)) {
                            tree.i("refresh success")
                            EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.REFRESH))
                        } else {
                            EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
                        }
                    } else {
                        tree.i("rsp failed")
                        EventBus.getDefault().post(NyxApiEvent(NyxApiEventType.ERROR))
                    }
                }
            }
        })
    }

    /**
     * getString throws on any absent key. The exception is caught and the method returns false;
     * otherwise it passes on populateFromApi's result.
     */
    private fun processRegistration(context: Context, content: JSONObject): Boolean {
        return try {
            val serverPublicKey = content.getString("serverPubKey")
            val serverPublicKeyHash = content.getString("serverPubKeyHash")
            val serverName = content.getString("name")
            ServerIdentity.populateFromApi(context, serverPublicKey, serverPublicKeyHash, serverName)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Credential fields are set one by one. If a later field throws, earlier ones stay set, commit
     * is never reached and false is returned.
     */
    private fun processRefresh(context: Context, content: JSONObject): Boolean {
        return try {
            val deviceId = content.getString("deviceId")
            Credential.deviceId = hexStringToByteArray(deviceId)

            val payloads = content.getJSONObject("payloads")
            val access = payloads.getJSONObject("access")
            val accessKmd = access.getString("kmd")
            Credential.accessKmd = hexStringToByteArray(accessKmd)
            val accessCp = access.getString("cp")
            Credential.accessCp = hexStringToByteArray(accessCp)
            // An empty meta array, a non-string entry or an entry without a colon throws, and the
            // catch below turns that into false. For example, "a:b:c" yields "b".
            val accessMeta = access.getJSONArray("meta")[0] as String
            // The value used is the second colon-separated field of the first meta entry
            Credential.cardDisplay = accessMeta.split(":")[1]

            val keyset = payloads.getJSONObject("keyset")
            val keysetKmd = keyset.getString("kmd")
            Credential.keysetKmd = hexStringToByteArray(keysetKmd)
            val keysetCp = keyset.getString("cp")
            Credential.keysetCp = hexStringToByteArray(keysetCp)
            val keysetMeta = keyset.getJSONArray("meta")[0] as String
            // The value used is the second colon-separated field of the first meta entry
            val metaData = keysetMeta.split(":")
            Credential.metadata = hexStringToByteArray(metaData[1])

            // Reached only after every field has parsed, so a partial reply never calls commit.
            Credential.commit(context)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
