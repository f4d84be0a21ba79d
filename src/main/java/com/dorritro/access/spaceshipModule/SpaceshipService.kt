/*
 * Runs a bound and started Android service that watches Bluetooth beacon regions and unlocks
 * access points when the phone is close enough to one. Beacon lists come in through start-command
 * extras or the bridge methods, are grouped into the accessPoints map, and each beacon becomes a
 * monitored region keyed by its uuid+major+minor string. When the monitor notifier reports that a
 * region is inside, it starts ranging that beacon. The range notifier then checks signal strength
 * and timetable, fires a GraphQL unlock, sends a React event and vibrates. onCreate must run
 * before any other method, and setContext must be called before an unlock succeeds, because both
 * fill lateinit fields.
 */
package com.dorritro.access.spaceshipModule

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import com.apollographql.apollo.ApolloClient
import com.dorritro.access.MainApplication
import com.dorritro.access.graphql.type.UnlockMethod
import com.dorritro.access.spaceshipModule.utils.createNotification
import com.dorritro.access.spaceshipModule.utils.createNotificationChannel
import com.dorritro.access.spaceshipModule.utils.from
import com.dorritro.access.spaceshipModule.utils.unlockAccessPointSpaceship
import com.dorritro.access.spaceshipModule.utils.vibrate
import com.dorritro.access.utils.sendEvent
import com.dorritro.access.widget.WidgetUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

class SpaceshipService : Service() {
    private val binder: IBinder = LocalBinder()
    /**
     * The only stored state. Entries are keyed by access point id. syncBeacons replaces the whole
     * map, while the add and remove methods change single entries.
     */
    private var accessPoints: MutableMap<AccessPointId, AccessPoint> = mutableMapOf()
    /**
     * Set only through setContext. sendAccessPointStatus reads it, so a successful unlock before
     * setContext throws UninitializedPropertyAccessException.
     */
    private lateinit var reactContext: ReactApplicationContext
    private lateinit var beaconManager: BeaconManager
    private lateinit var monitorNotifier: MonitorNotifier
    private lateinit var rangeNotifier: RangeNotifier
    private lateinit var apolloClient: ApolloClient

    /**
     * Rebuilt on every read by flattening all access points' beacons and rekeying them by the same
     * string used as region uniqueId, so notifier callbacks can find a beacon from its region.
     * Duplicate keys keep the last entry.
     */
    private val beacons: BeaconMap
        get() = accessPoints.flatMap { it.value.beacons.entries }.map { getBeaconIdentifier(it.value) to it.value }.toMap()

    private fun v(message: String) {
        Log.v("SpaceshipService", message)
    }

    fun e(message: String) {
        Log.e("SpaceshipService", message)
    }

    //************************************** Service Lifecycle **************************************//
    override fun onBind(intent: Intent): IBinder {
        v("onBind")

        return binder
    }

