package com.dorritro.access.spaceshipModule

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import com.dorritro.access.host.BridgeArray
import com.dorritro.access.host.HostApplication
import com.dorritro.access.host.HostReactContext
import com.dorritro.access.host.ReactHost
import com.dorritro.access.host.ShadowArguments
import com.dorritro.access.host.StandIns
import com.dorritro.access.host.runScanJobs
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.service.MonitoringStatus
import org.altbeacon.beacon.service.ScanJob
import org.altbeacon.beacon.service.ScanJobScheduler
import org.altbeacon.beacon.simulator.StaticBeaconSimulator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.os.Vibrator
import com.facebook.react.bridge.JavaOnlyMap
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Hands-free unlock as JS starts it: AltBeacon ranges simulated beacons, the unlock goes to the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, shadows = [ShadowArguments::class],
    instrumentedPackages = ["com.facebook.react.bridge.Arguments"])
class SpaceshipTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var standIns: StandIns
    /**
     * Lazy, so it is built on first use against the Robolectric application; JUnit makes a new
     * test instance per test, so each test gets its own event log.
     */
    private val js by lazy { HostReactContext(app) }

    @Before
    fun setUp() {
        standIns = StandIns()
        standIns.signIn(app)
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The manifest's job ids, given directly: Robolectric's package manager is not safe for the
        // scan job's own thread.
        ScanJob.setOverrideImmediateScanJobId(208352939)
        ScanJob.setOverridePeriodicScanJobId(208352940)
    }

    @After
    fun tearDown() {
        // AltBeacon's singletons would keep this test's application into the next one.
        for ((type, field) in listOf(BeaconManager::class.java to "sInstance",
                MonitoringStatus::class.java to "sInstance", ScanJobScheduler::class.java to "sInstance")) {
            // The fields are static, so set(null, null) clears them; isAccessible is needed
            // because they are not public.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        standIns.close()
    }

    /** A beacon as JS passes it, by default with a uuid of its own. */
    private fun beacon(minor: Int, accessPointId: String, timetable: String = "[]", uuid: String = uuid(minor)) = """{"uuid": "$uuid",
        "major": 1, "minor": $minor, "accessPointId": "$accessPointId", "timezone": "UTC",
        "has247StaffAccess": false, "timetable": $timetable}"""

    /** A beacon as the phone hears it. */
    private fun heard(minor: Int, rssi: Int, uuid: String = uuid(minor)) = Beacon.Builder().setId1(uuid).setId2("1").setId3("$minor")
        .setRssi(rssi).setTxPower(-59).setManufacturer(0x0118).setBeaconTypeCode(0xbeac).build()

    /** JS starts the service; Android runs it and AltBeacon's scan jobs for a while. */
    private fun startSpaceship(beacons: String, vararg near: Beacon): SpaceshipService {
        // Set before the service and its scan jobs exist, so every scan reports exactly these
        // beacons with their given RSSI.
        BeaconManager.setBeaconSimulator(StaticBeaconSimulator().apply { this.beacons = near.toList() })
        val service = Robolectric.buildService(SpaceshipService::class.java).create()
        // Binding is wired to this service instance's binder, so a bindService from the module
        // reaches the service built above instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SpaceshipService::class.java), service.get().onBind(android.content.Intent()))
        val module = SpaceshipPackage().createNativeModules(js)[0] as SpaceshipModule

        // Wrapping in brackets turns a comma-joined list of beacon objects, as the second test
        // passes, into one JS array.
        module.startSpaceship(BridgeArray("[$beacons]"))
        ShadowLooper.idleMainLooper()
        // The module only asks Android to start the service, and the idle above lets that request
        // be posted; the request is then taken from the shadow and delivered as onStartCommand
        // with flags 0 and startId 1.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        // Each idle moves Robolectric's clock forward two seconds, so AltBeacon's timed scan
        // cycles actually elapse.
        runScanJobs(app) { ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS) }
        return service.get()
    }

    /**
     * Counts every unlock request sent, including ones that got no recorded unlock, as the
     * GraphQL-error test depends on.
     */
    private fun unlockRequests() = standIns.graphql.operations.filter { it.startsWith("unlockAccessPoint") }

    @Test
    fun aBeaconInRangeUnlocksItsDoor() {
        val service = startSpaceship(beacon(7, "ap-front"), heard(7, -60))

        assertEquals("Examplo Spaceship Door",
            shadowOf(service).lastForegroundNotification.extras.getString(android.app.Notification.EXTRA_TITLE))
        // Waits because the unlock is answered on Apollo's threads, after startSpaceship has
        // returned.
        js.await("holdingDoorOpen")
        assertEquals(listOf(mapOf("accessPointId" to "ap-front", "locked" to true)),
            js.named("holdingDoorOpen").map { (it as JavaOnlyMap).toHashMap() })
        // single() also fails if the door was unlocked more than once.
        assertEquals("SPACESHIP_MODE", standIns.graphql.unlocks.single()["unlockMethod"].asString)
        assertEquals(300L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun aFarBeaconOrAClosedTimetableUnlocksNothing() {
        val now = DateTime.now(DateTimeZone.UTC)
        // Times are formatted in UTC to match the beacons' "UTC" zone; at 10:15 the window is
        // 12:15–13:15, so now lies outside it.
        val closed = """[{"days": [1, 2, 3, 4, 5, 6, 7], "start": "${now.plusHours(2).toString("H:mm")}",
            "end": "${now.plusHours(3).toString("H:mm")}", "type": "ALLOWANCE", "state": "CONTROLLED"}]"""
        val allDay = """[{"days": [1, 2, 3, 4, 5, 6, 7], "start": "00:00", "end": "00:00", "type": "ALLOWANCE"}]"""
        // Beacon 7 is heard at -90, far, and beacon 8 is closed, so the test expects only beacon 9
        // (start equal to end) to unlock.
        startSpaceship("${beacon(7, "ap-front")}, ${beacon(8, "ap-garage", closed)}, ${beacon(9, "ap-pool", allDay)}",
            heard(7, -90), heard(8, -60), heard(9, -60))

        js.await("holdingDoorOpen")
        assertEquals(listOf("ap-pool"), standIns.graphql.unlocks.map { it["accessPointId"].asString })
        // One request in all shows the far and the closed beacon sent none, not merely that theirs
        // failed.
        assertEquals(1, unlockRequests().size)
    }

    @Test
    fun twoDoorsWhoseBeaconsShareAUuidBothUnlock() {
        // Same uuid for both doors; only the minors 7 and 8 tell them apart.
        val shared = uuid(0)
        startSpaceship("${beacon(7, "ap-front", uuid = shared)}, ${beacon(8, "ap-garage", uuid = shared)}",
            heard(7, -60, shared), heard(8, -60, shared))

        // Polls rather than awaiting one event, since the two unlocks can arrive separately.
        StandIns.until { standIns.graphql.unlocks.size >= 2 }
        assertEquals(setOf("ap-front", "ap-garage"), standIns.graphql.unlocks.map { it["accessPointId"].asString }.toSet())
    }

    @Test
    fun aGraphQLErrorSendsNoEvent() {
        startSpaceship(beacon(7, "ap-gym"), heard(7, -60))

        assertTrue(unlockRequests().isNotEmpty())
        assertTrue(standIns.graphql.unlocks.isEmpty())
        assertTrue(js.named("holdingDoorOpen").isEmpty())
    }

    /**
     * The minor is appended as the last digit, so minor 7 gives an id ending in ffa7.
     */
    private fun uuid(minor: Int) = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa$minor"
}
