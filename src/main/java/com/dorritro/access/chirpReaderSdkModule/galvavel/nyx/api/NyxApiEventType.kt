/*
 * Outcomes NyxApi posts: successful register, successful refresh, any failure.
 */
package com.dorritro.access.chirpReaderSdkModule.galvavel.nyx.api

enum class NyxApiEventType {
    REGISTER,
    REFRESH,
    ERROR
}
