/*
 * Drives the page bridge end to end. Each test launches the app through AppTest, then calls JsGet
 * or JsPost with a JSON request that names a localhost URL, and checks the text passed to
 * onResponse and the scripts the page receives. Tests that look for onEvent scripts run loadPage
 * first, because events raised before the page reports its load are held back. The tests also read
 * the activity, its window, started intents and dialogs through Robolectric shadows. Nothing
 * carries over between tests except stored preferences, which one test reads back through a second
 * Host.
 */
package www.xukj.com.kotlin

import android.net.Uri
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import host.Host
import host.PageWebView
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import www.xukj.com.kotlin.component.container.viewcontainer.H5Container
import www.xukj.com.kotlin.component.environment.XKJEnvironment

class BridgeTest : AppTest() {
    private fun post(path: String, data: String?) =
        call("post", "{\"url\":\"https://localhost/$path\"" + (data?.let { ",\"data\":\"" + it.replace("\"", "\\\"") + "\"" } ?: "") + "}", 5)

    @Test
    fun localUrlsReachTheirServletAndBadRequestsAreAnswered() {
        launch()
        // An unknown path gives a bare 404. Text that is not JSON, and a request without a url,
        // each give a bare 400.
        assertEquals("{\"status\":404}", post("nothing", "{}"))
        // A get with a key list returns only the keys asked for, with the data object itself
        // encoded as a string.
        assertEquals("{\"status\":200,\"data\":\"{\\\"OS\\\":\\\"android\\\"}\"}", call("get", "{\"url\":\"https://localhost/queryenvironment\",\"data\":\"[\\\"OS\\\"]\"}"))
        assertEquals("{\"status\":400}", call("get", "not json"))
        assertEquals("{\"status\":400}", call("post", "{\"data\":\"{}\"}"))
    }

    @Test
    fun environmentIsQueriedSetDeletedAndKept() {
        launch()
        loadPage()
        // An empty key list returns every value, so the built-in BUILDNO appears among them.
        assertTrue(post("queryenvironment", "[]")!!.contains("\\\"BUILDNO\\\":\\\"130\\\""))
        assertEquals("{\"status\":200}", post("setenvironment", "[{\"CUSTOM\":\"x\"}]"))
        // A changed value is broadcast to the page as an envchange event that carries only the
        // changed pair.
        assertTrue(PageWebView.scripts.contains("onEvent('envchange', {\"CUSTOM\":\"x\"});"))
        assertEquals("{\"status\":200,\"data\":\"{\\\"CUSTOM\\\":\\\"x\\\"}\"}", post("queryenvironment", "[\"CUSTOM\"]"))
        post("setenvironment", "[{\"COUNT\":3}]")
        // A number is stored and sent as text, so 3 comes back as "3".
        assertTrue(PageWebView.scripts.contains("onEvent('envchange', {\"COUNT\":\"3\"});"))
        // A new start reads the stored values back.
        val next = Host()
        next.start()
        // The new activity holds its own XKJEnvironment fragment under the same tag, so the value
        // it returns comes from storage.
        val env = next.activity.supportFragmentManager.findFragmentByTag("XKJEnvironment") as XKJEnvironment
        assertEquals("x", env.getValue(arrayListOf("CUSTOM"))["CUSTOM"])
        // After a delete, a query for that key returns an empty object rather than an error.
        assertEquals("{\"status\":200}", post("delenvironment", "[\"CUSTOM\"]"))
        assertEquals("{\"status\":200,\"data\":\"{}\"}", post("queryenvironment", "[\"CUSTOM\"]"))
        // Missing data on setenvironment is answered with 400 and a "bad parameter" error.
        assertEquals("{\"status\":400,\"error\":\"bad parameter\"}", post("setenvironment", null))
    }

    @Test
    fun valueDeletedOffTheMainThreadIsSavedAndSent() {
        launch()
        loadPage()
        val env = host.activity.supportFragmentManager.findFragmentByTag("XKJEnvironment") as XKJEnvironment
        env.setValue(arrayListOf("CUSTOM" to "x"))
        // The delete runs on a worker thread and is joined. host.step then lets main-thread work
        // finish before the stored preferences and the last script are checked.
        thread { env.delValue(arrayListOf("CUSTOM")) }.join()
        host.step()
        assertFalse(host.app.getSharedPreferences("XKJEnvironment", 0).contains("CUSTOM"))
        assertTrue(PageWebView.scripts.last().startsWith("onEvent('envchange'"))
    }

    @Test
    fun unchangedValueIsNotBroadcast() {
        launch()
        loadPage()
        post("setenvironment", "[{\"CUSTOM\":\"x\"}]")
        // The second set writes the same value, so only one envchange event is counted.
        post("setenvironment", "[{\"CUSTOM\":\"x\"}]")
        assertEquals(1, PageWebView.scripts.count { it.startsWith("onEvent('envchange'") })
    }

