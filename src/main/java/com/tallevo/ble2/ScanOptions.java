/*
 * Describes what a BLE scan should look for. Each concrete option picks keypad or lock service
 * groups through toServiceUuids, and toUuids flattens those groups into the distinct service UUIDs
 * to filter on. AllKeypads and AllLocks require a ScanFinishedCallback for scans that report every
 * matching device. The Connect* options each carry one unchecked identifier: a lock id, a keypad
 * serial or a bluetooth address. KEYPADS and LOCKS are instance fields, so each options object
 * builds its own copies of the group arrays.
 */
package com.tallevo.ble2;

import com.bradalia.ble2.proto.AugustLockCommConstants.ServiceUuids;
import com.bradalia.ble2.proto.keypad.KeypadConstants.Uuids;
import com.tallevo.ble.ScanFinishedCallback;
import com.tallevo.proto.JovianOtaProtocol;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The basic options for scanning.
 */
public abstract class ScanOptions {

    /**
     * One keypad group of four pairs. The secure write and read characteristics sit under
     * Uuids.secureService, and the OTA command and data characteristics sit under
     * Uuids.otaService, each tagged with its ServiceType.
     */
    public final ServiceUUID[] KEYPADS = new ServiceUUID[] {
            new ServiceUUID(new ServiceUUID.ServicePair[] {
                    new ServiceUUID.ServicePair(Uuids.secureService, Uuids.secureWriteCharacteristic, ServiceUUID.ServiceType.SECURE_WRITE),
                    new ServiceUUID.ServicePair(Uuids.secureService, Uuids.secureReadCharacteristic, ServiceUUID.ServiceType.SECURE_READ),
                    new ServiceUUID.ServicePair(Uuids.otaService, Uuids.otaCommandCharacteristic, ServiceUUID.ServiceType.OTA_COMM),
                    new ServiceUUID.ServicePair(Uuids.otaService, Uuids.otaDataCharacteristic, ServiceUUID.ServiceType.OTA_DATA),
            }),
    };

    /**
     * Three lock groups, each with six pairs under the single service UUID of its ServiceUuids
     * constant. The OTA command and data characteristics come from JovianOtaProtocol and are the
     * same in all three groups, filed under each group's own service.
     */
    public final ServiceUUID[] LOCKS = new ServiceUUID[] {
            new ServiceUUID(new ServiceUUID.ServicePair[] {
                    new ServiceUUID.ServicePair(ServiceUuids.V3_SUMMER_2017.service, ServiceUuids.V3_SUMMER_2017.writeCharacteristic, ServiceUUID.ServiceType.WRITE),
                    new ServiceUUID.ServicePair(ServiceUuids.V3_SUMMER_2017.service, ServiceUuids.V3_SUMMER_2017.readCharacteristic, ServiceUUID.ServiceType.READ),
                    new ServiceUUID.ServicePair(ServiceUuids.V3_SUMMER_2017.service, ServiceUuids.V3_SUMMER_2017.securityWriteCharacteristic, ServiceUUID.ServiceType.SECURE_WRITE),
                    new ServiceUUID.ServicePair(ServiceUuids.V3_SUMMER_2017.service, ServiceUuids.V3_SUMMER_2017.securityReadCharacteristic, ServiceUUID.ServiceType.SECURE_READ),
                    new ServiceUUID.ServicePair(ServiceUuids.V3_SUMMER_2017.service, JovianOtaProtocol.Uuids.otaCommandCharacteristic, ServiceUUID.ServiceType.OTA_COMM),
                    new ServiceUUID.ServicePair(ServiceUuids.V3_SUMMER_2017.service, JovianOtaProtocol.Uuids.otaDataCharacteristic, ServiceUUID.ServiceType.OTA_DATA),
            }),
            new ServiceUUID(new ServiceUUID.ServicePair[] {
                    new ServiceUUID.ServicePair(ServiceUuids.V2_FALL_2014.service, ServiceUuids.V2_FALL_2014.writeCharacteristic, ServiceUUID.ServiceType.WRITE),
                    new ServiceUUID.ServicePair(ServiceUuids.V2_FALL_2014.service, ServiceUuids.V2_FALL_2014.readCharacteristic, ServiceUUID.ServiceType.READ),
                    new ServiceUUID.ServicePair(ServiceUuids.V2_FALL_2014.service, ServiceUuids.V2_FALL_2014.securityWriteCharacteristic, ServiceUUID.ServiceType.SECURE_WRITE),
                    new ServiceUUID.ServicePair(ServiceUuids.V2_FALL_2014.service, ServiceUuids.V2_FALL_2014.securityReadCharacteristic, ServiceUUID.ServiceType.SECURE_READ),
                    new ServiceUUID.ServicePair(ServiceUuids.V2_FALL_2014.service, JovianOtaProtocol.Uuids.otaCommandCharacteristic, ServiceUUID.ServiceType.OTA_COMM),
                    new ServiceUUID.ServicePair(ServiceUuids.V2_FALL_2014.service, JovianOtaProtocol.Uuids.otaDataCharacteristic, ServiceUUID.ServiceType.OTA_DATA),
            }),
            new ServiceUUID(new ServiceUUID.ServicePair[] {
                    new ServiceUUID.ServicePair(ServiceUuids.V1_SUMMER_2014.service, ServiceUuids.V1_SUMMER_2014.writeCharacteristic, ServiceUUID.ServiceType.WRITE),
                    new ServiceUUID.ServicePair(ServiceUuids.V1_SUMMER_2014.service, ServiceUuids.V1_SUMMER_2014.readCharacteristic, ServiceUUID.ServiceType.READ),
                    new ServiceUUID.ServicePair(ServiceUuids.V1_SUMMER_2014.service, ServiceUuids.V1_SUMMER_2014.securityWriteCharacteristic, ServiceUUID.ServiceType.SECURE_WRITE),
                    new ServiceUUID.ServicePair(ServiceUuids.V1_SUMMER_2014.service, ServiceUuids.V1_SUMMER_2014.securityReadCharacteristic, ServiceUUID.ServiceType.SECURE_READ),
                    new ServiceUUID.ServicePair(ServiceUuids.V1_SUMMER_2014.service, JovianOtaProtocol.Uuids.otaCommandCharacteristic, ServiceUUID.ServiceType.OTA_COMM),
                    new ServiceUUID.ServicePair(ServiceUuids.V1_SUMMER_2014.service, JovianOtaProtocol.Uuids.otaDataCharacteristic, ServiceUUID.ServiceType.OTA_DATA),
            }),
    };

