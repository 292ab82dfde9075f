/*
 * Netty inbound handler that serves static files from the app's files directory under ui, one per
 * aggregated HTTP request. dispatch maps the request URI onto a file path and checks through
 * isInsideUi that the canonical path stays under that ui directory. It then reads the whole file
 * into memory and sends it with a Content-Type picked from the extension, or sends a 404
 * otherwise. Each response closes the connection once written, and channelReadComplete flushes
 * anything still buffered.
 */
package www.xukj.com.kotlin.component.webserver.webserver

import android.content.Context
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

class HttpRequestHandler(val content : Context) : SimpleChannelInboundHandler<FullHttpRequest>() {

    override fun channelReadComplete(ctx: ChannelHandlerContext?) {
        ctx!!.flush()
    }

    override fun channelRead0(ctx: ChannelHandlerContext?, msg: FullHttpRequest?) {
        if (msg is HttpRequest) {
            dispatch(ctx, msg)
        }
    }

    private fun dispatch(ctx: ChannelHandlerContext?, req: FullHttpRequest?) {

        // Empty segments are dropped, so /css//a.css becomes <filesDir>/ui/css/a.css; the query
        // string is not stripped and stays in the last segment.
        var uri: String = req!!.uri()
        var list = uri.split("/")
        var path = content.filesDir.absolutePath+File.separator + "ui"
        for(s in list) {
            if(s != "") {
                path += (File.separator + s)
            }
        }
        // The suffix runs from the last dot of the whole path, e.g. ".js" for ui/app/main.js, and
        // picks the Content-Type below.
        var point = path.lastIndexOf(".")
        var suffix = path.substring(point)

        val httpMsg: FullHttpResponse

        var f = File(path)

        if (f.exists() && isInsideUi(f)) {
            var fis = FileInputStream(f)
            var output = ByteArrayOutputStream()
            // Reads in MAX_BUFFER chunks until read returns -1, so the whole file is held in
            // memory before the response is built.
            var buffer = ByteArray(MAX_BUFFER)
            while(true) {
                var len = fis.read(buffer)
                if(len != -1) {
                    output.write(buffer, 0, len)
                } else {
                    break
                }
            }
            var result = output.toByteArray()
            fis.close()
            output.close()
            // copiedBuffer copies result into a new buffer that the response owns.
            httpMsg = DefaultFullHttpResponse(req.protocolVersion(), HttpResponseStatus.OK, Unpooled.copiedBuffer(result))
            // Matching is case-sensitive, so .JPG falls to application/octet-stream.
            when(suffix) {
                ".js" -> {
                    httpMsg.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/javascript")
                }
                ".css" -> {
                    httpMsg.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/css")
                }
                ".gif" -> {
                    httpMsg.headers().set(HttpHeaderNames.CONTENT_TYPE, "image/gif")
                }
                ".jpg" -> {
                    httpMsg.headers().set(HttpHeaderNames.CONTENT_TYPE, "image/jpeg")
                }
                ".png" -> {
                    httpMsg.headers().set(HttpHeaderNames.CONTENT_TYPE, "image/png")
                }
                ".html" -> {
                    httpMsg.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html;charset=UTF-8")
                }
                ".jpeg" -> {
                    httpMsg.headers().set(HttpHeaderNames.CONTENT_TYPE, "image/jpeg")
                }
                else -> {
                    httpMsg.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/octet-stream")
                }
            }

            ctx!!.writeAndFlush(httpMsg).addListener(ChannelFutureListener.CLOSE)
            return
        } else {
            //404
            httpMsg = DefaultFullHttpResponse(req.protocolVersion(), HttpResponseStatus.NOT_FOUND)
            //发送完成后关闭,此处可根据是否为长连接处理
            ctx!!.writeAndFlush(httpMsg).addListener(ChannelFutureListener.CLOSE)
            return
        }

    }

    /**
     * Both paths are made canonical so .. segments and symlinks are resolved before comparing; the
     * extra separator keeps a sibling such as ui2 from matching ui.
     */
    private fun isInsideUi(f: File): Boolean {
        val base = File(content.filesDir.absolutePath + File.separator + "ui").canonicalPath
        val target = f.canonicalPath
        return target == base || target.startsWith(base + File.separator)
    }
}
