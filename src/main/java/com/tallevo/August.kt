package com.tallevo

import android.content.Context
import androidx.core.util.PatternsCompat
import com.tallevo.ble.connection.LockConnection
import com.tallevo.ble2.AugustBluetoothManager
import com.tallevo.data.ActivityFeedRepo
import com.tallevo.data.CredentialsRepo
import com.tallevo.data.HouseRepo
import com.tallevo.data.PermissionsMutator
import com.tallevo.data.RemoteDataRepo
import com.tallevo.data.fingerPrint.Register400FingerPrintManager
import com.tallevo.model.Lock
import com.tallevo.network.AugustRESTAdapter
import com.tallevo.network.AugustRESTClient
import com.tallevo.partner.PartnerRepo
import com.tallevo.provisioning.LockProvisioningScanner
import com.tallevo.provisioning.ProvisioningManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Process-wide singleton. init supplies the context and Bluetooth manager, and setConfiguration
 * builds the network repos. Most getters need setConfiguration to have run first.
 */
object August : AugustInterface {

    private lateinit var ble: AugustBluetoothManager
    private lateinit var remote: RemoteDataRepo
    private lateinit var activityFeed: ActivityFeedRepo
    private lateinit var _houseRepo: HouseRepo
    private lateinit var partner: PartnerRepo
    private lateinit var _permissionsMutator: PermissionsMutator
    private lateinit var _credentialsRepo: CredentialsRepo
    private var environment: EnvironmentConfiguration? = null

    internal var applicationContext: Context? = null

    internal var debugMode = false

    /**
     * Perform the required low level initialization. NOTE: setConfiguration must be run before any
     * SDK features are available.
     *
     * @param context The context of the SDK.
     */
    internal fun init(context: Context) {
        // A second call returns here, so the first context and Bluetooth manager are kept.
        if (applicationContext != null) {
            return
        }

        synchronized(this) {
            // Holds the application context rather than the caller's, so a short-lived Activity is
            // not retained by this singleton.
            applicationContext = context.applicationContext
            ble = AugustBluetoothManager.createInstance(applicationContext)
        }
    }

    /**
     * @param apiRoot  URL Endpoint
     * @param apiKey   Api Key
     * @param pubKey   Public Key
     * @param debugMode True logs are enabled. False otherwise. Generally this should not be enabled in production apps
     */
    @Deprecated(
        level = DeprecationLevel.WARNING,
        message = "This api will be removed in a future release. The SDK now uses androidx startup initializer " +
                "and there's no need to pass the context anymore." +
                "The SDK will be initialized upon process startup, you will only need to pass the desired configuration via " +
                "setConfiguration(environment, debugMode, tokenExpiredCallback)." +
                "Check migrations for more info.",
        replaceWith = ReplaceWith("setConfiguration(environment, debugMode, tokenExpiredCallback)",
            "com.tallevo.EnvironmentConfiguration"),
    )
    fun init(
        context: Context,
        apiRoot: String,
        apiKey: String,
        pubKey: String,
        debugMode: Boolean,
        accessToken: String?,
        tokenExpiredCallback: () -> Unit = {},
    ) {
        // Runs first so the Bluetooth manager exists before configuration.
        init(context)
        setConfiguration(EnvironmentConfiguration(apiRoot, apiKey, pubKey, accessToken), debugMode, tokenExpiredCallback)
    }

    /**
     * Configure network requests for SDK data communication.
     *
     * @param environment the backend environment configuration required for authenticating api calls.
     * @param debugMode enable or disable debug mode for verbosely logging operations.
     * @param tokenExpiredCallback is used to signal to the Application the the access token
     *        is no longer valid. (Likely from the response code 401). NOTE: The application
     *        needs to provide a valid access token when this happens.
     */
    fun setConfiguration(
        environment: EnvironmentConfiguration,
        debugMode: Boolean = false,
        tokenExpiredCallback: () -> Unit = {},
    ) {
        // Uses the same lock as init, so debugMode and the network objects are set together.
        synchronized(this) {
            this.debugMode = debugMode
            this.setNetworkConfiguration(environment, tokenExpiredCallback)
        }
    }

    /**
     * Update the access token needed for network requests with the provided parameter.
     * @param accessToken the new access token to use in SDK Api calls.
     */
    fun updateAccessToken(accessToken: String?) {
        // Only the token changes; apiRoot, apiKey and pubKey are kept. Does nothing while
        // environment is still null.
        environment = environment?.copy(
            accessToken = accessToken,
        )
    }

