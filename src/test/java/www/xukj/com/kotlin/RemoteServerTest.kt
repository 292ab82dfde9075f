/*
 * Tests the app's remote requests against an HTTP server that each test instance starts on a free
 * loopback port. The server records each request in received as method, URI, X-Token header and
 * body, and it answers according to the path. It returns a JSON body, PNG bytes with a
 * Content-Type, the same bytes without one, or a 500 with no body for any other path. Each test
 * launches the app, sends get or post arguments as JSON text through call and compares the JSON it
 * returns, which has a status and sometimes a data field.
 */
package www.xukj.com.kotlin

import android.util.Base64
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import www.xukj.com.kotlin.component.server.remoteserver.RemoteServer

class RemoteServerTest : AppTest() {
    /**
     * These bytes only have to come back unchanged, as a saved file or inside a data URI, so the
     * assertions compare them whole.
     */
    private val png = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
    private val received = mutableListOf<String>()
    /**
     * Port 0 lets the system choose a free port, which base reads back. A backlog of 0 takes the
     * system default.
     */
    private val remote = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            received.add("${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestHeaders.getFirst("X-Token")} ${exchange.requestBody.reader().readText()}")
            val (code, type, body) = when (exchange.requestURI.path) {
                "/json" -> Triple(200, "application/json", "{\"a\":1}".toByteArray())
                "/png" -> Triple(200, "image/png", png)
                "/untyped" -> Triple(200, null, png)
                else -> Triple(500, "text/plain", ByteArray(0))
            }
            type?.let { exchange.responseHeaders.set("Content-Type", it) }
            // With HttpServer a length of 0 would mean a chunked body, so an empty body is sent as
            // -1, which sends no body. Any other body sends its exact size as Content-Length.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${remote.address.port}"

    @After
    fun stopRemote() = remote.stop(0)

    /**
     * Reads the data field. The cast fails for an answer without one, such as {"status":500}, so
     * this is used only where data is expected.
     */
    private fun data(response: String?) = Gson().fromJson(response, Map::class.java)["data"] as String

    @Test
    fun getReturnsJsonSavesFilesCachesAndPassesCodesOn() {
        launch()
        // The header is itself a JSON string nested in the JSON argument. The reply carries the
        // response body as an escaped string.
        assertEquals("{\"status\":200,\"data\":\"{\\\"a\\\":1}\"}",
            call("get", "{\"url\":\"$base/json\",\"iscached\":false,\"header\":\"{\\\"X-Token\\\":\\\"t1\\\"}\"}"))
        assertEquals("GET /json t1 ", received.last())
        // A PNG fetched with iscached comes back as a path under tmp/, relative to files/ui.
        val path = data(call("get", "{\"url\":\"$base/png\",\"iscached\":true}"))
        assertTrue(path.startsWith("tmp/"))
        assertArrayEquals(png, File(host.app.filesDir, "ui/$path").readBytes())
        assertEquals("{\"status\":200,\"data\":\"$path\"}", call("get", "{\"url\":\"$base/png\",\"iscached\":true}"))
        // There are still two requests, so the repeated cached call made no new request.
        assertEquals(2, received.size)
        assertEquals("{\"status\":500}", call("get", "{\"url\":\"$base/other\",\"iscached\":false}"))
        // Nothing listens on port 1, so the connection fails, and the app reports it as status
        // 404.
        assertEquals("{\"status\":404}", call("get", "{\"url\":\"http://127.0.0.1:1/json\",\"iscached\":false}"))
        // The cache table is written on the next timer tick; a new RemoteServer reads it back.
        assertTrue(host.until(15) { File(host.app.filesDir, "ui/tmp/cache.data").exists() })
        // A fresh RemoteServer under the same tag holds no cache in memory, so the next answer can
        // only come from cache.data.
        host.activity.supportFragmentManager.beginTransaction().remove(host.activity.supportFragmentManager.findFragmentByTag("XKJServer:RemoteServer")!!)
            .add(RemoteServer(), "XKJServer:RemoteServer").commitNow()
        assertEquals("{\"status\":200,\"data\":\"$path\"}", call("get", "{\"url\":\"$base/png\",\"iscached\":true}"))
        // Three requests have reached the server: /json, the first /png and /other. The port-1
        // call never reached it, and the cached /png added none.
        assertEquals(3, received.size)
        // A body without a Content-Type is saved as a file.
        assertArrayEquals(png, File(host.app.filesDir, "ui/" + data(call("get", "{\"url\":\"$base/untyped\",\"iscached\":false}", 5))).readBytes())
    }

    @Test
    fun postSendsBodyAndReturnsJsonOrDataUri() {
        launch()
        assertEquals("{\"status\":200,\"data\":\"{\\\"a\\\":1}\"}", call("post", "{\"url\":\"$base/json\",\"data\":\"{\\\"b\\\":2}\"}"))
        // No X-Token was sent, so getFirst gives null, and the post body arrives exactly as given.
        assertEquals("POST /json null {\"b\":2}", received.last())
        // A binary response to post comes back inline as a data URI rather than as a saved file.
        assertEquals("data:image/png;base64," + Base64.encodeToString(png, 0),
            data(call("post", "{\"url\":\"$base/png\",\"data\":\"{}\"}")))
        // The expected type is image/png even though /untyped sends no Content-Type.
        assertEquals("data:image/png;base64," + Base64.encodeToString(png, 0),
            data(call("post", "{\"url\":\"$base/untyped\",\"data\":\"{}\"}", 5)))
    }
}
