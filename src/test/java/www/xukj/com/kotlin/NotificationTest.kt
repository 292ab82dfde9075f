package www.xukj.com.kotlin

import android.app.NotificationManager
import android.widget.FrameLayout
import android.widget.TextView
import host.PageWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import servers.MessageServer

class NotificationTest : AppTest() {
    private val messageServer = MessageServer.start(32134, 32135)

    @After
    fun stopMessageServer() = messageServer.stop()

    @Test
    fun nmMessageBecomesNotificationWhoseTapReachesThePage() {
        launch()
        loadPage()
        assertTrue(host.until(10) { messageServer.received.any { it.contains("\"type\":\"notifyregister\"") } })
        messageServer.push("nm n1 Title body")
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        assertTrue(host.until(10) { notifications.allNotifications.isNotEmpty() })
        val view = notifications.allNotifications[0].contentView.apply(host.app, FrameLayout(host.app))
        assertEquals("Title", view.findViewById<TextView>(R.id.title).text)
        notifications.allNotifications[0].contentIntent.send()
        assertTrue(host.until(10) {
            PageWebView.scripts.contains("onEvent('nmmsg', {\"channelid\":\"n1\",\"msg\":\"body\",\"title\":\"Title\"});")
        })
    }
}
