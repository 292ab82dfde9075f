/*
 * Runs ContentActivity under Robolectric in one endless test. It advances a simulated clock,
 * drains the main looper one task at a time and prints each change a user would see. Lines typed
 * on standard input become bridge calls, presses, permission answers, or network and location
 * changes, until "quit" or the end of input.
 */
package host

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemClock
import playservices.ShadowFusedLocationProviderClient
import playservices.ShadowGoogleApiAvailability
import www.xukj.com.kotlin.R
import www.xukj.com.kotlin.component.LaunchFragment
import www.xukj.com.kotlin.component.container.viewcontainer.H5Container

/**
 * The start (stubs/): runs ContentActivity on Robolectric as Android would, keeps the main looper
 * running, prints what a user would see change, and turns typed lines into what the page's script,
 * the user or the system would do. Run by `./start` (see README); it reads standard input.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class, ShadowGoogleApiAvailability::class, ShadowFusedLocationProviderClient::class])
class Start {
    private val host = Host()
    // The window follows the system's brightness until the page sets its own.
    private val seen = mutableMapOf<String, Any?>("brightness" to "system setting")
    private var scripts = 0
    // Notifications in the order they were shown (Robolectric keeps them unordered).
    private val notifications = mutableListOf<Notification>()
    private var requests = 0
    private var answered: Any? = null
    // Netty warns at each reconnect to an absent message server; the start shows what a user sees.
    private val nettyLog = Logger.getLogger("io.netty").apply { level = Level.SEVERE }

    @Test
    fun run() {
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("quit")
        }
        host.start()
        while (true) {
            // One task at a time, so that each state a user would see is shown.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            val looper = shadowOf(Looper.getMainLooper())
            while (!looper.isIdle) {
                looper.runOneTask()
                show()
            }
            host.step()
            show()
            val line = lines.poll(50, TimeUnit.MILLISECONDS) ?: continue
            if (line.trim() == "quit") break
            try {
                command(line.trim().substringBefore(' '), line.trim().substringAfter(' ', ""))
            } catch (e: Exception) {
                println("error: $e")
            }
        }
    }

    private fun container() = host.activity.supportFragmentManager.fragments.filterIsInstance<H5Container>().firstOrNull()

    private fun command(name: String, arg: String) {
        val web = container()?.webView
        when (name) {
            "get", "post" -> {
                val bridge = shadowOf(web!!).getJavascriptInterface("jsbridge") as H5Container
                if (name == "get") bridge.JsGet(arg, "${++requests}") else bridge.JsPost(arg, "${++requests}")
            }
            "reply" -> shadowOf(web!!).lastEvaluatedJavascriptCallback?.onReceiveValue(arg)
            "popup" -> shadowOf(web!!).webChromeClient.onCreateWindow(web, false, true,
                Message.obtain(Handler(Looper.getMainLooper()), 0, web.WebViewTransport()))
            "back" -> host.activity.onBackPressed()
            "press" -> press(arg)
            "tap" -> notifications.last().contentIntent.send()
            "open" -> host.app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setClass(host.app, host.activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "permission" -> permission(arg == "granted")
            "network" -> host.network(if (arg == "none")
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
                else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            "location" -> shadowOf(host.app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = arg.split(" ")[0].toDouble()
                longitude = arg.split(" ")[1].toDouble()
                time = System.currentTimeMillis()
            })
            "install" -> host.install(arg.split(" ")[0], arg.split(" ").getOrNull(1))
            else -> println("unknown command: $name")
        }
    }

    private fun press(text: String) {
        // Only the dialog on the screen can be pressed.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: return
        for (which in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)) {
            val button = dialog.getButton(which)
            if (button != null && button.visibility == View.VISIBLE && button.text == text) {
                button.performClick()
                return
            }
        }
        items(dialog)?.indexOfFirst { it == text }?.takeIf { it >= 0 }?.let { shadowOf(dialog).clickOnItem(it) }
    }

    // Robolectric throws for a dialog with no list.
    private fun items(dialog: AlertDialog) = runCatching { shadowOf(dialog).items }.getOrNull()

    private fun permission(granted: Boolean) {
        val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        if (granted) shadowOf(host.app).grantPermissions(*location) else shadowOf(host.app).denyPermissions(*location)
        val request = shadowOf(host.activity).lastRequestedPermission
        // On Android the system calls onRequestPermissionsResult once the user answers a request.
        // Here it is called directly, once for each new request, with the same result for every
        // permission asked.
        if (request != null && request !== answered) {
            answered = request
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        }
    }

    /** Prints each change a user would see. */
    private fun show() {
        val activity = host.activity
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content_root)
        val container = fragment as? H5Container
        val root = activity.findViewById<ConstraintLayout>(R.id.h5_root)
        change("screen", when {
            fragment is LaunchFragment -> "launch screen"
            container?.popWebView?.parent != null -> "popup window over the page"
            container?.webView?.parent != null && container.webView?.visibility == View.VISIBLE -> "page"
            root != null -> "loading view"
            else -> null
        })
        val percentage = (fragment as? LaunchFragment)?.view?.findViewById<TextView>(R.id.percentage)
        change("launch screen shows", percentage?.text?.toString()?.takeIf { it.isNotEmpty() })
        container?.webView?.let { change("webview loads", shadowOf(it).lastLoadedUrl) }
        change("brightness", activity.window.attributes.screenBrightness.let { if (it < 0) "system setting" else "${(it * 100).roundToInt()}%" })
        while (scripts < PageWebView.scripts.size) println("page script: " + PageWebView.scripts[scripts++])
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        if (change("dialog", dialog) && dialog != null) {
            val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).mapNotNull { dialog.getButton(it) }
                .filter { it.visibility == View.VISIBLE }.map { it.text }
            println("dialog: ${shadowOf(dialog).title ?: ""} | ${shadowOf(dialog).message ?: ""} | items ${items(dialog)?.toList() ?: "-"} | buttons $buttons")
        }
        val posted = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
        for (notification in posted.filter { it !in notifications }) {
            notifications += notification
            val view = notification.contentView.apply(host.app, FrameLayout(host.app))
            println("notification: " + view.findViewById<TextView>(R.id.title).text)
        }
        while (true) {
            val intent = shadowOf(host.app).nextStartedActivity ?: break
            println("opens: $intent ${intent.dataString ?: ""}")
        }
        change("activity", if (activity.isFinishing) "finished" else null)
    }

    private fun change(what: String, value: Any?): Boolean {
        if (seen[what] === value || seen[what] == value) return false
        seen[what] = value
        if (value != null && what != "dialog") println("$what: $value")
        return true
    }
}
