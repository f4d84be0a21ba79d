/*
 * Answers NFC commands through WlNfcService by running a WlTransaction, but only while the
 * "nfcServiceEnabled" preference is true. After a deactivation, the next command starts a new
 * transaction with the current payload's credential. After each completed or failed transaction,
 * or two bad SW1 responses, the service switches between the keyset and access credentials. Its
 * state lives in the companion and carries across commands and instances.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.service

import android.content.Context
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.userdatastore.Credential
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.Tree
import com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.utilities.toHexString
import com.galvavel.leafble.WlCredential
import com.galvavel.leafble.WlNfcService
import com.galvavel.leafble.WlStatus
import com.galvavel.leafble.WlTransaction

class NfcService : WlNfcService() {
    /**
     * The next command after deactivation starts a fresh transaction.
     */
    override fun deactivated(reason: Int) {
        super.deactivated(reason)
        tree.i("nfc deactivated")
        fStartTransaction = true
    }

    override fun handleTranseive(command: ByteArray?): ByteArray? {
        val prefs = applicationContext.getSharedPreferences("chirp-sdk", Context.MODE_PRIVATE)

        // When disabled, every command gets an empty response.
        if (!prefs.getBoolean("nfcServiceEnabled", false)) return ByteArray(0)

        tree.i("nfc cmd ${command?.toHexString()}")

        if (fStartTransaction) {
            tree.i("nfc start transaction")
            loadCredential()
            // fStartTransaction stays true here, so the next command tries to load credentials
            // again.
            if (keysetCredential == null || accessCredential == null) return WlNfcService.GENERIC_ERROR_RSP
            val activeCredential = when (activePayload) {
                ActivePayload.KEYSET -> {
                    tree.i("nfc use keyset payload")
                    keysetCredential!!
                }
                ActivePayload.ACCESS -> {
                    tree.i("nfc use access payload")
                    accessCredential!!
                }
            }

            WlTransaction.start(true, activeCredential, true, false)
            fStartTransaction = false
        }

        // A null command is passed on as an empty array.
        val (status, rsp) = WlTransaction.nfcTranseive(command?:ByteArray(0))
        tree.i("nfc rsp ${rsp.toHexString()}")
        return when (status) {
            WlStatus.OK -> {
                // The counter is never cleared by good responses, so any second bad SW1 (the
                // second-to-last byte) switches payload and restarts. The bad response is still
                // returned.
                if (rsp.isBadSw1()) {
                    badSw1Counter += 1
                    if (2 <= badSw1Counter) {
                        tree.e("bad nfc sw1 limit")
                        switchPayload()
                        fStartTransaction = true
                        badSw1Counter = 0
                    }
                }

                rsp
            }
            // Success and failure both flip the payload, so the next tap uses the other
            // credential. For example, KEYSET succeeds, then the next tap uses ACCESS.
            WlStatus.COMPLETE -> {
                switchPayload()
                fStartTransaction = true
                tree.i("nfc transaction success")
                WlNfcService.GENERIC_SUCCESS_RSP
            }
            else -> {
                switchPayload()
                fStartTransaction = true
                tree.i("nfc transaction error")
                WlNfcService.GENERIC_ERROR_RSP
            }
        }
    }

    /**
     * Looks at the second-to-last byte. For a 4-byte response that is index 2. Responses shorter
     * than 2 bytes never count.
     */
    private fun ByteArray.isBadSw1() = this.size >= 2 && this[this.size - 2] == BAD_SW1

    /**
     * Without a keyset credential, the service always falls back to ACCESS instead of toggling.
     */
    private fun switchPayload() {
        tree.i("nfc switch payloads")
        if (keysetCredential == null) {
            activePayload = ActivePayload.ACCESS
            return
        }

        activePayload = when (activePayload) {
            ActivePayload.ACCESS -> ActivePayload.KEYSET
            ActivePayload.KEYSET -> ActivePayload.ACCESS
        }
    }

    private fun loadCredential() {
        Credential.loadup(this)
        if (!Credential.exists())
            return
        accessCredential = WlCredential(Credential.accessCp, Credential.accessKmd, Credential.deviceId)
        keysetCredential = WlCredential(Credential.keysetCp, Credential.keysetKmd, Credential.deviceId)
    }

    /**
     * A separate enum from BleService.ActivePayload. Its state starts at KEYSET.
     */
    enum class ActivePayload {
        KEYSET,
        ACCESS
    }

    var accessCredential: WlCredential? = null
    var keysetCredential: WlCredential? = null
    companion object {
        private val tree = Tree(this)
        private var activePayload = ActivePayload.KEYSET
        private var fStartTransaction = true
        private const val BAD_SW1: Byte = 0x6F
        private var badSw1Counter = 0
    }

    private val PREFS_NAME = "com.galvavel.nyx.securestore"
}
