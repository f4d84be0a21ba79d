/*
 * Lists the possible trigger sources for IntentTriggerEvent.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.service

enum class IntentTriggerType {
    BUTTON
}
