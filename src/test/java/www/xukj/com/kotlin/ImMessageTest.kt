/*
 * Uses a MessageServer on ports 32134 and 32135, started when each test object is built, so it
 * already listens when the app launches. After page load, the app registers for IM with its stored
 * DEVICEID, a pushed message reaches the page as an immsg event, a sync request makes the server
 * send again, and a restarted server receives a new registration.
 */
package www.xukj.com.kotlin

import host.PageWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import servers.MessageServer

class ImMessageTest : AppTest() {
    private var messageServer = MessageServer.start(32134, 32135)

    @After
    fun stopMessageServer() = messageServer.stop()

    /**
     * Any frame the server received with type imregister counts as a registration.
     */
    private fun registeredIm(server: MessageServer) = server.received.any { it.contains("\"type\":\"imregister\"") }

    @Test
    fun imMessagesReachThePageSyncAndReconnect() {
        launch()
        loadPage()
        assertTrue(host.until(10) { registeredIm(messageServer) })
        val deviceid = host.activity.getSharedPreferences("XKJEnvironment", 0).getString("DEVICEID", null)
        assertTrue(messageServer.received.contains("{\"type\":\"imregister\",\"deviceid\":\"$deviceid\"}"))
        messageServer.push("im c1 hello")
        // The first pushed message arrives with msgid "1".
        val hello = "onEvent('immsg', {\"channelid\":\"c1\",\"msg\":\"hello\",\"msgid\":\"1\"});"
        assertTrue(host.until(10) { PageWebView.scripts.contains(hello) })
        // Syncing channel c1 from msgid 0 makes the server send hello again, so the same event
        // script appears twice.
        assertEquals("{\"status\":200}", call("post", "{\"url\":\"https://localhost/synimmessage\",\"data\":\"{\\\"channelid\\\":\\\"c1\\\",\\\"msgid\\\":\\\"0\\\"}\"}"))
        assertTrue(host.until(10) { PageWebView.scripts.count { it == hello } == 2 })
        // The length prefix counts the body's UTF-8 bytes.
        call("post", "{\"url\":\"https://localhost/synimmessage\",\"data\":\"{\\\"channelid\\\":\\\"頻道\\\",\\\"msgid\\\":\\\"0\\\"}\"}")
        assertTrue(host.until(10) { messageServer.received.contains("{\"type\":\"im\",\"channelid\":\"頻道\",\"msgid\":\"0\"}") })
        // The server is restarted on the same ports. The field is reassigned so that the @After
        // step stops the new one, and a fresh registration shows the app reconnected.
        messageServer.stop()
        messageServer = MessageServer.start(32134, 32135)
        assertTrue(host.until(10) { registeredIm(messageServer) })
    }
}
