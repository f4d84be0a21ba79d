/*
 * Runs a home-screen widget that lets a signed-in user start a timed BLE credential scan.
 * Broadcasts arrive at onReceive. An update broadcast is sent again as a reload action, and the
 * reload checks stored authentication and runs a current-user GraphQL query. The query result
 * picks one of three RemoteViews builders: login prompt, not available, or start/disabled button.
 * The start action comes from the button's PendingIntent: it unlocks the secure store with the
 * stored user id and loads the credential, then starts BleService and a 20-second countdown that
 * stops the service at the end.
 */
package com.dorritro.access.widget

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.CountDownTimer
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.dorritro.access.MainActivity
import com.dorritro.access.MainApplication
import com.dorritro.access.R
import com.dorritro.access.chirpReaderSdkModule.UiState
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.service.BleService
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.Credential
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.Identity
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.ReadRange
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.ServerIdentity
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.BtLatch
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.BtLatchType
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.SecureStore
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.UiEvent
import com.dorritro.access.graphql.CurrentUserQuery
import com.dorritro.access.utils.ApolloUtils
import com.dorritro.access.utils.GuardedCall

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChirpSmartFobWidget : AppWidgetProvider() {
    /**
     * Custom intent actions this provider sends to itself. START_SMART_FOB_INTENT's value differs
     * from its name, so match on the constant, not on a literal string.
     */
    object Constant {
        const val RELOAD_SMART_FOB_WIDGET = "RELOAD_SMART_FOB_WIDGET"
        const val START_SMART_FOB_INTENT = "START_SMART_FOB_BLE_SERVICE"
    }

    /**
     * Set only when the start action launches BleService. The countdown's onFinish and onDisabled
     * stop the service through it, and it stays null on any instance that did not start the
     * service.
     */
    var serviceIntent: Intent? = null

    companion object {
        /**
         * Kept in the companion because each broadcast may reach a new provider instance. It
         * remembers the instance registered with EventBus, so onDisabled unregisters that same
         * object rather than the instance handling the disable broadcast.
         */
        private var eventSubscriber: ChirpSmartFobWidget? = null
    }

    /**
     * Looks up every placed instance of this widget through the manager, so actions without
     * widget-id extras can still refresh them all.
     */
    private fun getAppWidgetIds(context: Context): IntArray {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        return appWidgetManager.getAppWidgetIds(
            ComponentName(context, ChirpSmartFobWidget::class.java)
        )
    }

    /**
     * Pushes the bare layout, with no text or click changes, for the ids the framework passes; a
     * reload broadcast later fills in the real state.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        val views = RemoteViews(context.packageName, R.layout.chirp_smart_fob_widget)
        updateWidgetState(context, appWidgetManager, appWidgetIds, views)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }


    /**
     * Opens the secure store with the PIN bytes, creating it on first use. It then loads identity,
     * credential, read range and server identity into their holders and returns true once loading
     * finishes. Exceptions from the store calls propagate to the caller.
     */
    private fun prepareMobileKeyService(context: Context, pin: String): Boolean {
        val pinBytes = pin.toByteArray()
        if (!SecureStore.exists(context)) {
            SecureStore.initializeStore(context, pinBytes)
            SecureStore.unlock(context, pinBytes)
        } else {
            SecureStore.unlock(context, pinBytes)
            // If the unlocked store fails validation, the store and saved credential are wiped and
            // a new store is created with the same PIN. The loads below then start from that newly
            // initialised store.
            if (!SecureStore.validate(context)) {
                SecureStore.clear(context)
                Credential.delete(context)
                SecureStore.initializeStore(context, pinBytes)
            }
        }
        // These loads need the store unlocked or reinitialised above, so they must stay after the
        // branch.
        Identity.loadup(context)
        Credential.loadup(context)
        ReadRange.load(context)
        ServerIdentity.loadup(context)
        return true
    }

    /**
     * Called by EventBus on the main thread for each posted UiEvent while an instance is
     * registered, between onEnabled and onDisabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUiEvent(event: UiEvent) {
        when (event.state) {
            UiState.CONTACTING_SERVER -> {
            }
            UiState.SERVER_ERR -> {
            }
            UiState.NFC_ACTIVE, UiState.NFC_ERR -> {
            }
            UiState.BLE_DISABLED -> {
            }
            UiState.BLE_IDLE -> {
            }
            UiState.BLE_IN_RANGE, UiState.BLE_TRANSACTION -> {
            }
            UiState.BLE_SUCCESS, UiState.BLE_ERR -> {
            }
            UiState.NEARBY_READERS -> {
            }
            else -> {}
        }
    }

    /**
     * Runs when the first widget of this kind is placed. It registers this instance and records it
     * so it can be unregistered later.
     */
    override fun onEnabled(context: Context) {
        EventBus.getDefault().register(this)
        eventSubscriber = this
    }

    override fun onDisabled(context: Context) {
        // Stops the scan service only when it is running and this instance holds the intent that
        // started it.
        if (BleService.isRunning) {
            serviceIntent?.let {
                context.stopService(it)
            }
        }
        eventSubscriber?.let { EventBus.getDefault().unregister(it) }
        eventSubscriber = null
    }

    /**
     * Every branch uses the ids of all placed widgets rather than ids from the intent extras, so
     * each view change applies to all instances.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = getAppWidgetIds(context)
        when (intent?.action) {
            // The system update is turned into a RELOAD broadcast to this provider, which does the
            // auth and network work. super.onReceive below still dispatches onUpdate for this same
            // broadcast.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val widgetUpdateIntent = Intent(context, ChirpSmartFobWidget::class.java)
                widgetUpdateIntent.action = Constant.RELOAD_SMART_FOB_WIDGET
                context.sendBroadcast(widgetUpdateIntent)
            }

            Constant.RELOAD_SMART_FOB_WIDGET -> {
                // Without stored authentication, no query is sent and the login view is shown.
                if (!WidgetUtils.isAuthenticated(context)) { // show login button widget
                    updateWidgetState(
                        context,
                        appWidgetManager,
                        appWidgetIds,
                        getUnauthenticatedView(context)
                    )
                    return
                }
                val mainApplication = (context.applicationContext as MainApplication)
                // setupApolloClient runs before the client is read, so the query uses whichever
                // client it leaves on the application.
                mainApplication.setupApolloClient()
                val graphQLClient = mainApplication.apolloClient
                val currentUserQuery =
                    GuardedCall(context, graphQLClient) { graphQLClient.query(CurrentUserQuery.builder().build()) }
                // The callback runs after onReceive has returned, so the widget keeps its previous
                // look until a view is chosen here.
                currentUserQuery.dispatch(object : ApolloCall.Callback<CurrentUserQuery.Data>() {
                    override fun onResponse(response: Response<CurrentUserQuery.Data>) {
                        // Only an UNAUTHENTICATED error code clears the stored login and shows the
                        // login view. Any other error returns early and leaves the widget as it
                        // was.
                        if (response.hasErrors()) {
                            if (ApolloUtils.getApolloCode(response) == "UNAUTHENTICATED") {
                                WidgetUtils.clearAuthentication(context)
                                updateWidgetState(
                                    context,
                                    appWidgetManager,
                                    appWidgetIds,
                                    getUnauthenticatedView(context)
                                ) // show login button widget
                            }
                            return
                        }
                        val data = response.data()

                        val assignedAccessKeys = data?.currentUser()?.assignedAccessKeys()
                        // Keeps only assigned keys whose property has the GATEWAY_ACCESS_MANAGER
                        // feature flag. For example, three keys with only one flagged give a
                        // one-element list, and the button view is shown.
                        val enhancerSites = assignedAccessKeys?.filter { accessKeyFragment ->
                            accessKeyFragment.fragments().accessKeyFragment().property()
                                .featureFlags().contains("GATEWAY_ACCESS_MANAGER")
                        }

                        // A null user, a null key list or no flagged keys all lead to the
                        // not-available view.
                        if(enhancerSites.isNullOrEmpty()) {
                            updateWidgetState(
                                context,
                                appWidgetManager,
                                appWidgetIds,
                                getEnhancerSitesView(context)
                            ) // show "site not found widget"
                            return
                        }

                        updateWidgetState(
                            context,
                            appWidgetManager,
                            appWidgetIds,
                            getSmartFobWidgetView(context)
                        ) // show enable/disable widget
                    }

                    // On a failed call the login view is shown, but the stored authentication is
                    // not cleared.
                    override fun onFailure(e: ApolloException) { // show login button widget
                        updateWidgetState(
                            context,
                            appWidgetManager,
                            appWidgetIds,
                            getUnauthenticatedView(context)
                        )
                        e.printStackTrace()
                    }
                })
            }

            Constant.START_SMART_FOB_INTENT -> {
                // A running service means a scan is already under way, so repeated taps are
                // ignored.
                if (BleService.isRunning) return
                // The chirp user id serves as the PIN that unlocks or creates the secure store.
                val chirpUserId = WidgetUtils.getChirpUserId(context)
                // Check that a card is available and location permission is granted
                if (prepareMobileKeyService(context, chirpUserId)) {
                    // The scan starts only with a stored credential that has non-empty card
                    // display text and with fine-location permission. Otherwise the tap changes
                    // nothing visible.
                    if (Credential.exists()) {
                        if (Credential.cardDisplay.isNotEmpty()) {
                            val locationPermissionGranted = ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED

                            if (locationPermissionGranted) {
                                // Records in BtLatch that the location permission is granted,
                                // before the service is started.
                                BtLatch.set(BtLatchType.PERMISSION, true)
                                if (!BleService.isRunning) {
                                    serviceIntent = Intent(context, BleService::class.java)
                                    // From Android O a background start must be a
                                    // foreground-service start, after which the service must call
                                    // startForeground within a short window.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        context.startForegroundService(serviceIntent)
                                    } else {
                                        context.startService(serviceIntent)
                                    }
                                    // Show a scanning countdown, then stop the BLE service
                                    object : CountDownTimer(20000, 1000) {
                                        /**
                                         * Rebuilds the whole layout each second with the scanning
                                         * text plus the remaining seconds. For example,
                                         * millisUntilFinished of 19400 gives 19400 / 1000 = 19,
                                         * and 19 % 60 = 19, so the text ends in 19.
                                         */
                                        override fun onTick(millisUntilFinished: Long) {
                                            val updatedViews =
                                                RemoteViews(context.packageName, R.layout.chirp_smart_fob_widget)
                                            updatedViews.setTextViewText(
                                                R.id.smartFobWidgetTextView,
                                                context.getString(R.string.smart_fob_is_scanning) + " ${millisUntilFinished / 1000 % 60}"
                                            )
                                            updateWidgetState(
                                                context,
                                                appWidgetManager,
                                                appWidgetIds,
                                                updatedViews
                                            )
                                        }

                                        /**
                                         * After 20 seconds, stops the service through
                                         * serviceIntent and restores the default text on a freshly
                                         * built layout.
                                         */
                                        override fun onFinish() {
                                            context.stopService(serviceIntent)
                                            val updatedViews =
                                                RemoteViews(context.packageName, R.layout.chirp_smart_fob_widget)
                                            updatedViews.setTextViewText(
                                                R.id.smartFobWidgetTextView,
                                                context.getString(R.string.smart_fob_default)
                                            )
                                            updateWidgetState(
                                                context,
                                                appWidgetManager,
                                                appWidgetIds,
                                                updatedViews
                                            )
                                        }
                                    }.start()
                                }
                            }
                        }
                    }
                }
            }
        }
        // Lets AppWidgetProvider dispatch its standard callbacks, such as onUpdate, onEnabled and
        // onDisabled, for system actions. The base class ignores the custom actions.
        super.onReceive(context, intent)
    }



    private fun getActivityIntent(context: Context): Intent {
        return Intent(context, MainActivity::class.java) // open app
    }

    /**
     * Login-prompt view: the label asks the user to log in and the button opens MainActivity. The
     * pending intent is marked immutable from Android S, where mutability must be declared.
     */
    internal fun getUnauthenticatedView(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.chirp_smart_fob_widget)
        views.setTextViewText(R.id.smartFobWidgetTextView, context.getString(R.string.login_text))
        views.setOnClickPendingIntent(
            R.id.smartFobButton, PendingIntent.getActivity(
                context,
                0,
                getActivityIntent(context),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
            )
        )
        return views
    }

    /**
     * Shown when the user has no key with the gateway flag. Like the login view, the button opens
     * MainActivity with request code 0 and an equal intent, so both views resolve to the same
     * PendingIntent.
     */
    internal fun getEnhancerSitesView(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.chirp_smart_fob_widget)
        views.setTextViewText(
            R.id.smartFobWidgetTextView,
            context.getString(R.string.smart_fob_not_available)
        )
        views.setOnClickPendingIntent(
            R.id.smartFobButton, PendingIntent.getActivity(
                context,
                0,
                getActivityIntent(context),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
            )
        )
        return views
    }

    /**
     * Chooses between the start button and the disabled message from the stored smart fob setting.
     * Any value other than ENABLED gives the disabled view.
     */
    internal fun getSmartFobWidgetView(context: Context): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.chirp_smart_fob_widget)
        val smartFobState = WidgetUtils.isSmartFobEnable(context)
        val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        if(smartFobState == "ENABLED") { // show enable widget
            val smartFobText = context.getString(R.string.smart_fob_default)
            views.setTextViewText(R.id.smartFobWidgetTextView, smartFobText)
            // A tap broadcasts START_SMART_FOB_INTENT explicitly to this provider, and onReceive
            // handles it by starting the scan.
            views.setOnClickPendingIntent(R.id.smartFobButton, PendingIntent.getBroadcast(context,
                0,
                Intent(Constant.START_SMART_FOB_INTENT, null, context, ChirpSmartFobWidget::class.java),
                flags
            ))
        }
        else { // show disable widget
            val smartFobText = context.getString(R.string.smart_fob_disabled)
            val intent = Intent(context, MainActivity::class.java)
            views.setTextViewText(R.id.smartFobWidgetTextView, smartFobText)
            // In the disabled state a tap opens MainActivity instead of starting a scan.
            views.setOnClickPendingIntent(
                R.id.smartFobButton,
                PendingIntent.getActivity(context, 0, intent, flags)) // open app
        }
        return views
    }
}
