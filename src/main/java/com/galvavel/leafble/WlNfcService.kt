/*
 * Base host card emulation service that hands each incoming APDU to handleTranseive and each
 * deactivation to deactivated, so subclasses override those two; by default a command gets an
 * empty response.
 */
package com.galvavel.leafble

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

open class WlNfcService: HostApduService() {
    companion object {
        val GENERIC_ERROR_RSP = byteArrayOf(0x6f, 0)
        val GENERIC_SUCCESS_RSP = byteArrayOf(0x90.toByte(), 0)
    }

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray? {
        return handleTranseive(commandApdu)
    }

    override fun onDeactivated(reason: Int) {
        deactivated(reason)
    }

    open fun deactivated(reason: Int) {}
    open fun handleTranseive(command: ByteArray?): ByteArray? { return byteArrayOf() }
}
