/*
 * Checks that TrustAllCerts builds a factory that makes SSL sockets and lists a non-empty set of
 * accepted issuers. It also checks that it rejects the self-signed localhost.cer from the app's
 * assets with a CertificateException, so it does not accept every certificate.
 */
package www.xukj.com.kotlin

import java.io.File
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSocket
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import www.xukj.com.kotlin.component.server.remoteserver.TrustAllCerts

class TrustAllCertsTest {
    @Test
    fun factoryTrustsWhatTheSystemTrusts() {
        assertTrue(TrustAllCerts.createSSLSocketFactory()!!.createSocket() is SSLSocket)
        assertTrue(TrustAllCerts().acceptedIssuers.isNotEmpty())
        val selfSigned = CertificateFactory.getInstance("X.509").generateCertificate(File("src/main/assets/localhost.cer").inputStream()) as X509Certificate
        assertThrows(CertificateException::class.java) { TrustAllCerts().checkServerTrusted(arrayOf(selfSigned), "RSA") }
    }
}
