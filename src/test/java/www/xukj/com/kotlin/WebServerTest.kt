/*
 * Tests that the app unpacks its bundled UI into files/ui and serves it over HTTPS on localhost
 * port 32132. Missing files get 404, and so does a path that climbs out of files/ui. Destroying
 * WebServerService closes the port. fetch trusts only src/main/assets/localhost.cer, so each
 * successful request also shows that the server presents that certificate.
 */
package www.xukj.com.kotlin

import java.io.File
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import www.xukj.com.kotlin.component.webserver.WebServerService

class WebServerTest : AppTest() {
    private fun fetch(path: String): HttpsURLConnection {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // load(null) creates an empty key store, so the bundled certificate is its only trusted
        // entry.
        keyStore.load(null)
        keyStore.setCertificateEntry("localhost", CertificateFactory.getInstance("X.509").generateCertificate(File("src/main/assets/localhost.cer").inputStream()))
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(keyStore)
        val tls = SSLContext.getInstance("TLS")
        tls.init(null, trust.trustManagers, null)
        // The socket factory is set on this connection alone, so other connections keep the
        // default.
        return (URL("https://localhost:32132$path").openConnection() as HttpsURLConnection).apply { sslSocketFactory = tls.socketFactory }
    }

    @Test
    fun unpacksBundledUiAndServesItOverHttps() {
        serve()
        host.start()
        // Polls because connections fail until the service has the server listening.
        assertTrue(host.until(20) { runCatching { fetch("/index.html").responseCode }.getOrNull() == 200 })
        assertTrue(File(host.app.filesDir, "ui/index.html").exists())
        val page = fetch("/index.html")
        assertEquals("text/html;charset=UTF-8", page.contentType)
        assertTrue(page.inputStream.reader().readText().contains("<meta name=\"version\" content=\"1\">"))
        assertEquals(404, fetch("/missing.html").responseCode)
        // ui.zip lies beside files/ui, outside what is served.
        assertTrue(File(host.app.filesDir, "ui.zip").exists())
        assertEquals(404, fetch("/../ui.zip").responseCode)
        // A destroyed service closes the port.
        host.services[WebServerService::class.java.name]!!.destroy()
        assertTrue(host.until(10) { runCatching { fetch("/index.html").responseCode }.isFailure })
    }
}
