/*
 * Unlocks a lock for a partner by exchanging a serial number and auth key for an access token and
 * lock id, then fetching the lock, opening a connection to it and running the unlock through
 * OperatorV1. Every outcome becomes a PartnerUnlockResult, and HTTP errors from the token exchange
 * are mapped to an UnlockErrorCode by status code. The access token is stored process-wide on
 * August while the unlock runs and is reset to null in the finally block, which also closes the
 * connection. A cancellation is reported to the optional listener with the current
 * CancellationStatus and then rethrown. unlockAsync exposes the same call as a CompletableFuture.
 */
package com.tallevo.partner

import android.util.Log
import com.tallevo.August
import com.tallevo.ble.connection.Connection
import com.tallevo.ble.connection.ConnectionFactory
import com.tallevo.ble.connection.decorators.ReportOperationDecorator
import com.tallevo.ble.operators.OperatorV1
import com.tallevo.model.data.AccessTokenResponse
import com.tallevo.network.AuResult
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.future.future
import kotlinx.coroutines.withContext
import retrofit2.HttpException

object PartnerRepo : Partner {
    private val TAG: String = PartnerRepo::class.java.simpleName

    override suspend fun unlock(
        serialNumber: String,
        authKey: String,
        canceledOperationStatusListener: CanceledOperationStatusListener?
    ): PartnerUnlockResult {
        // Records what a cancellation would mean at the current step, and is read only in the
        // catch block.
        var status = CancellationStatus.OK
        // Declared outside the try so that the finally block can close whatever connection was
        // opened.
        var lockConnection: Connection? = null
        try {
            val auResult: AuResult<AccessTokenResponse> =
                August.remoteRepo.exchangeAccessToken(serialNumber, authKey)
            when (auResult) {
                is AuResult.Success -> {
                    val accessToken = auResult.value.accessToken
                    val lockId = auResult.value.lockId
                    // An empty token or lock id counts as a server error, and the method returns
                    // before the token is stored globally.
                    if (accessToken.isEmpty() || lockId.isEmpty()) {
                        Log.e(TAG, "accessToken or lockId is empty ()")
                        return PartnerUnlockResult.Failure(UnlockErrorCode.SERVER_ERROR)
                    }
                    // Later remote calls such as lock(lockId) read this global token, so it must
                    // be set before them.
                    August.updateAccessToken(accessToken)
                    val lockResult = August.remoteRepo.lock(lockId)
                    when (lockResult) {
                        is AuResult.Success -> {
                            val lock = lockResult.value
                            lockConnection = ConnectionFactory.createLockConnection(
                                lock,
                                arrayOf(ReportOperationDecorator::class.java)
                            )
                            val result = lockConnection.open()
                            if (result is AuResult.Failure<*>) {
                                Log.e(TAG, "connect lock is failure", result.error)
                                return PartnerUnlockResult.Failure(UnlockErrorCode.UNLOCK_ERROR)
                            }
                            val op = OperatorV1(lock, lockConnection)
                            // A cancellation during the unlock leaves the lock state unknown
                            status = CancellationStatus.INCONCLUSIVE
                            val unlockOperationResult = op.unlock()
                            val unlockResult = when (unlockOperationResult) {
                                is AuResult.Success -> PartnerUnlockResult.Success
                                is AuResult.Failure<*> -> {
                                    Log.e(TAG, "unlock lock is failure", unlockOperationResult.error)
                                    PartnerUnlockResult.Failure(UnlockErrorCode.UNLOCK_ERROR)
                                }
                            }
                            // Goes back to OK once the operator has answered, so only a
                            // cancellation while op.unlock() is suspended reports INCONCLUSIVE.
                            status = CancellationStatus.OK
                            return unlockResult
                        }
                        is AuResult.Failure<*> -> {
                            Log.e(TAG, "Failed to retrieve lock", lockResult.error)
                            return PartnerUnlockResult.Failure(UnlockErrorCode.SERVER_ERROR)
                        }
                    }
                }
                is AuResult.Failure<*> -> {
                    Log.e(TAG, "Access token exchange failed", auResult.error)
                    // Only an HttpException carries a status code, and any other failure becomes
                    // UNKNOWN_ERROR.
                    return when (val failure: Throwable = auResult.error) {
                        is HttpException -> {
                            PartnerUnlockResult.Failure(handleHttpException(failure.code()))
                        }
                        else -> {
                            PartnerUnlockResult.Failure(UnlockErrorCode.UNKNOWN_ERROR)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Unlock error", e)
            // The cancellation is rethrown instead of being turned into a result, so the coroutine
            // stays cancelled. NonCancellable keeps the listener call from being cut short.
            return if (e is CancellationException) {
                withContext(NonCancellable) {
                    canceledOperationStatusListener?.onOperationCanceled(status)
                }
                throw e
            } else {
                PartnerUnlockResult.Failure(UnlockErrorCode.UNKNOWN_ERROR, e)
            }
        } finally {
            // NonCancellable lets this cleanup run even after cancellation. The token is cleared
            // before the connection is closed.
            withContext(NonCancellable) {
                August.updateAccessToken(null)
                lockConnection?.close()
            }
        }
    }

    fun unlockAsync(
        serialNumber: String,
        authKey: String,
        canceledOperationStatusListener: CanceledOperationStatusListener? = null
    ): CompletableFuture<PartnerUnlockResult> {
        // Runs in GlobalScope, so the work is not tied to the caller's lifecycle. Cancelling the
        // returned future cancels the coroutine, and the listener then receives the status.
        return GlobalScope.future {
            unlock(serialNumber, authKey, canceledOperationStatusListener)
        }
    }

    /**
     * For example, 401 and 404 both give API_KEY_INVALID, while 500 falls through to SERVER_ERROR.
     */
    private fun handleHttpException(code: Int): UnlockErrorCode = when (code) {
        400 -> UnlockErrorCode.PARAMS_IS_INVALID
        401, 404 -> UnlockErrorCode.API_KEY_INVALID
        403 -> UnlockErrorCode.LOCK_DISABLED
        412 -> UnlockErrorCode.LOCK_NOT_READY
        429 -> UnlockErrorCode.SERVER_BUSY
        else -> UnlockErrorCode.SERVER_ERROR
    }
}
