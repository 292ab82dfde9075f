/*
 * Keeps a notification link alive over a Netty connection. On connect it sends a registration
 * frame, and the server's registration reply starts a 10-second heartbeat. Outgoing frames are a
 * 4-byte big-endian length followed by JSON, while inbound messages arrive as already-decoded
 * objects. Heartbeat replies and notifications are accepted only after registration; otherwise the
 * channel is closed. Each notification is passed on inside the app as a package-limited broadcast,
 * and the timer is cancelled when the channel ends or fails.
 */
package www.xukj.com.kotlin.component.message.server

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import java.util.TimerTask

class NmHandler(private var deviceid: String?, private val context: Context) : ChannelInboundHandlerAdapter() {

    /**
     * Set by the registration reply; while it is false, heartbeat replies and notifications close
     * the channel.
     */
    var isregister = false

    val gson = Gson()

    val timer = Timer()

    override fun channelActive(ctx: ChannelHandlerContext?) {
        val pack = NmRegisterToServer(deviceid = deviceid)
        val jsonstr = gson.toJson(pack)
        // For a 40-character JSON string the buffer is 44 bytes: the length 40 as a big-endian
        // int, then the JSON bytes.
        val buffer = ByteBuffer.allocate(4 + jsonstr.length)
        buffer.order(ByteOrder.BIG_ENDIAN)
        buffer.putInt(jsonstr.length)
        buffer.put(jsonstr.toByteArray())
        val buf = Unpooled.copiedBuffer(buffer.array())
        Log.d("NmHandler", gson.toJson(pack))
        ctx!!.writeAndFlush(buf)
    }

    override fun channelRead(ctx: ChannelHandlerContext?, msg: Any?) {

        if (msg is NmRegisterFromServer) {
            isregister = true
            // The first heartbeat goes out 10 s after the reply, then one every 10 s, framed like
            // the registration and written to this ctx.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    val heartbeatpack = HearbeatToServer()
                    val jsonString = gson.toJson(heartbeatpack)
                    val buffer = ByteBuffer.allocate(4 + jsonString.length).order(ByteOrder.BIG_ENDIAN)
                    buffer.putInt(jsonString.length)
                    buffer.put(jsonString.toByteArray())
                    val buf = Unpooled.copiedBuffer(buffer.array())
                    ctx!!.writeAndFlush(buf)
                }
            }, 10 * 1000, 10 * 1000)
            Log.d("NmHandler", gson.toJson(msg))
        } else if (msg is HearbeatFromServer) {
            if (!isregister) {
                ctx!!.close()
                return
            }
            Log.d("CommonHandler", "NM收到心跳包应答")
        } else if (msg is NmMessageFromServer) {
            if (!isregister) {
                ctx!!.close()
                return
            }
            // The channelid, msg and title values are packed into one JSON string under the action
            // name as key; type and issound are not passed on.
            val intent = Intent("NmMessageBroadcast")
            // Limited to this app's package, for the service side that posts the notification.
            intent.setPackage(context.packageName)
            val bundle = Bundle()
            bundle.putString("NmMessageBroadcast", gson.toJson(mapOf(Pair("channelid", msg.channelid), Pair("msg", msg.msg), Pair("title", msg.title))))
            intent.putExtras(bundle)
            intent.action = "NmMessageBroadcast"
            //发送广播
            context.sendBroadcast(intent)
            Log.d("NmHandler", gson.toJson(msg))
        }
    }

    override fun channelInactive(ctx: ChannelHandlerContext?) {
        // A closed link takes no more heartbeats.
        timer.cancel()
        super.channelInactive(ctx)
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext?, cause: Throwable?) {
        // Stops heartbeats before closing, just as channelInactive does after a normal close.
        timer.cancel()
        Log.e("NmHandler", cause.toString())
        ctx!!.close()
    }

}
