/*
 * Holds a bridge's identifiers, model, firmware, connected locks, status, app id, authentication
 * token and timestamps as a plain value holder with no behaviour.
 */
package com.tallevo.model

import com.tallevo.model.data.bridge.BridgeLockConnection
import com.tallevo.model.data.bridge.BridgeStatus
import org.joda.time.DateTime

/**
 * Every property is nullable, and as a plain class its equality is by reference.
 */
class Bridge(
        val id: String?,
        val mfgBridgeId: String?,
        val deviceModel: String?,
        val isOperative: Boolean?,
        val firmwareVersion: String?,
        val supportsHyperBridge: Boolean?,
        val locks: List<BridgeLockConnection>?,
        val status: BridgeStatus?,
        val appId: String?,
        val wifiMacAddress: String?,
        val bridgeAuthenticationToken: String?,
        val createdAt: DateTime?,
        val updatedAt: DateTime?
)
