/*
 * Gives Java code static entry points to two Kotlin singleton objects,
 * com.galvavel.leafble.WlTransaction and WlBluetoothController, by forwarding each call to the
 * object's INSTANCE. The wrappers keep no state, so every call, from any caller, reaches the same
 * shared instance. Only getNextPacket converts its result, turning the Kotlin Pair into a
 * WlStatusTuple; all other results and arguments pass through unchanged.
 */
package com.galvavel.leafble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.galvavel.leafble.utilities.WlStatusTuple;

import java.util.ArrayList;

import kotlin.Pair;

/**
 * Wrapper for java code.
 */
public class WlJavaWrapper {
    /**
     * This nested class has the same simple name as the Kotlin object, so its methods must use the
     * fully qualified name; an unqualified WlTransaction here would resolve to this class itself.
     */
    public static class WlTransaction {
        public static void startCredentialTransaction(Boolean isMobile, WlCredential credential, Boolean isMint, Boolean isManage) {
            com.galvavel.leafble.WlTransaction.INSTANCE.start(isMobile, credential, isMint, isManage);
        }

        public static WlStatusTuple<byte[]> getNextPacket() {
            // component1 is the status and component2 the packet bytes; unpacking them keeps
            // Kotlin's Pair out of the Java-facing signature.
            Pair<WlStatus, byte[]> status = com.galvavel.leafble.WlTransaction.INSTANCE.getNextPacket();
            return new WlStatusTuple<>(status.component1(), status.component2());
        }

        public static WlStatus handlePacket(byte[] packet) {
            return com.galvavel.leafble.WlTransaction.INSTANCE.handlePacket(packet);
        }

        public static byte[] getTransactionCert() {
            return com.galvavel.leafble.WlTransaction.INSTANCE.getTransactionCertificate();
        }

        public static byte[] getMetadata() {
            return com.galvavel.leafble.WlTransaction.INSTANCE.getMetadata();
        }
    }

    /**
     * Same naming clash as the WlTransaction wrapper: calls go through the fully qualified Kotlin
     * object, not this class.
     */
    public static class WlBluetoothController {
        public static void bind(Context context, WlBluetoothEventListener controller, ArrayList<String> valid_ids) {
            com.galvavel.leafble.WlBluetoothController.INSTANCE.bind(context, controller, valid_ids);
        }

        public static void unbind(Context context) {
            com.galvavel.leafble.WlBluetoothController.INSTANCE.unbind(context);
        }

        public static WlStatus startFinding() {
            return com.galvavel.leafble.WlBluetoothController.INSTANCE.startFinding();
        }

        public static void stopFinding() {
            com.galvavel.leafble.WlBluetoothController.INSTANCE.stopFinding();
        }

        public static WlStatus connect(Context context, BluetoothDevice device) {
            return com.galvavel.leafble.WlBluetoothController.INSTANCE.connect(context, device);
        }

        public static void disconnect() {
            com.galvavel.leafble.WlBluetoothController.INSTANCE.disconnect();
        }

        public static WlStatus writePacket(byte[] packet) {
            return com.galvavel.leafble.WlBluetoothController.INSTANCE.writePacket(packet);
        }

        public static void addToAntiPassback() {
            com.galvavel.leafble.WlBluetoothController.INSTANCE.addToAntiPassback();
        }
    }

}
