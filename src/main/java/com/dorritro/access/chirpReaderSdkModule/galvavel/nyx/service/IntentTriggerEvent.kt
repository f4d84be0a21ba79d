/*
 * Carries what caused a trigger for BleService's long-range connection.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.service

data class IntentTriggerEvent (
        val triggerType: IntentTriggerType
)
