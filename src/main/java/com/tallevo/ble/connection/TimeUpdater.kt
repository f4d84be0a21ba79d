/*
 * Keeps a lock's clock and time zone in step with this device over the given connection. syncRTC
 * reads the lock's epoch-seconds clock through getRTC and compares it with the phone's time. It
 * sends a set command only when the gap exceeds the allowed drift. syncTimeZone asks the remote
 * repository for offsets for the zone id, keyed by the lock's id, and then sends those offsets to
 * the lock. sync runs the clock step first and the time zone step second.
 */
package com.tallevo.ble.connection

import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.network.AuResult
import com.tallevo.network.AuResult.Failure
import com.tallevo.network.AuResult.Success
import com.google.gson.JsonObject
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs

internal class TimeUpdater(val connection: Connection) {

    private companion object {
        val TAG: String = TimeUpdater::class.java.simpleName
        const val DEFAULT_ACCEPTABLE_TIME_DRIFT_SECS = 0
    }

    /**
     * Both the gap and the threshold are taken as absolute values, so a negative threshold acts
     * like its positive. Example: RTC 1000, now 1003, threshold 5 gives 3 ≤ 5, so no update is
     * sent. With the default of 0, any difference of a second or more triggers a set.
     */
    suspend fun syncRTC(acceptableTimeDriftSeconds: Int = DEFAULT_ACCEPTABLE_TIME_DRIFT_SECS): AuResult<SyncStatus> {
        val rtcTimeEpochSecs = when (val rtcResult = getRTC()) {
            is Failure<*> -> {
                Log.e(TAG, "Failed to get RTC")
                return rtcResult
            }
            is Success -> rtcResult.value
        }
        // Truncated to whole seconds to match the lock's epoch-seconds value.
        val now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        if (abs(rtcTimeEpochSecs - now) <= abs(acceptableTimeDriftSeconds)) {
            print("RTC Sync not needed")
            return Success(SyncStatus(updated = false, latestValueSeconds = rtcTimeEpochSecs))
        }
        print("Setting RTC")
        // On success the reported latest value is the phone time that was sent, not a fresh read
        // back from the lock.
        return when (val response = connection.send(Command.SetRTC(now))) {
            is Failure<*> -> response
            is Success -> Success(SyncStatus(updated = true, latestValueSeconds = now))
        }
    }

    suspend fun getRTC(): AuResult<Long> =
        when (val response = connection.send(Command.GetTelemetry("RTC"))) {
            is Failure<*> -> {
                Log.w(TAG, "Failed to capture RTC from the lock", response.error)
                response
            }
            is Success -> {
                // Expects a JsonObject whose payload.value is numeric. Any other reply shape
                // throws here instead of producing a Failure.
                val rtc = (response.value as JsonObject).getAsJsonObject("payload")["value"].asLong
                Log.i(TAG, "Successfully got RTC from lock: $rtc")
                Success(rtc)
            }
        }

    suspend fun syncTimeZone(timeZone: TimeZone = TimeZone.getDefault()): AuResult<TimeZoneOffsets> {
        // A missing lock id throws instead of returning a Failure. Inside sync, that exception
        // escapes before the time zone result is logged or the combined failure is raised.
        val lockId = connection.lock.id ?: run {
            Log.w(TAG, "Lock id is null")
            throw IllegalStateException("Lock id is null")
        }
        // The server works out the offsets and the lock only receives what comes back, so a server
        // failure leaves the lock unchanged.
        val offset = when (val serverResult = August.remoteRepo.updateTimeZone(lockId, timeZone.id)) {
            is Failure<*> -> {
                Log.w(TAG, "Adjusting timezone on server failed", serverResult.error)
                return serverResult
            }
            is Success -> serverResult.value
        }
        return when (val response = connection.send(Command.AdjustTimeZone(offset))) {
            is Failure<*> -> {
                Log.w(TAG, "Adjusting timezone on lock failed", response.error)
                response
            }
            is Success -> {
                Log.i(TAG, "Successfully adjusted timezone on lock")
                Success(offset)
            }
        }
    }

    /**
     * Helper method to sync both the RTC and timezone
     * @param acceptableTimeDriftSeconds Threshold to consider sync is needed
     */
    suspend fun sync(
        timeZone: TimeZone = TimeZone.getDefault(),
        acceptableTimeDriftSeconds: Int = DEFAULT_ACCEPTABLE_TIME_DRIFT_SECS
    ) {
        // Each step logs its failure and time zone sync still runs after an RTC failure; any
        // failure is thrown once both steps have run.
        val rtcResult = syncRTC(acceptableTimeDriftSeconds)
        if (rtcResult is Failure<*>) {
            Log.w(TAG, "Failed to sync RTC", rtcResult.error)
        } else if (rtcResult is Success) {
            val status = rtcResult.value
            if (status.updated) Log.i(TAG, "RTC successfully updated: ${status.latestValueSeconds}")
            else Log.i(TAG, "RTC sync not needed: ${status.latestValueSeconds}")
        }
        val timeZoneResult = syncTimeZone(timeZone)
        if (timeZoneResult is Failure<*>) {
            Log.w(TAG, "Failed to sync time zone", timeZoneResult.error)
        } else if (timeZoneResult is Success) {
            Log.i(TAG, "Succeeded to sync time zone")
        }
        if (rtcResult is Failure<*> || timeZoneResult is Failure<*>) {
            throw IllegalStateException("Time sync failed")
        }
    }
}
