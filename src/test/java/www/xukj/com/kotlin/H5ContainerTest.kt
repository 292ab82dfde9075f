/*
 * Checks how H5Container shows its WebView. The page loads from the local HTTPS server on port
 * 32132, the view joins the layout only after the page reports its load, and events raised before
 * then are sent at that point. An SSL error that carries the bundled certificate is allowed to
 * proceed, and the same view returns to a recreated layout.
 */
package www.xukj.com.kotlin

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.http.SslError
import android.webkit.SslErrorHandler
import androidx.constraintlayout.widget.ConstraintLayout
import host.PageWebView
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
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
        // The WebView has loaded but is not yet in any layout.
        assertNull(webView.parent)
        host.network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        // The connectivity change sets NETWORK to "mobile", but the event is held while the page
        // has not loaded.
        assertFalse(PageWebView.scripts.any { it.startsWith("onEvent('envchange'") })
        loadPage()
        assertEquals(host.activity.findViewById<ConstraintLayout>(R.id.h5_root), webView.parent)
        assertTrue(PageWebView.scripts.contains("onEvent('envchange', {\"NETWORK\":\"mobile\"});"))
        // The local server's certificate is the bundled one.
        val cert = File("src/main/assets/localhost.cer").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        var proceeded = false
        // The handler subclass only records proceed. The error is built as untrusted, with the
        // bundled certificate and the page URL.
        shadowOf(webView).webViewClient.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun proceed() { proceeded = true }
        }, SslError(SslError.SSL_UNTRUSTED, cert as X509Certificate, "https://localhost:32132/index.html"))
        assertTrue(proceeded)
    }

    @Test
    fun pageReturnsToARecreatedView() {
        val container = launch()
        loadPage()
        // Detaching drops the fragment's view and attaching builds a new one. The same WebView
        // must be placed into the new h5_root, and the count of 1 shows it is added only once.
        host.activity.supportFragmentManager.beginTransaction().detach(container).commitNow()
        host.activity.supportFragmentManager.beginTransaction().attach(container).commitNow()
        val root = host.activity.findViewById<ConstraintLayout>(R.id.h5_root)
        assertEquals(root, container.webView!!.parent)
        assertEquals(1, root.childCount)
    }
}
