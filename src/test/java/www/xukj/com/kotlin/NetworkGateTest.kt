/*
 * Starts the app with no update server and the network down. The launch stops at a dialog, and its
 * positive button checks again. Once the network is up, the container appears only after the
 * update server answers.
 */
package www.xukj.com.kotlin

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo

class NetworkGateTest : AppTest() {
    @Test
    fun launchWaitsForNetworkAndUpdateAndRetryChecksAgain() {
        host.start()
        host.network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("無法同服務器進行通信，請確保網絡通暢。", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.step()
        // A retry while still disconnected shows a new dialog rather than keeping the old one.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // Network up, but no update server has answered yet.
        host.network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertNull(container())
        // The update server starts only now, and the container then appears within the wait.
        serve()
        assertTrue(host.until(20) { container() != null })
    }
}
