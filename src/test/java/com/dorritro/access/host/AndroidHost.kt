package com.dorritro.access.host

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.provider.Settings
import org.altbeacon.beacon.service.ScanJob
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/*
 * Android's part that the device and the system play, under Robolectric: shared by the tests and
 * the host example.
 */

/** A device's network: a validated Wi-Fi network, airplane mode off. */
fun onlineOverWifi(app: Application) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val network = connectivity.activeNetwork
    shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
    shadowOf(connectivity).setLinkProperties(network, LinkProperties())
    Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
}

/** As Android's JobScheduler would: each pending AltBeacon scan job runs, then its cycles go by. */
fun runScanJobs(app: Application, cycle: () -> Unit) {
    val scheduler = app.getSystemService(JobScheduler::class.java)!!
    repeat(6) {
        for (job in scheduler.allPendingJobs) {
            val params = Mockito.mock(JobParameters::class.java)
            Mockito.`when`(params.jobId).thenReturn(job.id)
            Robolectric.buildService(ScanJob::class.java).create().get().onStartJob(params)
            Thread.sleep(500) // the job starts its scan on a thread of its own
        }
        cycle()
    }
}
