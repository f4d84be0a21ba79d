/*
 * Declares the REST endpoints as Retrofit suspend functions that the adapter's client implements.
 * Most return Response<T>, so the caller sees the status code and error body instead of an
 * exception. The two secure-connection calls return the body type directly, so Retrofit throws
 * HttpException on a non-2xx status. Paths that begin with "/" resolve from the host root and drop
 * any path in the base URL, while the others resolve relative to it.
 */
package com.tallevo.network

import com.tallevo.ble.connection.TimeZoneOffsets
import com.tallevo.ble.connection.synchronizers.FirmwareUpdateInfoResponse
import com.tallevo.ble.supporting.OfflineKey
import com.tallevo.model.CreateHouseResponse
import com.tallevo.model.credentials.Credential
import com.tallevo.model.data.AccessTokenResponse
import com.tallevo.model.data.AddLockToHouseParams
import com.tallevo.model.data.HouseData
import com.tallevo.model.data.HouseUserData
import com.tallevo.model.data.LockInfoResponse
import com.tallevo.model.data.RemoveUserResponse
import com.tallevo.model.data.UserData
import com.tallevo.model.data.capabilities.DeviceCapabilitiesResponse
import com.tallevo.model.data.credentials.CreateUnverifiedUserPinTypeCredentialRequestBody
import com.tallevo.model.data.credentials.CredentialData
import com.tallevo.model.data.credentials.UpdateCredentialRequestBody
import com.tallevo.model.data.manageduser.ManagedUserData
import com.tallevo.network.model.AccessTokenParams
import com.tallevo.network.model.BeginSecureConnectionResponse
import com.tallevo.network.model.CreateHouseParams
import com.tallevo.network.model.FactoryResetResponse
import com.tallevo.network.model.FinalizeSecureConnectionResponse
import com.tallevo.network.model.credential.GetOrGenerateCredentialAndSlotForUserResponse
import com.tallevo.network.model.keypad.GetKeypadResponseBody
import com.tallevo.network.model.lock.GetLockResponseBody
import com.tallevo.network.model.provisoning.AdvertisingLockIdsMatchParams
import com.tallevo.network.model.provisoning.AdvertisingLockIdsMatchResponse
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface AugustRESTApi {

    @POST("locks/advertising-lockids-match")
    suspend fun advertisingLockIdsMatch(@Body params: AdvertisingLockIdsMatchParams): Response<AdvertisingLockIdsMatchResponse>

    @GET("/locks/{lockID}/credentials")
    suspend fun getCredentials(
        @Path("lockID") lockId: String?,
        @Query("type") type: Credential.Type?
    ): Response<Map<Credential.State, List<CredentialData>>>

    /**
     * The path segments must not be null; both Path values are non-nullable here.
     */
    @GET("/locks/{lockID}/users/{otherUserID}/credential")
    suspend fun getOrGenerateCredentialForUser(
        @Path("lockID") lockId: String,
        @Path("otherUserID") otherUserId: String,
        @Query("type") type: Credential.Type
    ): Response<GetOrGenerateCredentialAndSlotForUserResponse>

    @POST("/houses")
    suspend fun createHouse(@Body params: CreateHouseParams): Response<CreateHouseResponse>

    /**
     * The response groups credentials by Credential.State, the same shape getCredentials returns.
     */
    @PUT("/locks/{lockID}/users/{otherUserID}/credentials")
    suspend fun updateCredential(
        @Path("lockID") lockId: String,
        @Path("otherUserID") otherUserId: String,
        @Body update: UpdateCredentialRequestBody
    ): Response<Map<Credential.State, List<CredentialData>>>

    /**
     * The interceptor reads accept-version from the original request, so this value is sent in
     * place of the default 0.0.1.
     */
    @GET("houses/{houseID}/activities")
    suspend fun getHouseActivities(
        @Header("accept-version") version: String,
        @Path("houseID") houseID: String,
        @Query("end") end: String
    ): Response<JsonObject>

    @GET("houses/{houseId}/manageduser/{userId}")
    suspend fun getUserAccessibleDevices(
        @Path("houseId") houseId: String,
        @Path("userId") userId: String
    ): Response<ManagedUserData>

    /**
     * A non-2xx status throws HttpException instead of returning a Response.
     */
    @PUT("locks/getlockrands/{lockID}")
    suspend fun finalizeSecureConnectionAndWait(@Path("lockID") lockID: String, @Body body: Map<String, String>): FinalizeSecureConnectionResponse

    /**
     * When intent is null, the intent query parameter is left out.
     */
    @PUT("locks/initiatecomm/{lockID}")
    suspend fun beginSecureConnectionAndWait(
        @Path("lockID") lockID: String,
        @Query("intent") intent: String?,
        @Body body: Map<String, String>
    ): BeginSecureConnectionResponse

    @POST("locks/log/{lockID}/lockdata")
    suspend fun postLockEventDataAndWait(@Path("lockID") lockID: String, @Body json: JsonObject): Response<Void>

    @PUT("locks/usage/{lockID}")
    suspend fun logLockOperation(@Path("lockID") lockID: String, @Body body: Map<String, String>): Response<JsonObject>

    @PUT("locks/{lockID}/offlinekeys/{action}")
    suspend fun putDidUpdateOfflineKeyAndWait(@Path("lockID") lockID: String, @Path("action") action: String, @Body offlineKey: OfflineKey): Response<JsonObject>

    @PUT("locks/{lockID}")
    suspend fun updateLockData(@Path("lockID") lockID: String, @Body body: JsonObject): Response<GetLockResponseBody>

    @PUT("locks/{lockID}/timezone")
    suspend fun updateLockTimeZone(@Path("lockID") lockID: String, @Body body: JsonObject): Response<TimeZoneOffsets>

    /**
     * The interceptor keeps this header value instead of its 0.0.1 default.
     */
    @GET("locks/{lockID}")
    @Headers("accept-version:2.0.0")
    suspend fun getLockData(@Path("lockID") lockID: String): Response<GetLockResponseBody>

    @GET("/keypads/{keypadId}")
    suspend fun getKeypadInfo(@Path("keypadId") keypadId: String): Response<GetKeypadResponseBody>

    /**
     * The fixed mergeDuplicates=true stays in the URL, and each QueryMap entry is appended after
     * it.
     */
    @GET("/houses/{houseID}/guestlist?mergeDuplicates=true")
    suspend fun getHouseGuestListMap(
        @Path("houseID") houseID: String,
        @QueryMap additionalIconTypes: Map<String, String>
    ): Response<Map<String, List<HouseUserData>>>

    @GET("houses/{houseID}")
    suspend fun getHouseData(@Path("houseID") houseID: String): Response<HouseData>

    @GET("users/houses/mine")
    suspend fun getHousesData(): Response<List<HouseData>>

    @GET("devices/capabilities")
    suspend fun getDeviceCapabilities(
        @Query("deviceType") deviceType: String,
        @QueryMap deviceIdentifierQuery: Map<String, String>
    ): Response<DeviceCapabilitiesResponse>

    /**
     * The trailing slash is kept, so the request goes to locks/{id}/firmware/ with the map entries
     * as query parameters.
     */
    @GET("locks/{lockID}/firmware/")
    suspend fun getFirmwareUpdateInfo(@Path("lockID") lockID: String, @QueryMap chipsetAndVersion: Map<String, String>): Response<FirmwareUpdateInfoResponse>

    @GET("users/locks/mine")
    suspend fun getLocksData(): Response<JsonObject>

    @GET("users/{userID}")
    suspend fun getUserData(@Path("userID") userID: String): Response<UserData>

    /*
     * This endpoint overrides the accept-version header value.
     */
    @Headers("Accept-Version:2.0.0")
    @POST("/locks")
    suspend fun addLockToHouse(@Body body: AddLockToHouseParams): Response<LockInfoResponse>

    @GET("users/me")
    suspend fun getCurrentUser(): Response<UserData>

    @POST("homins/token")
    suspend fun exchangeAccessToken(@Body tokenItem: AccessTokenParams): Response<AccessTokenResponse>

    @POST("unverifiedusers")
    suspend fun createUnverifiedPinTypeCredential(
        @Body body: CreateUnverifiedUserPinTypeCredentialRequestBody
    ): Response<CredentialData>

    /**
     * soft=1 is part of the path string, which is the only difference from hardFactoryReset.
     */
    @DELETE("locks/{lockID}?soft=1")
    suspend fun softFactoryReset(@Path("lockID") lockID: String): Response<FactoryResetResponse>

    @DELETE("locks/{lockID}")
    suspend fun hardFactoryReset(@Path("lockID") lockID: String): Response<FactoryResetResponse>

    @DELETE("houses/{houseID}/{userID}")
    suspend fun removeUserFromHouse(@Path("userID") userID: String, @Path("houseID") houseID: String): Response<RemoveUserResponse>

    @DELETE("locks/{lockID}/{userID}")
    suspend fun removeUserFromLock(@Path("userID") userID: String?, @Path("lockID") lockID: String?): Response<JsonObject>

    /**
     * The arguments are bound by name into adduser/{lockID}/{otherUserID}/{type}; none may be null
     * at call time.
     */
    @PUT("locks/adduser/{lockID}/{otherUserID}/{type}")
    suspend fun addUserToLock(
        @Path("otherUserID") userID: String?,
        @Path("lockID") lockID: String?,
        @Path("type") type: String?,
        @Body body: Map<String, String>
    ): Response<JsonObject>

    @PUT("locks/{lockID}/{otherUserId}/{type}")
    suspend fun changeUserAccessTypeForLock(
        @Path("lockID") lockID: String,
        @Path("otherUserId") userID: String,
        @Path("type") type: String,
        @Body jsonObject: JsonObject
    ): Response<JsonObject>

    @POST("rules/rulewithuser/{lockID}/{userID}")
    suspend fun createRuleForLockUser(
        @Path("lockID") lockID: String,
        @Path("userID") userID: String,
        @Body body: JsonObject
    ): Response<JsonObject>

    /**
     * Gson parses a Response<Any> body into generic maps, lists, strings, numbers or booleans.
     */
    @DELETE("rules/{ruleID}/{userID}")
    suspend fun removeUserFromRule(@Path("ruleID") ruleID: String, @Path("userID") userID: String): Response<Any>
}
