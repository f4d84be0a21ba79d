/*
 * Wraps a Connection so that commands sent through it are paired with server synchronization:
 * offline keys, credentials, lock time, unity host lock info, a firmware check and lock event
 * upload. A FlagSet records which syncs are still pending; a sync's flag is removed when its
 * synchronizer succeeds, so failed ones stay set and are tried again on a later send. Sync work
 * runs on an IO scope tied to one Job and is serialized by a Mutex. open() starts a ReSync once
 * the wrapped connection opens, and close() cancels the Job before closing it; sendArray, lock and
 * isConnected pass straight through without syncing.
 */
package com.tallevo.ble.connection.decorators

import android.content.Context
import com.tallevo.August
import com.tallevo.Log
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.TimeUpdater
import com.tallevo.ble.connection.supporting.Command
import com.tallevo.ble.connection.synchronizers.CredentialsSynchronizer
import com.tallevo.ble.connection.synchronizers.LockFirmwareVersion
import com.tallevo.ble.connection.synchronizers.LockLogSynchronizer
import com.tallevo.ble.connection.synchronizers.OfflineKeySynchronizer
import com.tallevo.ble.connection.synchronizers.UnityHostLockInfoSynchronizer
import com.tallevo.error.AugustInternalOperationException
import com.tallevo.model.Lock
import com.tallevo.model.supporting.position.LockPosition
import com.tallevo.network.AuResult
import com.tallevo.util.log
import com.tallevo.util.network.AugustNetworkManager
import com.tallevo.util.state.FlagSet
import com.tallevo.util.state.flags.Flag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * This decorator is responsible for sync the lock time and contact sync during the open connect request and
 * sync the log after user operation.
 *
 * This decorator will delegate the basic operations (connect, open, close, etc.) to the original
 * request implementation and perform more operations in addition to this. It will connect, open, close and
 * run the `ReSync` operation
 *
 * Order
 * 1. Call connect/open
 * 2. Attempt to connect with the server [in order to run the operations!]
 * 3. Run desired synchronization operations
 */
