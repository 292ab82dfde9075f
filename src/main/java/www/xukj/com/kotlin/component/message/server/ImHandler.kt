/*
 * A Netty handler for the instant-message link, sitting after CommonHandler. On connect it writes
 * an ImRegisterToServer packet in the 4-byte big-endian length plus JSON framing that
 * CommonHandler reads. An ImRegisterFromServer reply sets isregister and starts a Timer that sends
 * heartbeats every 10 seconds. Heartbeat replies or messages that arrive before registration close
 * the channel. Each ImMessageFromServer becomes an "ImMessageBroadcast" broadcast limited to this
 * app's package. The timer is cancelled when the channel goes inactive or fails.
 */
package www.xukj.com.kotlin.component.message.server

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import java.util.TimerTask

class ImHandler(private val deviceid: String?, private val content: Context) : ChannelInboundHandlerAdapter() {
    /**
     * Set only when the registration reply arrives; it gates the handling of heartbeat replies and
     * messages.
     */
    var isregister = false
    val gson = Gson()
    val timer = Timer()
    override fun channelActive(ctx: ChannelHandlerContext?) {
        val pack = ImRegisterToServer(deviceid = deviceid)
        val jsonstr = gson.toJson(pack)
        // Room for the 4-byte length prefix followed by the JSON body.
        val intbuf: ByteBuffer = ByteBuffer.allocate(4 + (jsonstr.length))
        intbuf.order(ByteOrder.BIG_ENDIAN)
        intbuf.putInt(jsonstr.length)
        intbuf.put(jsonstr.toByteArray())
        val buf: ByteBuf = Unpooled.copiedBuffer(intbuf.array())
        Log.d("ImHandler", gson.toJson(pack))
        ctx!!.writeAndFlush(buf)
    }
    override fun channelRead(ctx: ChannelHandlerContext?, msg: Any?) {
        // Any other packet type is neither handled nor passed further down the pipeline.
        if(msg is ImRegisterFromServer)
        {
            Log.d("ImHandler", "IM注册成功")
            isregister = true
            // The first heartbeat goes out 10 s after registration and then every 10 s, from the
            // Timer's own thread through this channel's ctx.
            timer.scheduleAtFixedRate(
                object : TimerTask() {
                    override fun run() {
                        val heartbeatpack = HearbeatToServer()
                        val jsonString = gson.toJson(heartbeatpack)
                        val buf = ByteBuffer.allocate(4 + jsonString.length).order(ByteOrder.BIG_ENDIAN)
                        buf.putInt(jsonString.length)
                        buf.put(jsonString.toByteArray())
                        ctx!!.writeAndFlush(Unpooled.copiedBuffer(buf.array()))
                    }
                },10_000,10_000)
        }
        else if(msg is HearbeatFromServer)
        {
            if(!isregister)
            {
                ctx!!.close()
                return
            }
            Log.d("CommonHandler", "IM收到心跳包应答")
        }
        else if(msg is ImMessageFromServer)
        {
            if(!isregister)
            {
                ctx!!.close()
                return
            }
            Log.d("ImHandler", "接收到即时消息" + gson.toJson(msg))
            val intent = Intent("ImMessageBroadcast")
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(content.packageName)
            val bundle = Bundle()
            // Only these three fields are forwarded; the packet's type is dropped.
            val map = mapOf("channelid" to msg.channelid, "msg" to msg.msg, "msgid" to msg.msgid)
            bundle.putString("ImMessageBroadcast", gson.toJson(map))
            intent.putExtras(bundle)
            content.sendBroadcast(intent)
        }
    }
    override fun channelInactive(ctx: ChannelHandlerContext?) {
        // A closed link takes no more heartbeats.
        timer.cancel()
        super.channelInactive(ctx)
    }
    override fun exceptionCaught(ctx: ChannelHandlerContext?, cause: Throwable?) {
        // Heartbeats stop before the channel closes.
        timer.cancel()
        Log.e("ImHandler", cause.toString())
        ctx!!.close()
    }
}
