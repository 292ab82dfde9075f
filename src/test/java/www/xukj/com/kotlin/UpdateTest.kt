/*
 * Tests the UI update at start against the update server that serve sets up with a UI zip and two
 * version numbers, while the bundled page carries version 1. With 1 and 3, the app launches at
 * once, downloads in the background and sets the ISUPGRADE flag, which the next XKJWebServer start
 * clears after it unpacks the zip. With 2 and 3, it downloads before launch and shows progress.
 * Failed downloads are retried and never set the flag, and when no update can be had a failure
 * dialog appears.
 */
package www.xukj.com.kotlin

import android.content.Context
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import www.xukj.com.kotlin.component.webserver.webserver.XKJWebServer

class UpdateTest : AppTest() {
    /** A UI zip whose page has version 2. */
    private fun version2(): Path {
        // The zip holds a single ui/index.html whose version meta is 2, which is the marker that
        // page() is checked for.
        val zip = Files.createTempFile("ui", ".zip")
        ZipOutputStream(Files.newOutputStream(zip)).use {
            it.putNextEntry(ZipEntry("ui/index.html"))
            it.write("<html><head><meta name=\"version\" content=\"2\"></head></html>".toByteArray())
        }
        return zip
    }

    /**
     * Returns "" while files/ui/index.html is absent, so a contains check fails and until keeps
     * polling instead of throwing.
     */
    private fun page() = runCatching { File(host.app.filesDir, "ui/index.html").readText() }.getOrDefault("")

    /** Makes the update server answer each download with an error page; counts the downloads. */
    private fun HttpServer.failDownloads(): AtomicInteger {
        val downloads = AtomicInteger()
        // removeContext throws IllegalArgumentException when no handler is bound to the path, so
        // this must be called after serve.
        removeContext("/api/extern/downui_2")
        createContext("/api/extern/downui_2") { exchange ->
            downloads.incrementAndGet()
            val page = "<html>Internal Server Error</html>".toByteArray()
            // The error arrives with an HTML body, so only the status code tells it apart from a
            // zip.
            exchange.sendResponseHeaders(500, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        return downloads
    }

    private fun upgradePending() = host.app.getSharedPreferences("ISUPGRADE", Context.MODE_PRIVATE).getBoolean("ISUPGRADE", false)

    @Test
    fun versionInsideRangeLaunchesAtOnceAndAppliesTheZipAtNextStart() {
        serve(version2(), 1, 3)
        host.start()
        assertTrue(host.until(20) { container() != null && upgradePending() })
        assertTrue(page().contains("content=\"1\""))
        // Starting a new web server on port 32132 is what applies the pending zip.
        XKJWebServer(32132, host.app).start()
        assertTrue(host.until(20) { page().contains("content=\"2\"") && !upgradePending() })
    }

    @Test
    fun failedDownloadInsideRangeIsRetriedAndNotApplied() {
        val downloads = serve(version2(), 1, 3).failDownloads()
        host.start()
        // Two or more downloads show that a retry happened while the page was already up.
        assertTrue(host.until(20) { container() != null && downloads.get() >= 2 })
        assertFalse(upgradePending())
    }

    @Test
    fun versionOutsideRangeDownloadsWithProgressBeforeLaunch() {
        serve(version2(), 2, 3)
        host.start()
        val percentage = host.activity.findViewById<TextView>(R.id.percentage)
        assertTrue(host.until(20) { container() != null })
        assertEquals("100%", percentage.text)
        assertTrue(page().contains("content=\"2\""))
    }

    @Test
    fun failedDownloadOutsideRangeKeepsTheUiAndShowsFailureDialog() {
        serve(version2(), 2, 3).failDownloads()
        host.start()
        // The 30 seconds leave room for the retries before the dialog appears.
        assertTrue(host.until(30) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertTrue(page().contains("content=\"1\""))
    }

    @Test
    fun noUpdateServerShowsFailureDialogAfterRetries() {
        host.start()
        // No dialog appears at once; it shows only after the retries have failed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(host.until(30) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertEquals(null, container())
    }
}