    override fun onCreate() {
        v("onCreate")

        super.onCreate()
        beaconManager = BeaconManager.getInstanceForApplication(this)
        monitorNotifier = createMonitorNotifier()
        rangeNotifier = createRangeNotifier()
        // The three identifier fields in this layout feed id1, id2 and id3, which the range
        // notifier reads as uuid, major and minor.
        beaconManager.beaconParsers.add(BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        val mainApplication = application as MainApplication

        // The GraphQL client is shared from the application rather than built per service.
        apolloClient = mainApplication.apolloClient
    }

    override fun onDestroy() {
        v("onDestroy")

        super.onDestroy()
        // Stops every beacon still in accessPoints and drops the notifiers when the system tears
        // the service down.
        cleanUp()
    }
    //************************************** Service Lifecycle **************************************//

    //************************************** React Native Bridge Methods **************************************//
    fun setContext(context: ReactApplicationContext) {
        reactContext = context
    }

    /**
     * The order matters. The old monitored regions are read and the old beacons stopped while
     * accessPoints still holds them, since the beacons getter derives from that map. The remaining
     * monitored regions are also stopped. Only then is the map replaced and monitoring restarted.
     */
    fun syncBeacons(newBeacons: List<Beacon>) {
        val regions = beaconManager.monitoredRegions

        stopBeacons(beacons.values.toList())
        stopMonitoringRegions(regions)
        accessPoints = from(newBeacons).toMutableMap()
        startMonitoringBeacons(newBeacons)
    }

    /**
     * Starts monitoring before the map merge. put replaces any existing AccessPoint that has the
     * same id.
     */
    fun addBeaconsToMonitor(beacons: List<Beacon>) {
        startMonitoringBeacons(beacons)

        val newAccessPoints = from(beacons)

        newAccessPoints.forEach { accessPoints.put(it.key, it.value) }
    }

    /**
     * Removes the entire access point for each beacon's id, including any other beacons grouped
     * under it.
     */
    fun removeMonitoredBeacons(beacons: List<Beacon>) {
        stopBeacons(beacons)

        beacons.forEach {
            if (accessPoints.containsKey(it.accessPointId)) {
                accessPoints.remove(it.accessPointId)
            }
        }
    }

    /**
     * Stops monitoring and foreground state, then asks the system to stop the service, after which
     * onDestroy runs cleanUp again.
     */
    fun stop() {
        cleanUp()
        stopSelf()
    }
    //************************************** React Native Bridge Methods **************************************//

    private fun cleanUp() {
        // accessPoints is left intact, and stopForeground(true) also removes the notification
        // posted in setNotificationFrom.
        stopBeacons(beacons.values.toList())
        removeNotifiers()
        stopForeground(true)
    }

    private fun stopBeacons(beacons: List<Beacon>) {
        beacons.forEach {
            stopRanging(it)
            stopMonitoring(it)
        }
    }

    //************************************** Beacon Monitoring and Ranges Notifiers **************************************//
    private fun startMonitoringBeacons(beacons: List<Beacon>) {
        beacons.forEach { startMonitoring(it) }
    }

    private fun startMonitoringBeacons() {
        v("startMonitoringBeacons")

        this.beacons.forEach { startMonitoring(it.value) }
    }

    private fun createRegion(regionId: String, uuid: String, major: Int, minor: Int): Region {
        // The uuid string is parsed into an identifier and major and minor become integer
        // identifiers. Regions are matched by uniqueId, so start and stop calls must build the
        // same id.
        return Region(regionId, Identifier.parse(uuid), Identifier.fromInt(major), Identifier.fromInt(minor))
    }

    private fun createMonitorNotifier(): MonitorNotifier {
        return object : MonitorNotifier {
            override fun didEnterRegion(region: Region) {
                v("didEnterRegion: " + region.uniqueId);
            }

            override fun didExitRegion(region: Region) {
                v("didExitRegion: " + region.uniqueId);
            }

            override fun didDetermineStateForRegion(state: Int, region: Region) {
                // Relies on RegionState.INSIDE having the ordinal that equals the integer the
                // library passes for the inside state.
                val isInside = state == RegionState.INSIDE.ordinal

                v("didDetermineStateForRegion: uuid: ${region.uniqueId}, state: ${if (isInside) "INSIDE" else "OUTSIDE"}")

                // Regions whose id is no longer in accessPoints are ignored, so a removed beacon
                // never starts ranging.
                val beacon = beacons[region.uniqueId]

                if (beacon != null) {
                    if (isInside) {
                        startRanging(beacon)
                    } else {
                        stopRanging(beacon)
                    }
                }
            }
        }
    }

    private fun createRangeNotifier(): RangeNotifier {
        // The lambda parameter shadows the beacons property, which is why the lookup below goes
        // through this.beacons.
        return RangeNotifier { beacons, _ ->
            if (beacons.isNotEmpty()) {
                beacons.forEach {

                    // Rebuilds the map key from the sighting. The key only matches when the stored
                    // uuid string has the same form as UUID.toString, followed by major and minor
                    // written as decimal numbers.
                    val beacon = this.beacons[it.id1.toUuid().toString() + it.id2.toInt() + it.id3.toInt()]

                    if (beacon != null) {
                        val accessPoint = accessPoints[beacon.accessPointId]

                        if (accessPoint != null) {
                            // RSSI is a negative signal strength. For example, -60 gives 60, which
                            // is in range and unlocks. -80 gives 80 and 0 gives 0, and neither
                            // does.
                            val proximity = Math.abs(it.rssi)
                            val has247AccessProp = beacon.has247StaffAccess

                            val shouldUnlock = proximity in 1..75

                            // dispatched blocks repeat unlocks for the same access point while a
                            // request is in flight and during the cooldown that follows success.
                            if (shouldUnlock && !accessPoint.dispatched) {
                                // The timetable is enforced only when it is non-empty and the
                                // beacon lacks 24/7 staff access. Every other in-range case
                                // unlocks at once.
                                val hasTimetable = beacon.timetable != null && beacon.timetable.isNotEmpty()

                                if (hasTimetable && !has247AccessProp) {
                                    // The date is computed in the beacon's own timezone so the
                                    // timetable check uses local time at the door.
                                    val currentDate =
                                        WidgetUtils.currentDate(beacon.timezone)

                                    if (WidgetUtils.isAccessPointDateAllowedInTimetable(
                                            currentDate,
                                            beacon.timetable
                                        )
                                    ) {
                                        unlockAccessPoint(accessPoint)
                                    }
                                } else {
                                    unlockAccessPoint(accessPoint)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    //************************************** Beacon Monitoring and Ranges Notifiers **************************************//

    //************************************** Dispose Helpers **************************************//
    private fun removeNotifiers() {
        // Removing the notifiers before adding them again in onStartCommand keeps each one
        // registered a single time.
        beaconManager.removeMonitorNotifier(monitorNotifier)
        beaconManager.removeRangeNotifier(rangeNotifier)
    }

    private fun setNotifiers() {
        beaconManager.addMonitorNotifier(monitorNotifier)
        beaconManager.addRangeNotifier(rangeNotifier)
    }

    private fun stopMonitoringRegions(regions: MutableCollection<Region>) {
        regions.map { beaconManager.stopMonitoring(it) }
    }
    //************************************** Dispose Helpers **************************************//

    //************************************** Service Helpers **************************************//
    private fun startMonitoring(beacon: Beacon) {
        val beaconIdentifier = getBeaconIdentifier(beacon)

        // You need to pass in an unique identifier to be able to stop monitoring later. This is essential to stop monitoring
        val region = createRegion(beaconIdentifier, beacon.uuid, beacon.major, beacon.minor)

        beaconManager.startMonitoring(region)

        v("Monitoring for: ${beacon.uuid} ${beacon.major} ${beacon.minor}")
    }

    private fun stopMonitoring(beacon: Beacon) {
        val beaconIdentifier = getBeaconIdentifier(beacon)

        val region = createRegion(beaconIdentifier, beacon.uuid, beacon.major, beacon.minor)

        beaconManager.stopMonitoring(region)

        v("Stop Monitoring for: ${beacon.uuid} ${beacon.major} ${beacon.minor}")
    }

    private fun getBeaconIdentifier(beacon: Beacon): String {
        return "${beacon.uuid}${beacon.major}${beacon.minor}"
    }

    private fun startRanging(beacon: Beacon) {
        // Ranging regions are keyed by uuid+major+minor, so stopRanging has to build the same id to stop
        // this one.
        val region = createRegion(getBeaconIdentifier(beacon), beacon.uuid, beacon.major, beacon.minor)

        beaconManager.startRangingBeacons(region)

        v("Ranging for: ${beacon.uuid} ${beacon.major} ${beacon.minor}")
    }

    private fun stopRanging(beacon: Beacon) {
        val region = createRegion(getBeaconIdentifier(beacon), beacon.uuid, beacon.major, beacon.minor)

        beaconManager.stopRangingBeacons(region)
        v("Stop Ranging for: ${beacon.uuid} ${beacon.major} ${beacon.minor}")
    }

    private fun sendAccessPointStatus(
        accessPoint: AccessPoint
    ) {
        val params = Arguments.createMap()

        params.putString("accessPointId", accessPoint.accessPointId)
        params.putBoolean("locked", true)

        // Sends the access point id and locked=true to the JavaScript side under the
        // SPACESHIP_DOOR_OPEN event name.
        reactContext.sendEvent(SPACESHIP_DOOR_OPEN, params)
    }

    // Start unlock process
    private fun unlockAccessPoint(
        accessPoint: AccessPoint
    ) {
        // Set before the asynchronous call so that range callbacks arriving during the request do
        // not send duplicates.
        accessPoint.dispatched = true

        // On success the service notifies JS, vibrates and clears dispatched after
        // SPACESHIP_TIMEOUT (10 000 ms). On failure it clears dispatched immediately so the next
        // sighting can retry, and logs the error.
        apolloClient.unlockAccessPointSpaceship(
            this,
            accessPoint.accessPointId,
            UnlockMethod.SPACESHIP_MODE,
            {
                sendAccessPointStatus(accessPoint)
                vibrate(this)
                // GlobalScope is not tied to the service, so the flag reset still runs if the
                // service stops during the delay.
                GlobalScope.launch(Dispatchers.Main) {
                    delay(SPACESHIP_TIMEOUT)
                    accessPoint.dispatched = false
                }
            },
            {
                accessPoint.dispatched = false
                e(it)
            })
    }
    //************************************** Service Helpers **************************************//

    //************************************** Service Bridge Helpers **************************************//
    private fun Bundle.from(): List<Beacon> {
        // Expects the "beacons" extra to be an array of Beacon objects. Any other type there makes
        // the casts throw.
        return this["beacons"].let { it as Array<*> }.map { it as Beacon }.toList()
    }

    private fun setNotificationFrom(bundle: Bundle) {
        val title = bundle.getString("title")
        val text = bundle.getString("text")

        val notification = createNotification(this, title, text)

        // A notification channel is created only on API 26 and later, where foreground
        // notifications need one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel(this)
        }

        // Makes this a foreground service with the notification from the extras. cleanUp's
        // stopForeground(true) removes it again.
        startForeground(1337, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        v("onStartCommand")

        // A null intent or one without extras skips all setup. Otherwise the regions are synced
        // first, then the service goes foreground, then the notifiers are re-registered.
        intent?.extras?.let {
            syncBeacons(it.from())
            setNotificationFrom(it)
            removeNotifiers()
            setNotifiers()
        }

        return super.onStartCommand(intent, flags, startId)
    }
    //************************************** Service Bridge Helpers **************************************//

    //************************************** Service Builder **************************************//
    inner class LocalBinder : Binder() {
        /**
         * Gives in-process clients the service instance so they can call setContext and the bridge
         * methods directly.
         */
        fun getService(): SpaceshipService {
            return this@SpaceshipService
        }
    }
    //************************************** Service Builder **************************************//
}
