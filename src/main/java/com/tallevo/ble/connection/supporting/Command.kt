/*
 * Defines the closed set of request values that callers build, one subclass per operation, each
 * holding only that operation's arguments. Operations without arguments are singleton objects, so
 * they compare by identity. Commands that carry a credential implement CredentialProvider, so code
 * can read the credential without matching each subclass. ReSync implements CommandWrapper to nest
 * a further command.
 */
package com.tallevo.ble.connection.supporting

import com.tallevo.ble.configurators.Parameter
import com.tallevo.ble.connection.TimeZoneOffsets
import com.tallevo.model.credentials.Credential
import com.tallevo.model.supporting.position.DoorPosition
import com.tallevo.model.supporting.position.LockPosition

/**
 * Sealed, so every subclass is declared in this file and a when over Command can be exhaustive
 * without an else branch.
 */
sealed class Command {

    object NoOp : Command()

    /**
     * The out variance lets, say, LoopBack<String> stand where LoopBack<Any> is expected, and
     * T:Any keeps the value non-null.
     */
    class LoopBack<out T:Any>(val value: T) : Command()

    object Lock : Command()
    object Unlock : Command()
    object Unlatch : Command()

    class GetSetting(val parameter: Parameter<*>): Command()
    class SetSetting(val parameter: Parameter<*>) : Command()

    object ResetMagnetometer : Command()
    object CommitMagnetometerCalibration : Command()
    class CalibrateMagnetometer(val lockPosition: LockPosition, val doorPosition: DoorPosition, val manual: Boolean) : Command()

    class GetDoorState(val parameter: Parameter<*>): Command()

    object GetStatus : Command()
    object GetLockEvent : Command()
    object GetNumLockEvents : Command()

    class SendWifiCredentials(val ssid: String, val password: String?): Command()

    /**
     * By default it requests all four operations in enum declaration order, OFFLINE_KEYS through
     * UNITY_HOST_LOCK_INFO, and wraps LoopBack(Unit) as its inner command. values() builds a new
     * array on each call, so instances never share the default array.
     */
    class ReSync(internal val operations: Array<ReSyncOperation> = ReSyncOperation.values(), override val command: Command = LoopBack(Unit)) : Command(), CommandWrapper {

        enum class ReSyncOperation {
            OFFLINE_KEYS,
            CREDENTIALS,
            TIME,
            UNITY_HOST_LOCK_INFO
        }
    }

    class SetRTC(val time: Long): Command()

    object SendGetUnityHostLockInfo : Command()

    object DeleteAllPinCredentials: Command()

    /**
     * As a data class, two instances with the same factoryResetParam are equal, unlike the other
     * commands with arguments, which compare by identity.
     */
    data class FactoryResetDefault(val factoryResetParam: Int) : Command()
    object UnityHostFactoryReset: Command()

    /**
     * Each deprecated credential command still exposes its credential through CredentialProvider,
     * so code that reads the interface treats it the same way as its replacement.
     */
    @Deprecated("This api will be removed in a future release.  Please use 'CommitCredential(credential)' instead.", ReplaceWith("CommitCredential(credential)", "com.tallevo.model.credentials.Credential"))
    class CommitEntryCode(override val credential: Credential) : Command(), CredentialProvider

    class CommitCredential(override val credential: Credential) : Command(), CredentialProvider

    @Deprecated("This api will be removed in a future release.  Please use 'DeleteAllPinCredentials(credential)' instead.", ReplaceWith("DeleteAllPinCredentials(credential)"))
    object DeleteAllEntryCodes: Command()

    @Deprecated("This api will be removed in a future release.  Please use 'DeleteCredential(credential)' instead.", ReplaceWith("DeleteCredential(credential)", "com.tallevo.model.credentials.Credential"))
    class DeleteEntryCode(override val credential: Credential): Command(), CredentialProvider

    class DeleteCredential(override val credential: Credential): Command(), CredentialProvider

    @Deprecated("This api will be removed in a future release.  Please use 'SetCredentialSchedule(credential)' instead.", ReplaceWith("setCredentialSchedule(credential)", "com.tallevo.model.credentials.Credential"))
    class SetEntryCodeSchedule(override val credential: Credential): Command(), CredentialProvider

    class SetCredentialSchedule(override val credential: Credential): Command(), CredentialProvider

    @Deprecated("This api will be removed in a future release.  Please use 'SetCredential(credential)' instead.", ReplaceWith("setCredential(credential)", "com.tallevo.model.credentials.Credential"))
    class SetEntryCode(override val credential: Credential): Command(), CredentialProvider

    class SetCredential(override val credential: Credential): Command(), CredentialProvider

    class AdjustTimeZone(val timeZoneOffsets: TimeZoneOffsets) : Command()

    class GetTelemetry(val value: String) : Command()

    class WriteHandshakeKey(val bytes: ByteArray, val slot: Int) : Command()
    class DeleteHandshakeKey(val slot: Int) : Command()

    private companion object {
        private val TAG = Command::class.java.simpleName
    }
}
