/*
 * Turns ConnectivityManager callbacks into a cold Flow of whether internet is reachable. Each
 * collection registers its own callback for internet-capable networks, sends an initial reading
 * from the active network, and unregisters when the collector cancels. distinctUntilChanged
 * collapses repeats, so onAvailable followed by onCapabilitiesChanged with internet yields a
 * single true.
 */
package com.draroren.mamairie2026.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.core.content.ContextCompat

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

object NetworkMonitor {
    
    /**
     * Flow réactif qui émet true/false selon la connectivité Internet globale.
     */
    fun observe(context: Context): Flow<Boolean> = callbackFlow {
        val cm = ContextCompat.getSystemService(context, ConnectivityManager::class.java) ?: return@callbackFlow

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                // Sends false whenever a matching network is lost, without checking whether
                // another matching network is still up.
                trySend(false)
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                trySend(hasInternet)
            }
        }

        // On écoute uniquement les réseaux avec capacité Internet
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        cm.registerNetworkCallback(request, callback)

        // Vérification initiale
        val activeNetwork = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(activeNetwork)
        // Sent after registering, so collectors get a value even if no callback fires; false when
        // there is no active network.
        trySend(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)

        awaitClose {
            cm.unregisterNetworkCallback(callback)
        }
    }.distinctUntilChanged()
}