    @Test
    fun browserOpensTheTokenUrlInTheFirstInstalledListedBrowser() {
        launch()
        val browsers = "{\"token\":\"t1\",\"url\":\"https://example.org\",\"browsers\":[{\"packagename\":\"com.missing\",\"classname\":\"M\"},{\"packagename\":\"com.browser\",\"classname\":\"com.browser.Main\"}]}"
        // Neither listed package is installed yet, so the request gets 404 and "bad request".
        assertEquals("{\"status\":404,\"error\":\"bad request\"}", post("openbrowser", browsers))
        host.install("com.browser", "com.browser.Main")
        assertEquals("{\"status\":200}", post("openbrowser", browsers))
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(Uri.parse("https://example.org/t1"), intent.data)
        assertEquals("com.browser.Main", intent.component!!.className)
        // A listed class that the browser does not have is answered like a missing browser.
        shadowOf(host.app).checkActivities(true)
        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // matches, and the bridge then answers 404.
        assertEquals("{\"status\":404,\"error\":\"bad request\"}", post("openbrowser", browsers.replace("com.browser.Main", "com.browser.Other")))
        // No data gives 400 and "bad request".
        assertEquals("{\"status\":400,\"error\":\"bad request\"}", post("openbrowser", null))
    }

    @Test
    fun appStoreOpensTheStorePage() {
        launch()
        // A store request sends no response, so call waits out its 5 seconds and returns null. The
        // started intent targets the Play Store package with a market URI.
        assertNull(post("opencustomappstore", "{\"packagename\":\"com.example\"}"))
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(Uri.parse("market://details?id=com.example"), intent.data)
        assertEquals("com.android.vending", intent.`package`)
        assertEquals("{\"status\":400}", post("opencustomappstore", null))
    }

    @Test
    fun navigationOffersInstalledMapsOrAnError() {
        launch()
        // With no map app installed, no response comes and an error dialog is shown.
        assertNull(post("opennavigation", "{\"latitude\":\"25.03\",\"longitude\":\"121.56\"}"))
        assertEquals("錯誤", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        host.install("com.google.android.apps.maps", null)
        post("opennavigation", "{\"latitude\":\"25.03\",\"longitude\":\"121.56\"}")
        val chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Only installed map apps are listed, so the chooser holds one item. Clicking it starts
        // navigation to "latitude,longitude".
        assertEquals(listOf("谷歌地圖"), chooser.items.toList())
        chooser.clickOnItem(0)
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals("google.navigation:q=25.03,121.56", intent.dataString)
        assertEquals("com.google.android.apps.maps", intent.`package`)
        // A latitude that is not a number is rejected with 400.
        assertEquals("{\"status\":400}", post("opennavigation", "{\"latitude\":\"north\",\"longitude\":\"121.56\"}"))
    }

    @Test
    fun brightnessGoesFullAndBack() {
        launch()
        val window = host.activity.window
        // Restoring before any save leaves the system's brightness.
        assertEquals("{\"status\":200}", post("screenluminance", "{\"triger\":\"false\"}"))
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)
        // Turning it on sets the window override to full brightness, 1.0f.
        assertEquals("{\"status\":200}", post("screenluminance", "{\"triger\":\"true\"}"))
        assertEquals(1.0f, window.attributes.screenBrightness)
        // Turning it on twice and then off still restores the system setting, so the second save
        // does not keep 1.0f as the value to return to.
        post("screenluminance", "{\"triger\":\"true\"}")
        assertEquals("{\"status\":200}", post("screenluminance", "{\"triger\":\"false\"}"))
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)
    }

    @Test
    fun backAsksThePageAndFinishesOnlyIfNotConsumed() {
        val container = launch()
        loadPage()
        // A back press does not finish at once. It sends onEvent('backpress') and waits for the
        // script's result, which the test supplies by hand through the shadow's last callback.
        // "true" means the page used the press.
        host.activity.onBackPressed()
        host.step()
        assertEquals("onEvent('backpress');", PageWebView.scripts.last())
        shadowOf(container.webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        host.step()
        assertFalse(host.activity.isFinishing)
        host.activity.onBackPressed()
        host.step()
        // "false" means the page did not use the press, so the activity finishes.
        shadowOf(container.webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        host.step()
        assertTrue(host.activity.isFinishing)
    }

    /**
     * Simulates the page opening a new window: onCreateWindow is given a Message that carries a
     * WebViewTransport. The container must then add popWebView to h5_root and hide the main
     * WebView.
     */
    private fun popup(container: H5Container) {
        val web = container.webView!!
        shadowOf(web).webChromeClient.onCreateWindow(web, false, true, android.os.Message.obtain(android.os.Handler(android.os.Looper.getMainLooper()), 0, web.WebViewTransport()))
        assertTrue(container.popWebView!!.parent === host.activity.findViewById<ConstraintLayout>(R.id.h5_root))
        assertEquals(WebView.GONE, web.visibility)
    }

    @Test
    fun popupWindowClosesByItsButtonOrBack() {
        val container = launch()
        loadPage()
        popup(container)
        (container.popWebView!!.getChildAt(0) as ImageView).performClick()
        assertNull(container.popWebView!!.parent)
        assertEquals(WebView.VISIBLE, container.webView!!.visibility)
        popup(container)
        // While a popup is open, back closes the popup and does not ask the page, so no backpress
        // script is sent.
        host.activity.onBackPressed()
        host.step()
        assertNull(container.popWebView!!.parent)
        assertEquals(WebView.VISIBLE, container.webView!!.visibility)
        assertFalse(PageWebView.scripts.contains("onEvent('backpress');"))
    }
}
