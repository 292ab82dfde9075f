/*
 * Provides an X509TrustManager, a hostname verifier and a TLS socket factory, all of which defer
 * to the platform defaults. Certificate checks go to the default trust manager, built from the
 * system trust store, and host checks go to HttpsURLConnection's default verifier.
 * createSSLSocketFactory wraps that trust manager in a TLS context.
 */
package www.xukj.com.kotlin.component.server.remoteserver

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * desc   :  使用系统默认证书校验
 */
class TrustAllCerts : X509TrustManager {
    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trust
     * store. first() throws if the factory offers no X509 manager.
     */
    private val defaultTrustManager: X509TrustManager = run {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        defaultTrustManager.checkClientTrusted(chain, authType)
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        defaultTrustManager.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return defaultTrustManager.acceptedIssuers
    }
    class TrustAllHostnameVerifier :HostnameVerifier{
        override fun verify(hostname: String?, session: SSLSession?): Boolean {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }
    }

    companion object {
        //创建SSLSocketFactory
        fun createSSLSocketFactory(): SSLSocketFactory? {
            // Any failure while getting or initialising the TLS context is swallowed and null is
            // returned, so callers must handle a null factory.
            var sslSocketFactory: SSLSocketFactory? =null
            try {
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(TrustAllCerts()), SecureRandom())
                sslSocketFactory = sslContext.socketFactory
            } catch (e: Exception) {
            }
            return sslSocketFactory
        }

    }
}
