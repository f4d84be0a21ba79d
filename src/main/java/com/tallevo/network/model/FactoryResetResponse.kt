/*
 * Holds the optional message text returned for a factory reset.
 */
package com.tallevo.network.model

data class FactoryResetResponse(val message: String?)
