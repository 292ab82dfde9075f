package host

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkInfo
import www.xukj.com.kotlin.ContentActivity
import www.xukj.com.kotlin.component.notification.ordermap

/**
 * Stand-in for the part of Android that Robolectric leaves out (stubs/): it runs each service the
 * app starts (one instance per service, onStartCommand with the app's intent), hands a bound
 * connection the binder that onBind gives for the intent of the service started last (the app
 * binds each service right after starting it), delivers connectivity changes as the
 * CONNECTIVITY_ACTION broadcast, brings intents for ContentActivity to the running activity, and
 * installs other apps.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<ContentActivity>
    val activity: ContentActivity get() = controller.get()
    val services = mutableMapOf<String, ServiceController<out Service>>()
    private var lastStarted: Intent? = null
    private var connected = 0
    private var startId = 0

    fun start(intent: Intent = Intent(app, ContentActivity::class.java)): ContentActivity {
        // A new process starts with no receiver chains.
        ordermap.clear()
        PageWebView.scripts.clear()
        // Robolectric would connect a null binder; the binder comes from the service in step().
        for (service in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services!!) {
            shadowOf(app).declareComponentUnbindable(ComponentName(app, service.name))
        }
        controller = Robolectric.buildActivity(ContentActivity::class.java, intent).setup()
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        return activity
    }

    /** Sets the active network (null: none known) and broadcasts the change. */
    fun network(info: NetworkInfo?) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        step()
    }

    /** Runs what the main looper holds, then what the app asked of the system meanwhile. */
    fun step() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
        } while (system())
    }

    /** Installs an app whose activity answers web links, as a browser, maps or store app does. */
    fun install(pkg: String, activity: String?) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val component = ComponentName(pkg, activity ?: "$pkg.MainActivity")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /** Keeps the main looper running until the condition holds; false after the given seconds. */
    fun until(seconds: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            step()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    private fun system(): Boolean {
        var acted = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            lastStarted = intent
            // startId counts across all services here; Android counts per service.
            service(intent).get().onStartCommand(intent, 0, ++startId)
            acted = true
        }
        val connections = shadowOf(app).boundServiceConnections
        while (connected < connections.size) {
            // Android connects each binding to the service its intent names; here every new
            // connection gets the last started service's binder.
            val intent = lastStarted!!
            connections[connected++].onServiceConnected(intent.component, service(intent).get().onBind(intent))
            acted = true
        }
        while (true) {
            val intent = shadowOf(app).peekNextStartedActivity() ?: break
            // Other activity starts stay queued; Android would launch them.
            if (intent.component?.className != ContentActivity::class.java.name) break
            shadowOf(app).nextStartedActivity
            controller.newIntent(intent)
            acted = true
        }
        return acted
    }

    private fun service(intent: Intent) = services.getOrPut(intent.component!!.className) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
    }
}
