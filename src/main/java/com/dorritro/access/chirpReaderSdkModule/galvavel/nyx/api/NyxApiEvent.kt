/*
 * Carries one NyxApi request outcome to EventBus subscribers.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.api

data class NyxApiEvent(val type: NyxApiEventType)
