/*
 * Registers, checks and removes an AID for a named host card emulation service through the
 * platform CardEmulation API, logging each step through tree. Each of these three methods builds
 * the component from the context and serviceName. Each reports its result as whether that
 * component is the default service for the AID. Platform exceptions are caught, logged and turned
 * into false. isSupported and isEnabled read the default adapter from NfcManager.
 */
package com.galvavel.leafble

import android.content.ComponentName
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.cardemulation.CardEmulation
import com.galvavel.leafble.utilities.Tree

object WlNfc {
    /**
     * Default AID used when callers pass none to the register, check and unregister methods.
     */
    val AID = "F222222222"

    private val tree = Tree(this)

    fun registerInterface(context: Context, serviceName: String, aid: String = AID): Boolean {
        tree.i("register aid $aid for $serviceName")
        // Checked first because CardEmulation.getInstance needs the default adapter, which is null
        // on devices without NFC.
        if (!isSupported(context)) {
            tree.e("nfc not supported")
            return false
        }

        try {
            val emulator = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context))

            // Registers the AID in CATEGORY_OTHER; the returned flag is only logged, so the
            // method's result depends on the default-service check below.
            val registered = emulator.registerAidsForService(ComponentName(context, serviceName),
                    CardEmulation.CATEGORY_OTHER, listOf(aid))
            tree.i("was aid registered: $registered")

            val registeredAids = emulator.getAidsForService(ComponentName(context, serviceName),
                    CardEmulation.CATEGORY_OTHER)
            tree.i("currently registered aids for service: $registeredAids")

            val isDefault = emulator.isDefaultServiceForAid(ComponentName(context, serviceName),
                    aid)
            tree.i("is nfc service the default: $isDefault")

            // A registration that succeeded but did not make this service the default for the AID
            // still yields false.
            return isDefault
        } catch (e: Exception) {
            tree.e("nfc registration error")
            tree.e(e.message ?: "")
        }

        return false
    }

    fun isRegistered(context: Context, serviceName: String, aid: String = AID): Boolean {
        tree.i("check if aid $aid is registered for $serviceName")
        if (!isSupported(context)) {
            tree.e("nfc not supported")
            return false
        }

        try {
            val emulator = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context))

            val registeredAids = emulator.getAidsForService(ComponentName(context, serviceName),
                    CardEmulation.CATEGORY_OTHER)
            tree.i("currently registered aids for service: $registeredAids")

            val isDefault = emulator.isDefaultServiceForAid(ComponentName(context, serviceName),
                    aid)
            tree.i("is nfc service the default: $isDefault")

            return isDefault
        } catch (e: Exception) {
            tree.e("nfc registration check error")
            tree.e(e.message ?: "")
        }

        return false
    }

    fun unregisterInterface(context: Context, serviceName: String, aid: String = AID): Boolean {
        try {
            val emulator = CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context))

            val registeredAids = emulator.getAidsForService(ComponentName(context, serviceName),
                    CardEmulation.CATEGORY_OTHER)
            tree.i("registered aids: $registeredAids")

            // Removes every AID the service holds in CATEGORY_OTHER, not only aid; aid is used
            // only in the final default check, whose result is returned.
            val removed = emulator.removeAidsForService(ComponentName(context, serviceName),
                    CardEmulation.CATEGORY_OTHER)
            tree.i("did remove aid: $removed")

            val aidsAfterRemoval = emulator.getAidsForService(ComponentName(context, serviceName),
                    CardEmulation.CATEGORY_OTHER)
            tree.i("registered aids after removal: $aidsAfterRemoval")

            val isDefault = emulator.isDefaultServiceForAid(ComponentName(context, serviceName),
                    aid)
            tree.i("is nfc default service: $isDefault")

            return isDefault
        } catch (e: Exception) {
            tree.e("nfc unregister error")
            tree.e(e.message ?: "")
        }

        return false
    }

    fun isSupported(context: Context): Boolean {
        val manager = context.getSystemService(Context.NFC_SERVICE) as NfcManager

        // True when a default NFC adapter exists, whether or not it is switched on.
        return manager.defaultAdapter != null
    }

    fun isEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.NFC_SERVICE) as NfcManager
        val adapter = manager.defaultAdapter

        // No adapter means NFC is unsupported, which is reported as not enabled.
        if(adapter == null) {
            return false
        }

        return adapter.isEnabled
    }
}
