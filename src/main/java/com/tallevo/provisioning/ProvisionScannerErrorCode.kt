/*
 * Failure reasons shared by scanner results and provisioning manager results.
 */
package com.tallevo.provisioning

enum class ProvisionScannerErrorCode{
    NO_DEVICES_FOUND,
    DEVICE_ALREADY_PROVISIONED,
    DEVICE_PROVISIONED_TO_USER,
    SERVER_ERROR,
    ILLEGAL_PARAMETERS
}
