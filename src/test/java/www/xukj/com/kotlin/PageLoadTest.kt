/*
 * Checks what happens once the page reports its load. The message fragment is added, a
 * notification message passed in at launch is forwarded, and link tokens are held until the page
 * is ready, then delivered as openwithurl events.
 */
package www.xukj.com.kotlin

import android.content.Intent
import android.net.Uri
import host.PageWebView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import www.xukj.com.kotlin.component.message.server.XKJMessageServer

class PageLoadTest : AppTest() {
    /**
     * Sends a browsable VIEW link to ContentActivity from the application context, which needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private fun open(uri: String) = host.app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        .addCategory(Intent.CATEGORY_BROWSABLE).setClass(host.app, ContentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    @Test
    fun pageLoadStartsMessagingAndForwardsStoredNotification() {
        serve()
        // The launch intent's action is the XKJMessageServer class name. Its NOTIFICATIONINTERRUPT
        // extra is delivered to the page as an nmmsg event after load.
        host.start(Intent(XKJMessageServer::class.java.name).setClass(host.app, ContentActivity::class.java)
            .putExtra("NOTIFICATIONINTERRUPT", "{\"channelid\":\"n1\",\"msg\":\"body\",\"title\":\"Title\"}"))
        assertTrue(host.until(20) { container() != null })
        loadPage()
        host.step()
        assertNotNull(host.activity.supportFragmentManager.findFragmentByTag("XKJMessage"))
        assertTrue(PageWebView.scripts.contains("onEvent('nmmsg', {\"channelid\":\"n1\",\"msg\":\"body\",\"title\":\"Title\"});"))
    }

    @Test
    fun linkTokenIsKeptUntilPageLoadThenDeliveredAtOnce() {
        launch()
        // A link opened before the page loads is held, and its token is sent only after loadPage.
        open("online759://open?token=abc")
        host.step()
        assertFalse(PageWebView.scripts.any { it.startsWith("onEvent('openwithurl'") })
        loadPage()
        host.step()
        assertTrue(PageWebView.scripts.contains("onEvent('openwithurl', 'abc');"))
        // Once the page has loaded, a new link's token is sent straight away.
        open("online759://open?token=def")
        host.step()
        assertTrue(PageWebView.scripts.contains("onEvent('openwithurl', 'def');"))
    }

    @Test
    fun linkWithoutTokenIsIgnored() {
        serve()
        // A launch link without a token neither finishes the activity nor sends an event, and
        // neither does a later one.
        host.start(Intent(Intent.ACTION_VIEW, Uri.parse("online759://open")).addCategory(Intent.CATEGORY_BROWSABLE)
            .setClass(host.app, ContentActivity::class.java))
        assertTrue(host.until(20) { container() != null })
        loadPage()
        host.step()
        assertFalse(host.activity.isFinishing)
        open("online759://open")
        host.step()
        assertFalse(PageWebView.scripts.any { it.startsWith("onEvent('openwithurl'") })
    }
}
