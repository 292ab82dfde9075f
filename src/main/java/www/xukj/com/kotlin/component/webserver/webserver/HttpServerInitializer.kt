/*
 * Builds the pipeline for each accepted socket: TLS in server mode, the HTTP codec, aggregation
 * into full requests of at most 512 KiB, then HttpRequestHandler.
 */
package www.xukj.com.kotlin.component.webserver.webserver

import android.content.Context
import io.netty.channel.ChannelInitializer
import io.netty.channel.socket.SocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.ssl.SslHandler

class HttpServerInitializer(val content: Context) : ChannelInitializer<SocketChannel>() {
    override fun initChannel(ch: SocketChannel?) {
        val pipeline = ch!!.pipeline()
        // A new SSLContext is loaded from assets for every connection, since the factory getter
        // rebuilds it on each access.
        var sslContext = SSLContextFactory(content).sslContext
        val sslEngine = sslContext.createSSLEngine()
        sslEngine.useClientMode = false
        pipeline.addLast(SslHandler(sslEngine))
        pipeline.addLast(HttpServerCodec())
        pipeline.addLast("httpAggregator", HttpObjectAggregator(512 * 1024))
        pipeline.addLast(HttpRequestHandler(content))
    }

}
