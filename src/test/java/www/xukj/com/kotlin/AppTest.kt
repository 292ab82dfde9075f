package www.xukj.com.kotlin

import com.sun.net.httpserver.HttpServer
import host.Host
import host.PageWebView
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import servers.UpdateServer
import www.xukj.com.kotlin.component.container.viewcontainer.H5Container

/** Runs the app on the host stand-in, with the update server stand-in where a test serves a zip. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
abstract class AppTest {
    val host = Host()
    private var updateServer: HttpServer? = null

    /**
     * Every test uses the same port, and only the last server started here is stopped after the
     * test.
     */
    fun serve(zip: Path = Path.of("src/main/assets/ui.zip"), minversion: Int = 1, maxversion: Int = 1): HttpServer =
        UpdateServer.start(zip, minversion, maxversion, 32133).also { updateServer = it }

    fun container() = host.activity.supportFragmentManager.findFragmentById(R.id.content_root) as? H5Container

    /** Starts the app with the bundled UI current, as far as the H5 container. */
    fun launch(): H5Container {
        serve()
        host.start()
        // Fails the test if the container is not shown within 20 seconds.
        assertTrue(host.until(20) { container() != null })
        return container()!!
    }

    private var requests = 0

    /** Calls the page's bridge as its script does; the response that onResponse gets, null if none comes. */
    fun call(method: String, pars: String, seconds: Long = 15): String? {
        // Ids count up per test instance, so a reply is matched to this call and not to an earlier
        // onResponse.
        val id = "${++requests}"
        if (method == "get") container()!!.JsGet(pars, id) else container()!!.JsPost(pars, id)
        var reply: String? = null
        host.until(seconds) {
            reply = PageWebView.scripts.firstOrNull { it.startsWith("onResponse('$id',") }
            reply != null
        }
        // Strips the script wrapper, so "onResponse('1',{...});" gives "{...}", the argument the
        // page would receive.
        return reply?.removePrefix("onResponse('$id',")?.removeSuffix(";")?.removeSuffix(")")
    }

    /** What the page's script does on load. */
    fun loadPage() = assertEquals("{\"status\":200}", call("post", "{\"url\":\"https://localhost/pageloadcomplete\",\"data\":\"{}\"}"))

    @After
    fun stopUpdateServer() {
        updateServer?.stop(0)
    }
}