    /**
     * Keeps only the service of each pair and drops characteristics. The HashSet removes repeats,
     * so the 18 pairs of LOCKS reduce to one entry per distinct service, at most three. The order
     * of the returned array is not defined.
     */
    public UUID[] toUuids() {
        // Collect the distinct service UUIDs of all service pairs
        Set<UUID> uuidSet = new HashSet<>();
        for (ServiceUUID serviceUuid : toServiceUuids()) {
            for (ServiceUUID.ServicePair servicePair : serviceUuid.getServicePairs()) {
                uuidSet.add(servicePair.getService());
            }
        }
        // Sizing the array to the set lets toArray fill it in place instead of allocating a second
        // array.
        return uuidSet.toArray(new UUID[uuidSet.size()]);
    }

    /**
     * Package-private, so only classes in this package can supply groups. Every nested subclass
     * returns either KEYPADS or LOCKS.
     */
    abstract ServiceUUID[] toServiceUuids();

    /**
     * Scan for keypads
     */
    public static class AllKeypads extends AllDevices {
        /**
         * Does not override toServiceUuids, so it scans with the KEYPADS default from AllDevices.
         */
        public AllKeypads(ScanFinishedCallback scanFinishedCallback) {
            super(scanFinishedCallback);
        }

        @Override
        public String toString() {
            return "AllKeypads";
        }
    }

    /**
     * Scan for locks
     */
    public static class AllLocks extends AllDevices {
        public AllLocks(ScanFinishedCallback scanFinishedCallback) {
            super(scanFinishedCallback);
        }

        @Override
        ServiceUUID[] toServiceUuids() {
            // Replaces the KEYPADS default inherited from AllDevices.
            return LOCKS;
        }

        @Override
        public String toString() {
            return "AllLocks";
        }
    }

    /**
     * Base for scans that report all found devices of one kind.
     */
    public static abstract class AllDevices extends ScanOptions {
        /**
         * Public and not final, so holders can replace it after construction; only the constructor
         * argument is null-checked.
         */
        public ScanFinishedCallback scanFinishedCallback;
        AllDevices(ScanFinishedCallback scanFinishedCallback) {
            // Failing here with IllegalArgumentException means no AllDevices instance is built
            // without a callback.
            if (scanFinishedCallback == null) {
                throw new IllegalArgumentException("scanFinishedCallback is null");
            }
            this.scanFinishedCallback = scanFinishedCallback;
        }

        /**
         * The default for subclasses: AllKeypads keeps it and AllLocks overrides it.
         */
        @Override
        ServiceUUID[] toServiceUuids() {
            return KEYPADS;
        }
    }

    /**
     * Scan for a lock using its lock id.
     */
    public static class ConnectToLockId extends ScanOptions {
        /**
         * Stored as given, with no null or format check.
         */
        public final String lockId;

        public ConnectToLockId(String lockId) {
            this.lockId = lockId;
        }

        @Override
        public String toString() {
            // For example, lockId "abc" gives "ConnectToLockId-abc", and a null lockId gives
            // "ConnectToLockId-null".
            return String.format("ConnectToLockId-%s", lockId);
        }

        @Override
        public ServiceUUID[] toServiceUuids() {
            // Widened to public from the package-private abstract method, so code outside the
            // package can read these groups.
            return LOCKS;
        }
    }

    /**
     * Scan for a keypad using its serial number.
     */
    public static class ConnectToKeypadSerial extends ScanOptions {
        public final String serialNumber;

        public ConnectToKeypadSerial(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        @Override
        public String toString() {
            return String.format("ConnectToKeypadSerial-%s", serialNumber);
        }

        @Override
        ServiceUUID[] toServiceUuids() {
            // Keeps package-private access, unlike the two lock-targeting Connect options, which
            // make it public.
            return KEYPADS;
        }
    }

    /**
     * Scan for a lock using the bluetoothAddress.
     */
    public static class ConnectToBluetoothAddress extends ScanOptions {
        public final String bluetoothAddress;

        public ConnectToBluetoothAddress(String bluetoothAddress) {
            this.bluetoothAddress = bluetoothAddress;
        }

        @Override
        public String toString() {
            return String.format("ConnectToBluetoothAddress-%s", bluetoothAddress);
        }

        @Override
        public ServiceUUID[] toServiceUuids() {
            // A scan by bluetooth address searches only the lock groups, never KEYPADS.
            return LOCKS;
        }
    }
}
