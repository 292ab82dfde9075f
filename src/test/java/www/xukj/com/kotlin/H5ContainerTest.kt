package www.xukj.com.kotlin

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.constraintlayout.widget.ConstraintLayout
import host.PageWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class H5ContainerTest : AppTest() {
    @Test
    fun pageShownAndQueuedEventsDeliveredOnPageLoadComplete() {
        val container = launch()
        val webView = container.webView!!
        assertEquals("https://localhost:32132/index.html", shadowOf(webView).lastLoadedUrl)
        assertNull(webView.parent)
        host.network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        assertFalse(PageWebView.scripts.any { it.startsWith("onEvent('envchange'") })
        loadPage()
        assertEquals(host.activity.findViewById<ConstraintLayout>(R.id.h5_root), webView.parent)
        assertTrue(PageWebView.scripts.contains("onEvent('envchange', {\"NETWORK\":\"mobile\"});"))
    }
}
