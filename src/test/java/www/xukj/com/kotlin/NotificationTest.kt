/*
 * Checks that messages pushed on the notification channel become system notifications, and that
 * tapping one sends its own message to the page as an nmmsg event.
 */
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
        // Pushing waits until the app has registered for notifications, so the message is not sent
        // before the link is ready.
        assertTrue(host.until(10) { messageServer.received.any { it.contains("\"type\":\"notifyregister\"") } })
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        // In the pushed text, the word after the channel is the title and the rest is the message,
        // as the later "Second" push with "Another notification" shows.
        messageServer.push("nm n1 Title body")
        assertTrue(host.until(10) { notifications.allNotifications.size == 1 })
        // The message goes only to this app.
        assertEquals(host.app.packageName, shadowOf(host.app).broadcastIntents.last { it.action == "NmMessageBroadcast" }.`package`)
        messageServer.push("nm n2 Second Another notification")
        assertTrue(host.until(10) { notifications.allNotifications.size == 2 })
        // Each notification shows its own title and opens its own message.
        fun tap(title: String) = notifications.allNotifications.first {
            it.contentView.apply(host.app, FrameLayout(host.app)).findViewById<TextView>(R.id.title).text == title
        }.contentIntent.send()
        // The second notification is tapped first, so each intent must carry its own channel,
        // title and message rather than the latest ones.
        tap("Second")
        assertTrue(host.until(10) {
            PageWebView.scripts.contains("onEvent('nmmsg', {\"channelid\":\"n2\",\"msg\":\"Another notification\",\"title\":\"Second\"});")
        })
        tap("Title")
        assertTrue(host.until(10) {
            PageWebView.scripts.contains("onEvent('nmmsg', {\"channelid\":\"n1\",\"msg\":\"body\",\"title\":\"Title\"});")
        })
    }
}
