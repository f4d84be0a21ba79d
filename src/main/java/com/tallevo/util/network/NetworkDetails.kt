package com.tallevo.util.network

import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Snapshot of the active network, fixed when the object is built. Airplane mode is captured at
 * that moment, so later toggles are not seen. network, linkProperties and networkCapabilities
 * throw IllegalStateException unless isAvailable is true.
 */
interface NetworkDetails
{
    /**
     * Represents the availability of the network.  In this context, availability is determined by determining if the network
     * is in airplane mode and if the rest of the network properties are non-null objects
     */
    val isAvailable: Boolean

    /**
     * Fetches the network data from the system.
     *
     * @return a [Network] object only if [isAvailable] returns true
     *
     * @throws IllegalStateException if [isAvailable] returns false.
     */
    val network: Network

    /**
     * Fetches the link properties from the system
     *
     * @return a [LinkProperties] object only if [isAvailable] returns true
     *
     * @throws IllegalStateException if [isAvailable] returns false.
     */
    val linkProperties: LinkProperties

    /**
     * Fetches the cached network capabilities attribute that was collected at the time this object was constructed.  This attribute
     * should correspond to the network returned via [network]
     *
     * @return a [NetworkCapabilities] object only if [isAvailable] returns true
     *
     * @throws IllegalStateException if [isAvailable] returns false.
     */
    val networkCapabilities: NetworkCapabilities

    /**
     * Determines if the system is in a state where it can accept outbound traffic.
     *
     * @return [Boolean]
     */
    val canAcceptOutboundTraffic: Boolean
}
