/*
 * A Netty inbound decoder that rebuilds length-prefixed JSON packets from the TCP byte stream and
 * passes each one down the pipeline as a typed object. Incoming bytes build up in unhandlebuf
 * across channelRead calls. Each packet's "type" field picks the data class it is parsed into. An
 * unknown type or a length above MAX_PACKAGE_LEN closes the channel. Because the buffer lives in
 * the handler, each channel needs its own instance.
 */
package www.xukj.com.kotlin.component.message.server

import android.util.Log
import com.google.gson.Gson
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import java.nio.charset.Charset

class CommonHandler : ChannelInboundHandlerAdapter() {
    val gson = Gson()
    /**
     * Holds bytes that are not yet consumed between channelRead calls, including a packet that has
     * only partly arrived.
     */
    val unhandlebuf = Unpooled.buffer()
    override fun channelRead(ctx: ChannelHandlerContext?, msg: Any?) {
        // The handler before this one must deliver raw ByteBufs.
        val buf = msg as ByteBuf
        // Bytes of packets already passed on are dropped; the inbound buffer is released once copied.
        unhandlebuf.discardReadBytes()
        unhandlebuf.writeBytes(buf)
        buf.release()
        try
        {
            // Each packet is a 4-byte length followed by a UTF-8 JSON body; incomplete packets wait for more data
            while (unhandlebuf.isReadable(4))
            {
                // The mark lets the catch below rewind to this packet's length field.
                unhandlebuf.markReaderIndex()
                // readInt reads big-endian, which matches the order ImHandler uses when it writes.
                val length = unhandlebuf.readInt()
                if (length > MAX_PACKAGE_LEN) {
                    ctx!!.close()
                    return
                }
                // If fewer than length bytes have arrived, readBytes throws. For example, a header
                // of 100 followed by only 60 body bytes throws, and the catch rewinds so the
                // packet is read again once more data arrives.
                val packbuf = unhandlebuf.readBytes(length)
                Log.d("CommonHandler", packbuf.toString(Charset.forName("utf-8")))
                // The first parse into a Map only finds "type"; the same text is then parsed again
                // into the matching class.
                val commonpack = gson.fromJson(packbuf.toString(Charset.forName("utf-8")), Map::class.java)
                val type = commonpack["type"] as String
                when(type){
                    "notifyregister"->{
                        val registerpack = gson.fromJson(packbuf.toString(Charset.forName("utf-8")), NmRegisterFromServer::class.java)
                        ctx!!.fireChannelRead(registerpack)
                    }
                    "imregister"->{
                        val registerpack = gson.fromJson(packbuf.toString(Charset.forName("utf-8")), ImRegisterFromServer::class.java)
                        ctx!!.fireChannelRead(registerpack)
                    }
                    "heartbeat"->{
                        val registerpack = gson.fromJson(packbuf.toString(Charset.forName("utf-8")), HearbeatFromServer::class.java)
                        ctx!!.fireChannelRead(registerpack)
                    }
                    "nm"->{
                        val pack = gson.fromJson(packbuf.toString(Charset.forName("utf-8")), NmMessageFromServer::class.java)
                        ctx!!.fireChannelRead(pack)
                    }
                    "im"->{
                        val pack = gson.fromJson(packbuf.toString(Charset.forName("utf-8")), ImMessageFromServer::class.java)
                        ctx!!.fireChannelRead(pack)
                    }
                    else->{
                        ctx!!.close()
                        return
                    }
                }
            }
        }
        catch (e: Exception)
        {
            Log.i("CommonHandler", e.localizedMessage)
            // Rewinds to the mark taken before the failed packet, leaving its bytes for the next
            // read.
            unhandlebuf.resetReaderIndex()
        }
    }
    override fun exceptionCaught(ctx: ChannelHandlerContext?, cause: Throwable?) {
        // Any exception in the pipeline closes the connection.
        ctx!!.close()
    }
}
