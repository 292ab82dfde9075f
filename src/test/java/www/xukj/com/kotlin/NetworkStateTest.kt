/*
 * Sends connectivity changes through host.network and reads NETWORK back from XKJEnvironment after
 * each change.
 */
package www.xukj.com.kotlin

import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowNetworkInfo
import www.xukj.com.kotlin.component.environment.XKJEnvironment

class NetworkStateTest : AppTest() {
    @Test
    fun connectivityBroadcastSetsNetwork() {
        host.start()
        val env = host.activity.supportFragmentManager.findFragmentByTag("XKJEnvironment") as XKJEnvironment
        val connected = NetworkInfo.DetailedState.CONNECTED to NetworkInfo.State.CONNECTED
        val disconnected = NetworkInfo.DetailedState.DISCONNECTED to NetworkInfo.State.DISCONNECTED
        // Each case pairs a network type and connection state with the expected value. Connected
        // mobile and wifi give their own names, disconnected wifi gives "none", and a null network
        // info gives "unknown".
        for ((info, network) in listOf(
            Triple(ConnectivityManager.TYPE_MOBILE, connected, true) to "mobile",
            Triple(ConnectivityManager.TYPE_WIFI, connected, true) to "wifi",
            Triple(ConnectivityManager.TYPE_WIFI, disconnected, false) to "none",
            null to "unknown")) {
            host.network(info?.let { ShadowNetworkInfo.newInstance(it.second.first, it.first, 0, true, it.second.second) })
            assertEquals(network, env.getValue(arrayListOf("NETWORK"))["NETWORK"])
        }
    }
}
