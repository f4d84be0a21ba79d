/*
 * Environment values that setupSdk stores in ChirpReaderSdkModule.env.
 */
package com.dorritro.access.chirpReaderSdkModule

public enum class Environment {
    PRODUCTION,
    DEVELOPMENT
}
