// Host stand-in for the start command and the tests: what a device gives the app under Robolectric.
// It starts the data stub (stubs/server) on 127.0.0.1 once per JVM, points the app's two settings
// at it, and reports the device's network as connected or lost.
package com.draroren.mamairie2026.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.draroren.mamairie2026.stub.TabularStubServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.nio.file.Path

object Host {
    private const val TABULAR = "mamairie.tabular.api"
    private const val DATAGOUV = "mamairie.datagouv.api"
    private const val STUB = "mamairie.stub.base"

    /** Starts the stub if this JVM has none yet, points the app at it, and connects the network. */
    fun start() {
        if (System.getProperty(STUB) == null) {
            val dir = Path.of(System.getProperty("stub.data", "stubs/data"))
            System.setProperty(STUB, TabularStubServer.start(dir, 0).baseUrl())
        }
        setOnline(true)
    }

    /**
     * Reports the network as connected or lost to the app's NetworkMonitor. While it is lost, the
     * app's settings point at a closed port, so its requests fail as they would on a device.
     */
    fun setOnline(online: Boolean) {
        val base = if (online) System.getProperty(STUB) else "http://127.0.0.1:9/api"
        System.setProperty(TABULAR, base)
        System.setProperty(DATAGOUV, base)
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        for (callback in shadowOf(cm).networkCallbacks) {
            if (online) callback.onAvailable(network!!) else callback.onLost(network!!)
        }
    }
}
