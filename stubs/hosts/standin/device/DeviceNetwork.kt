/*
 * Stand-in control of the device's network, which Robolectric never loses: offline() takes the
 * device off the network and online() brings it back, as losing and regaining signal does. While
 * offline, the app's own Matrix clients cannot reach the homeserver stand-in (every request fails
 * as to an unreachable server, syncs fail, listeners hear nothing new and catch up once back) and
 * its connections to the identity and update stand-ins are refused. Other people's clients and the
 * services' in-process calls go on, so what they send waits on the servers. The app's
 * ConnectivityManager shows it as Android does: offline, no active network and onLost to the
 * registered callbacks; online, a new network with onAvailable (the device's other one, Wi-Fi or
 * mobile data, so it differs from the network lost, as a reconnect's does).
 */
package standin.device

import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.matrix.rustcomponents.sdk.StandInHomeservers
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import standin.hosts.HostServer

/** Robolectric's connectivity shadow keeps its networks by NetworkInfo and its types. */
@Suppress("DEPRECATION")
object DeviceNetwork {
    private var lostType = ConnectivityManager.TYPE_MOBILE

    @Synchronized
    fun offline() {
        if (!StandInHomeservers.deviceOnline) return
        StandInHomeservers.deviceOnline = false
        HostServer.deviceOnline(false)
        val manager = connectivity()
        val lost = manager.activeNetwork
        lostType = manager.activeNetworkInfo?.type ?: lostType
        shadowOf(manager).setActiveNetworkInfo(null)
        lost?.let { network -> shadowOf(manager).networkCallbacks.toList().forEach { it.onLost(network) } }
    }

    @Synchronized
    fun online() {
        if (StandInHomeservers.deviceOnline) return
        HostServer.deviceOnline(true)
        StandInHomeservers.deviceOnline = true
        val manager = connectivity()
        val type = if (lostType == ConnectivityManager.TYPE_WIFI) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI
        shadowOf(manager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
        )
        val network = checkNotNull(manager.activeNetwork)
        shadowOf(manager).networkCallbacks.toList().forEach { it.onAvailable(network) }
    }

    private fun connectivity() = checkNotNull(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
}
