/*
 * Builds a server TLS SSLContext from the keystore asset named local, using one password for both
 * the store and its keys.
 */
package www.xukj.com.kotlin.component.webserver.webserver

import android.content.Context
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.security.KeyStore

class SSLContextFactory(val content : Context) {

    /**
     * Custom getter: each access reopens the asset and builds a fresh context; null trust managers
     * and random source fall back to the platform defaults.
     */
    val sslContext : SSLContext

    get() {
        val PASSWORD = "KEYSTORE_PASSWORD".toCharArray()
        val serverContext = SSLContext.getInstance("TLS")
        //获取生成的密钥库文件
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        var instream = content.resources.assets.open("local")
        keyStore.load(instream, PASSWORD)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, PASSWORD)
        // Initialize the SSLContext to work with our key managers.
        serverContext.init(kmf.keyManagers, null, null)
        instream.close()
        return serverContext
    }
}
