/*
 * Takes a one-time snapshot of the active network and wraps it in a NetworkDetails whose
 * availability is decided once. getActiveNetworkDetails asks ConnectivityManager for the active
 * network, its capabilities and its link properties, reads the airplane-mode setting, and passes
 * all of them to NetworkDetailsImpl. That constructor evaluates isAvailable at once and records
 * the result in an enumerated FlagSet. The network, linkProperties and networkCapabilities getters
 * check that recorded state and throw IllegalStateException unless it is AVAILABLE.
 */
package com.tallevo.util.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings

import com.tallevo.August
import com.tallevo.util.state.FlagSet
import com.tallevo.util.state.flags.Flag

class AugustNetworkManager(private val mContext: Context = August.applicationContext!!)
{
    private val mConnectivityManager: ConnectivityManager = mContext.getSystemService(ConnectivityManager::class.java)!!

    fun getActiveNetworkDetails(): NetworkDetails
    {
        var n = mConnectivityManager.activeNetwork
        var nc: NetworkCapabilities? = null
        var lp: LinkProperties? = null
        // Capabilities and link properties are queried only for a non-null network; with no active
        // network all three stay null, so the details report unavailable.
        if (n != null)
        {
            nc = mConnectivityManager.getNetworkCapabilities(n)
            lp = mConnectivityManager.getLinkProperties(n)
        }
        return NetworkDetailsImpl(
            n,
            nc,
            lp,
            mConnectivityManager,
            isAirplaneModeEnabled
        )
    }

    /**
     * This is read live on each access, but it is passed to NetworkDetailsImpl as a fixed value,
     * so each details object keeps the airplane-mode state from when it was built.
     */
    val isAirplaneModeEnabled: Boolean
        get() = Settings.Global.getInt(mContext.contentResolver, Settings.Global.AIRPLANE_MODE_ON) != 0

    private class NetworkDetailsImpl internal constructor(
        private val mNetwork: Network?,
        private val mNetworkCapabilities: NetworkCapabilities?,
        private val mLinkProperties: LinkProperties?,
        private val mConnectivityManager: ConnectivityManager,
        val isAirplaneModeEnabled: Boolean
    ) : NetworkDetails
    {
        private val mState: FlagSet = FlagSet.create(enumerated = true)
        // This is computed once. The network is available only when airplane mode was off and all
        // three snapshot values are non-null. The plus operator replaces the enumerated value in
        // mState in place, so checkState later sees this outcome.
        override val isAvailable by lazy()
        {
            when (val stateFlags = mState.stateFlags)
            {
                UNCHECKED   ->
                    if (!isAirplaneModeEnabled && (mNetwork != null) && (mNetworkCapabilities != null) && (mLinkProperties != null))
                    {
                        mState + AVAILABLE
                        true
                    }
                    else
                    {
                        mState + UNAVAILABLE
                        false
                    }
                UNAVAILABLE -> false
                AVAILABLE   -> true
                else        -> throw Error("Flag $stateFlags is not a supported enumerated value.  Please fix(isValid).")
            }
        }

        override val network by lazy()
        {
            checkState()
            mNetwork!!
        }

        override val linkProperties by lazy()
        {
            checkState()
            mLinkProperties!!
        }
        override val networkCapabilities by lazy()
        {
            checkState()
            mNetworkCapabilities!!
        }

        override val canAcceptOutboundTraffic: Boolean
            get()
            {
                if (isAirplaneModeEnabled) return false
                // On API 23 and above, both INTERNET and VALIDATED are required. Reading
                // networkCapabilities goes through checkState, so an unavailable network with
                // airplane mode off throws IllegalStateException here.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    val caps = networkCapabilities
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
                else mConnectivityManager.getNetworkInfo(mNetwork)?.isConnected ?: false
            }

        private companion object
        {
            private val UNCHECKED = Flag.new(0x0.toLong())
            private val AVAILABLE = Flag.new(0x1.toLong())
            private val UNAVAILABLE = Flag.create(0x2)
        }

        // This block is declared after mState and the lazy delegates so that they are initialized
        // before isAvailable is forced.
        init
        {
            // Force the lazy variable!
            isAvailable
        }

        @Throws(IllegalStateException::class)
        private fun checkState()
        {
            when (val stateFlags = mState.stateFlags)
            {
                UNCHECKED   -> throw IllegalStateException("You must make a call to `isValid` at least once before operating on this object")
                AVAILABLE   -> {/*Do nothing, all is good.*/}
                UNAVAILABLE -> throw IllegalStateException("The network is unavailable")
                else        -> throw Error("Flag $stateFlags is not a supported enumerated value.  Please fix(checkState).")
            }
        }
    }
}