    /**
     * Remote data calls for managing remote entities (locks, doorbells, etc).
     */
    val remoteRepo: RemoteDataRepo
        get() {
            // environment is non-null only once setConfiguration has run.
            checkInitialized()
            return remote
        }

    /**
     * Manager to claim new lock owned by user
     */
    val provisioningManager: ProvisioningManager
        get() = ProvisioningManager(LockProvisioningScanner(), remoteRepo, Dispatchers.IO)

    /**
     * Obtain activity feed for users locks.
     */
    val activityFeedRepo: ActivityFeedRepo
        get() {
            checkInitialized()
            return activityFeed
        }

    /**
     * Manager for registering 400 User Fingerprint
     */
    @Suppress("HardCodedStringLiteral")
    fun getRegister400FingerprintManager(mLockConnection: LockConnection, mLock: Lock, userID: String, dispatcher: CoroutineDispatcher) : Register400FingerPrintManager {
        // Has no checkInitialized guard. Before setConfiguration, reading _credentialsRepo throws
        // UninitializedPropertyAccessException.
        return Register400FingerPrintManager(mLock, _credentialsRepo, userID, mLockConnection, dispatcher)
    }

    /**
     * Use the HouseRepo to retrieve houses and manage houses.
     */
    val houseRepo: HouseRepo
        get() {
            checkInitialized()
            return _houseRepo
        }

    /**
     * Use the PermissionRepo to retrieve, create, update and delete permissions.
     */
    val permissionsMutator: PermissionsMutator
        get() {
            checkInitialized()
            return _permissionsMutator
        }

    /**
     * Methods to retrieve, manage, and use Credentials
     */
    val credentialsRepo: CredentialsRepo
        get() {
            checkInitialized()
            return _credentialsRepo
        }

    /**
     * Module for source bluetooth connectivity for Augus devices.
     */
    val augustBluetoothManager: AugustBluetoothManager
        get() {
            // ble is created by init, but this getter still requires setConfiguration.
            checkInitialized()
            return ble
        }

    /**
     * Module for partner integrations and partner specific operations.
     */
    val partnerRepo: PartnerRepo
        get() {
            checkInitialized()
            return partner
        }

    internal val accessToken: String?
        get() = environment?.accessToken

    internal val apiKey: String?
        get() = environment?.apiKey

    /**
     * @param environment the environment configuration for network requests to the API
     * @param tokenExpiredCallback is used to signal to the Application that the access token
     *          is no longer valid. (Likely from the response code 401). NOTE: The application
     *          needs to provide a valid access token when this happens.
     */
    private fun setNetworkConfiguration(environment: EnvironmentConfiguration, tokenExpiredCallback: () -> Unit = {}) {
        // Assigned before the checks below, so it stays set even when one of them throws.
        this.environment = environment
        val apiRoot = environment.apiRoot
        // An empty apiKey is rejected in every build type.
        if (environment.apiKey.isEmpty()) throw IllegalStateException("There is no apiKey provided")
        if (!BuildConfig.DEBUG) {
            if (apiRoot.isEmpty() || !PatternsCompat.WEB_URL.matcher(apiRoot).matches() || !apiRoot.startsWith("https://")) {
                throw IllegalStateException("There is no api root provided")
            }
        }

        // Any failure building the adapter or client is rethrown as IllegalStateException, without
        // the original exception as its cause.
        val client = try {
            val adapter = AugustRESTAdapter.Builder(apiRoot, environment.apiKey, environment.pubKey, Version.version(), tokenExpiredCallback)
            AugustRESTClient(AugustRESTAdapter.createClient(adapter))
        } catch (e: Exception) {
            throw IllegalStateException("Please check the param of apiRoot")
        }

        // All repos share one client. A later setConfiguration replaces them, and references taken
        // earlier keep the old client.
        remote = RemoteDataRepo(client)
        activityFeed = ActivityFeedRepo(client)
        _houseRepo = HouseRepo(client)
        _permissionsMutator = PermissionsMutator(client)
        _credentialsRepo = CredentialsRepo(client)
        // Assigned as a shared instance, not built from client.
        partner = PartnerRepo
    }

    @Throws(IllegalArgumentException::class)
    private fun checkInitialized() {
        if (environment == null) {
            throw IllegalStateException("Not initialized. Did you forget to call ")
        }
    }

    val SDKVersion: String
        get() = "null"
}
