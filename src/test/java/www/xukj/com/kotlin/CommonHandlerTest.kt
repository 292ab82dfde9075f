/*
 * Feeds CommonHandler through Netty's EmbeddedChannel with packets made of a four-byte length
 * followed by a JSON body, and reads back the typed messages it passes on. The tests cover packets
 * split across reads and joined in one read, the release and discard of read buffers, closing on
 * bad input, and NmHandler and ImHandler cancelling their timers when their channel closes.
 */
package www.xukj.com.kotlin

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import java.util.TimerTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import www.xukj.com.kotlin.component.message.server.CommonHandler
import www.xukj.com.kotlin.component.message.server.HearbeatFromServer
import www.xukj.com.kotlin.component.message.server.ImMessageFromServer
import www.xukj.com.kotlin.component.message.server.ImHandler
import www.xukj.com.kotlin.component.message.server.ImRegisterFromServer
import www.xukj.com.kotlin.component.message.server.NmHandler
import www.xukj.com.kotlin.component.message.server.NmRegisterFromServer

@RunWith(RobolectricTestRunner::class)
class CommonHandlerTest {
    /**
     * json.length counts characters. This equals the byte count only because every body here is
     * ASCII.
     */
    private fun packet(json: String): ByteBuf = Unpooled.buffer().writeInt(json.length).writeBytes(json.toByteArray())

    @Test
    fun splitPacketsAreJoinedAndJoinedPacketsSplit() {
        val channel = EmbeddedChannel(CommonHandler())
        val im = packet("{\"type\":\"im\",\"channelid\":\"c1\",\"msg\":\"hi\",\"msgid\":\"7\"}")
        // The first 10 bytes hold the 4-byte length and 6 body bytes, so no message is decoded
        // yet. readRetainedSlice moved im's reader index and kept it alive, so writing im next
        // delivers exactly the remaining bytes.
        channel.writeInbound(im.readRetainedSlice(10))
        assertNull(channel.readInbound<Any>())
        channel.writeInbound(im)
        assertEquals(ImMessageFromServer("im", "c1", "hi", "7"), channel.readInbound<Any>())
        // Two packets in one buffer come out as two messages, in order.
        channel.writeInbound(Unpooled.wrappedBuffer(packet("{\"type\":\"notifyregister\",\"opstatus\":\"ok\"}"), packet("{\"type\":\"heartbeat\"}")))
        assertEquals(NmRegisterFromServer("notifyregister", "ok"), channel.readInbound<Any>())
        assertEquals(HearbeatFromServer("heartbeat"), channel.readInbound<Any>())
    }

    @Test
    fun readBuffersAreReleasedAndDiscardedAndHeartbeatsStopWhenTheLinkCloses() {
        val heartbeat = packet("{\"type\":\"heartbeat\"}")
        val size = heartbeat.readableBytes()
        val common = CommonHandler()
        val link = EmbeddedChannel(common)
        link.writeInbound(heartbeat)
        // A reference count of 0 shows that the handler released the buffer it was given.
        assertEquals(0, heartbeat.refCnt())
        // Bytes of a packet already passed on are dropped at the next read.
        link.writeInbound(packet("{\"type\":\"heartbeat\"}"))
        // A heartbeat packet is 4 + 20 = 24 bytes. After the second read, the buffer's writer
        // index is 24 rather than 48, so the first packet's bytes were not kept.
        assertEquals(size, common.unhandlebuf.writerIndex())
        val app = RuntimeEnvironment.getApplication()
        val nm = NmHandler("d", app)
        val im = ImHandler("d", app)
        // Each handler receives a successful registration reply and then sees its channel close.
        for ((handler, registered) in listOf(nm to NmRegisterFromServer("notifyregister", "success"), im to ImRegisterFromServer("imregister", "success"))) {
            val channel = EmbeddedChannel(handler)
            channel.writeInbound(registered)
            channel.close()
        }
        // A cancelled timer takes no task.
        for (timer in listOf(nm.timer, im.timer)) {
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
            // so a failure here shows that closing cancelled it.
            assertTrue(runCatching { timer.schedule(object : TimerTask() { override fun run() {} }, 0) }.isFailure)
        }
    }

    @Test
    fun oversizedOrUnknownPacketClosesTheLink() {
        val oversized = EmbeddedChannel(CommonHandler())
        // A declared length of 1048577 closes the channel from the header alone, before any body
        // arrives.
        oversized.writeInbound(Unpooled.buffer().writeInt(1048577))
        assertFalse(oversized.isOpen)
        val unknown = EmbeddedChannel(CommonHandler())
        // A well-formed packet of an unknown type also closes the channel.
        unknown.writeInbound(packet("{\"type\":\"other\"}"))
        assertFalse(unknown.isOpen)
    }
}
