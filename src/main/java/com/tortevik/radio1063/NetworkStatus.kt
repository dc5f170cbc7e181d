package com.tortevik.radio1063

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide connectivity state, fed by a [ConnectivityManager.NetworkCallback].
 */
object NetworkStatus {
    /** Whether a network with internet capability is available right now. */
    val isOnline = MutableStateFlow(true)

    /** Whether that network is metered. */
    val isMetered = MutableStateFlow(false)

    /** Invoked when connectivity returns after having been lost. */
    var onReconnect: (() -> Unit)? = null

    private var started = false
    private var wasOffline = false

    /** The internet networks that are up; on a switch the new one comes before the old one goes. */
    private val networks = mutableSetOf<Network>()

    /**
     * Setup runs once per process. Later calls return at once, even when the first call found no
     * ConnectivityManager.
     */
    fun start(context: Context) {
        if (started) return
        started = true
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Metered state and online state are both taken from the same capabilities.
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) {
                // A network without NOT_METERED, such as mobile data, counts as metered.
                isMetered.value = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                report(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            }

            // This reports online before any capabilities arrive, so isMetered may still hold the
            // previous value.
            override fun onAvailable(network: Network) {
                networks += network
                report(true)
            }

            override fun onLost(network: Network) {
                networks -= network
                report(networks.isNotEmpty())
            }
        }

        // A failed registration is swallowed, and the flows keep their initial values: online and
        // not metered.
        runCatching {
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback,
            )
        }
    }

    /**
     * Only changes are acted on. onReconnect fires once per offline-to-online transition, never at
     * start, since isOnline starts true.
     */
    private fun report(online: Boolean) {
        if (isOnline.value == online) return
        isOnline.value = online
        if (online && wasOffline) {
            wasOffline = false
            onReconnect?.invoke()
        } else if (!online) {
            wasOffline = true
        }
    }
}