internal class BackgroundSyncDecorator(
    private val mConnection: Connection,
    private val mContext: Context = August.applicationContext!!
) : Connection {

    private companion object {
        private val TAG = BackgroundSyncDecorator::class.java.simpleName

        /**
         * Each flag marks one pending sync kind; all five are placed in mState at construction, so
         * the first sync run attempts every step.
         */
        private val FLAG_SYNC_OFFLINE_KEYS = Flag.create(1)
        private val FLAG_SYNC_OFFLINE_EVENTS = Flag.create(2)
        private val FLAG_SYNC_CREDENTIALS = Flag.create(3)
        private val FLAG_SYNC_TIME = Flag.create(4)
        private val FLAG_SYNC_UNITY_HOST_LOCK_INFO = Flag.create(5)
    }

    private val mState = FlagSet.create(
        FLAG_SYNC_OFFLINE_KEYS + FLAG_SYNC_CREDENTIALS + FLAG_SYNC_TIME + FLAG_SYNC_OFFLINE_EVENTS + FLAG_SYNC_UNITY_HOST_LOCK_INFO
    )

    /**
     * Parent Job of the scope below; once close() cancels it, withContext on this scope throws a
     * CancellationException, which sendInternal catches and returns as a Failure.
     */
    private val mJob = Job()

    /**
     * This is where we will run everything
     */
    private val mBackgroundSyncScope = CoroutineScope(Dispatchers.IO + mJob)

    private val mOfflineKeySynchronizer = OfflineKeySynchronizer(mConnection)
    private val mLockLogSynchronizer = LockLogSynchronizer(mConnection)
    private val mCredentialsSynchronizer = CredentialsSynchronizer(mConnection)
    private val mTimeUpdater = TimeUpdater(mConnection)
    private val mLockFirmwareVersion = LockFirmwareVersion(mConnection)
    private val mUnityHostLockInfoSynchronizer = UnityHostLockInfoSynchronizer(mConnection)

    /**
     * Serializes send runs and close, so two runs never read and update mState at the same time,
     * and close waits for a run in progress.
     */
    private val mMutex = Mutex()

    private val mNetworkUtil = AugustNetworkManager(mContext)

    override suspend fun send(command: Command): AuResult<*> {
        return sendInternal(command)
    }

    /**
     * Steps in order: re-arm flags from a ReSync, run the state sync, forward the command, then
     * upload events on success. A null command skips the forwarding and only uploads events.
     */
    private suspend fun sendInternal(command: Command?): AuResult<*> {
        return try {
            withContext(mBackgroundSyncScope.coroutineContext) {
                mMutex.withLock {
                    // A ReSync puts back the flag of each listed operation, so for example TIME
                    // forces a time sync even after an earlier one completed; operations that
                    // match no branch add nothing, and the events flag cannot be set this way.
                    if (command is Command.ReSync) {
                        for (operation in command.operations) {
                            when(operation) {
                                Command.ReSync.ReSyncOperation.OFFLINE_KEYS -> mState.plus(FLAG_SYNC_OFFLINE_KEYS)
                                Command.ReSync.ReSyncOperation.CREDENTIALS -> mState.plus(FLAG_SYNC_CREDENTIALS)
                                Command.ReSync.ReSyncOperation.TIME -> mState.plus(FLAG_SYNC_TIME)
                                Command.ReSync.ReSyncOperation.UNITY_HOST_LOCK_INFO -> mState.plus(FLAG_SYNC_UNITY_HOST_LOCK_INFO)
                                else -> {}
                            }
                        }
                    }
                    // Runs before the command reaches the device; its Boolean result is ignored,
                    // so a failed sync never blocks the command.
                    performLockStateSync()

                    if (command != null) {

                        Log.i(TAG, "$command send...")
                        // The ReSync command itself is also forwarded here, so the wrapped
                        // connection receives it too.
                        val result = mConnection.send(command)
                        if (result is AuResult.Success) {
                            Log.i(TAG, "$command success")
                            // A successful command may produce new lock events, so the events flag
                            // is set and the upload runs again, after the one inside
                            // performLockStateSync.
                            mState.plus(FLAG_SYNC_OFFLINE_EVENTS)

                            // when we successfully lock/unlock, then try to sync the lock logs
                            performLockEventSync()
                        } else if (result is AuResult.Failure<*>) {
                            Log.e(TAG, "$command failed", result.error)
                        }
                        result
                    } else {
                        Log.d(TAG, "No command given. skipping to Log Sync")
                        mState.plus(FLAG_SYNC_OFFLINE_EVENTS)
                        performLockEventSync()
                        AuResult.Success(Unit)
                    }
                }
            }

        } catch ( e: Exception) {
            // Any exception, including cancellation after close, clears the pending-events flag
            // and becomes a Failure with LOCK_OPERATION_COMMAND_FAILURE instead of propagating.
            mState.minus(FLAG_SYNC_OFFLINE_EVENTS)
            val message = "Something happened while performing the send command operation (command=$command)"
            Log.e(TAG, message, e)
            AuResult.Failure(
                AugustInternalOperationException(
                    AugustInternalOperationException.InternalOperationErrorCode.LOCK_OPERATION_COMMAND_FAILURE,
                    message, e
                )
            )
        }
    }

    /**
     * The sync result is discarded, so open returns the wrapped connection's position even when
     * every sync step fails.
     */
    override suspend fun open(): AuResult<LockPosition> {
        val openResult = mConnection.open()
        if (openResult is AuResult.Failure<*>) {
            Log.e(TAG, "Failed to connect", openResult.error)
            return openResult
        }

        if (openResult !is AuResult.Success) { // this should be an impossible state!!
            return openResult
        }

        Log.i(TAG, "Connected successfully")

        // since this succeeded now, we can run the sync operations
        sendInternal(Command.ReSync())

        return openResult
    }

    /**
     * Holding the mutex makes close wait for any running send. After the Job is cancelled, later
     * sends on this decorator come back as Failure.
     */
    override suspend fun close() {
        mMutex.withLock {
            mJob.cancelAndJoin()
            mConnection.close()
        }
    }

    // all these operations will be done serially..
    private suspend fun performLockStateSync(): Boolean {
        // Returns false at once, running nothing, when the server looks unreachable. Otherwise
        // every flagged step runs in turn; one failing sets success to false but does not stop the
        // later steps.
        Log.v(TAG, "Performing Lock State Sync")
        var success = true
        if (!canConnectWithServer()) {
            Log.w(TAG, "Server not reachable (lock-state)")
            return false
        } else {
            Log.d(TAG, "Server is reachable (lock-state)")
        }

        // offline key sync
        Log.v(TAG, "Operation: Offline Keys Sync")
        // The flag is removed only when the sync succeeds. A thrown exception is caught by
        // runCatching, which leaves the flag set so the next run retries it.
        if (mState.contains(FLAG_SYNC_OFFLINE_KEYS)) {
            Log.v(TAG, "running...")
            val result = runCatching {
                mOfflineKeySynchronizer.updateOfflineKeys()
            }.log(TAG, "Offline Keys Sync")

            if (result.isSuccess) {
                Log.v(TAG, "completed")
                mState.minus(FLAG_SYNC_OFFLINE_KEYS)
            } else {
                Log.v(TAG, "failed", result.exceptionOrNull())
                success = false
            }
        } else {
            Log.i(TAG, "skipped")
        }

        // contact sync
        Log.v(TAG, "Operation: Credentials Sync")
        // Same rule as above: a credentials sync that throws keeps its flag and is retried on the
        // next run.
        if (mState.contains(FLAG_SYNC_CREDENTIALS)) {
            val result = runCatching {
                mCredentialsSynchronizer.sync()
            }.log(TAG, "Credentials Sync")
            if (result.isSuccess) {
                Log.v(TAG, "completed")
                mState.minus(FLAG_SYNC_CREDENTIALS)
            } else {
                Log.v(TAG, "failed", result.exceptionOrNull())
                success = false
            }
        } else {
            Log.i(TAG, "skipped")
        }

        Log.v(TAG, "Operation: Time Sync")
        // time sync
        if (mState.contains(FLAG_SYNC_TIME)) {
            val result = runCatching {
                mTimeUpdater.sync()
            }.log(TAG, "Time Sync")

            if (result.isSuccess) {
                Log.v(TAG, "completed")
                mState.minus(FLAG_SYNC_TIME)
            } else {
                Log.v(TAG, "failed", result.exceptionOrNull())
                success = false
            }
        } else {
            Log.i(TAG, "skipped")
        }

        // unity host lock info sync
        Log.v(TAG, "Unity Host Lock Info Sync")
        // Unity host lock info follows the same rule and keeps its flag if it throws.
        if (mState.contains(FLAG_SYNC_UNITY_HOST_LOCK_INFO)) {
            Log.v(TAG, "running...")

            val result = runCatching {
                mUnityHostLockInfoSynchronizer.syncUnityHostLockInfo()
            }.log(TAG, "UnityHostLockInfo Sync")

            if (result.isSuccess) {
                Log.v(TAG, "completed")
                mState.minus(FLAG_SYNC_UNITY_HOST_LOCK_INFO)
            } else {
                Log.v(TAG, "failed", result.exceptionOrNull())
                success = false
            }
        } else {
            Log.i(TAG, "skipped")
        }

        // Has no flag, so it runs on every reachable sync run, and its outcome never affects the
        // returned success.
        val firmwareResult = runCatching {
            mLockFirmwareVersion.checkForUpdates()
        }
        if (firmwareResult.isSuccess) {
            Log.v(TAG, "Firmware check completed")
        } else { // we will only log, this has no effect on the result
            Log.v(TAG, "Firmware check failed",firmwareResult.exceptionOrNull())
        }

        // upload lock logs
        performLockEventSync()

        return success
    }

    /**
     * Returns false when the server is unreachable or the upload throws, and true when no events
     * are pending or the upload succeeds; the events flag is removed only on success.
     */
    private suspend fun performLockEventSync(): Boolean {
        if (!canConnectWithServer()) {
            Log.w(TAG, "Server not reachable (events)")
            return false
        } else {
            Log.d(TAG, "Server is reachable (events)")
        }

        Log.v(TAG, "Operation: Lock Log Sync")
        if (!mState.contains(FLAG_SYNC_OFFLINE_EVENTS)) {
            Log.i(TAG, "skipped")
            return true
        }

        val result = runCatching {
             mLockLogSynchronizer.uploadLockEvents()
        }.log(TAG, "Lock Log Sync")

        return if (result.isSuccess) {
            Log.v(TAG, "completed")
            mState.minus(FLAG_SYNC_OFFLINE_EVENTS)
            true
        } else {
            Log.v(TAG, "failed")
            false
        }
    }

    /**
     * Reachable only if the active network is available and accepts outbound traffic; checked
     * afresh on each sync call.
     */
    private fun canConnectWithServer(): Boolean {
        val network = mNetworkUtil.getActiveNetworkDetails()
        return network.isAvailable && network.canAcceptOutboundTraffic
    }

    override val lock: Lock
        get() = mConnection.lock

    override val isConnected: Boolean
        get() = mConnection.isConnected

    /**
     * Goes straight to the wrapped connection, with no mutex and no sync steps.
     */
    override suspend fun sendArray(commands: Array<Command>): AuResult<Map<Command, AuResult<*>>> {
        return mConnection.sendArray(commands)
    }
}
