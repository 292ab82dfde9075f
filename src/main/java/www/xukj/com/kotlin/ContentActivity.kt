/*
 * Hosts the app's screen and drives its start-up through named broadcasts sent with
 * sendXKJOrderedBroadcast. onCreate registers three receivers, adds the environment fragment and a
 * launch fragment, and starts the web server service. When the launch fragment sends
 * LAUNCHACCOMPLISHINTERRUPT, the activity adds XKJServer and swaps in H5Container. The first
 * PAGELOADCOMPLETE adds XKJMessage and forwards any notification extras or link token held since
 * launch. Those two held bundles are the shared state: they are filled from the launching or new
 * intent and are forwarded only once XKJMessage exists, and destroying the activity ends the whole
 * process.
 */
package www.xukj.com.kotlin

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import www.xukj.com.kotlin.component.LaunchFragment
import www.xukj.com.kotlin.component.container.viewcontainer.H5Container
import www.xukj.com.kotlin.component.environment.XKJEnvironment
import www.xukj.com.kotlin.component.message.XKJMessage
import www.xukj.com.kotlin.component.message.server.XKJMessageServer
import www.xukj.com.kotlin.component.notification.XKJBaseBroadcastReceiver
import www.xukj.com.kotlin.component.notification.clearAll
import www.xukj.com.kotlin.component.notification.registerXKJReceiver
import www.xukj.com.kotlin.component.notification.sendXKJOrderedBroadcast
import www.xukj.com.kotlin.component.server.XKJServer
import www.xukj.com.kotlin.component.webserver.WebServerService
import kotlin.system.exitProcess

const val CONNECT_TIMEOUT = 5L
const val OPERATION_TIMEOUT = 30L
const val MAX_BUFFER = 16384

class ContentActivity : FragmentActivity(), ActivityCompat.OnRequestPermissionsResultCallback {
    private val gson = Gson()
    private var notification: Bundle? = null
    private var openwithurl: Bundle? = null
    /**
     * Receives the BACKPRESSINTERRUPT that onBackPressed sends and finishes the activity. It gets
     * Int.MIN_VALUE priority in onCreate, so it ranks below any other receiver for that action,
     * and unlike the other handlers it does not pass the intent on through super.onReceive.
     */
    private val backpressInterruptHandler = object: XKJBaseBroadcastReceiver(this, "BACKPRESSINTERRUPT"){
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>){
            finish()
        }
    }
    private val launchAccomplishInterruptHandler = object: XKJBaseBroadcastReceiver(this, "LAUNCHACCOMPLISHINTERRUPT"){
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>){
            try {
                // XKJServer is added by tag with no container, before the web container replaces
                // LaunchFragment in content_root. Any exception finishes the activity, and
                // onDestroy then ends the process.
                supportFragmentManager.beginTransaction().add(XKJServer(), "XKJServer").commit()
                supportFragmentManager.beginTransaction().replace(R.id.content_root, H5Container()).addToBackStack(null).commit()
            } catch (e: Exception){
                e.printStackTrace()
                finish()
            }
        }
    }
    private val pageLoadCompleteInterruptHandler = object: XKJBaseBroadcastReceiver(this, "PAGELOADCOMPLETE"){
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>){
            try {
                // The tag check makes this block run only for the first page load; later
                // PAGELOADCOMPLETE broadcasts go straight to super.onReceive.
                if(supportFragmentManager.findFragmentByTag("XKJMessage") === null){
                    supportFragmentManager.beginTransaction().add(XKJMessage(), "XKJMessage").commit()
                    // Extras kept by onCreate or onNewIntent while XKJMessage did not yet exist
                    // are delivered now.
                    if(notification !== null){
                        val broadcast = Intent("NOTIFICATIONINTERRUPT")
                        broadcast.putExtras(notification!!)
                        sendXKJOrderedBroadcast(this@ContentActivity, broadcast)
                    }
                    // A link that carried no token query parameter has nothing to forward.
                    if(openwithurl?.get("token") !== null){
                        val broadcast = Intent("OPENWITHURL")
                        broadcast.putExtra("token", openwithurl!!.getString("token"))
                        sendXKJOrderedBroadcast(this@ContentActivity, broadcast)
                    }
                }
                super.onReceive(intent, chain)
            } catch(e: Exception){
                e.printStackTrace()
                finish()
            }
        }
    }
    /**
     * The callbacks are empty, so binding only ties the service's lifetime to this activity
     * through BIND_AUTO_CREATE.
     */
    private val conn = object : ServiceConnection{
        override fun onServiceConnected(name: ComponentName?, service: IBinder?)  {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A browsable VIEW link keeps its token query parameter, so a link ending in ?token=abc
        // stores "abc" and one without it stores null. An intent whose action is
        // XKJMessageServer's class name keeps its extras as the pending notification.
        if (intent.action == Intent.ACTION_VIEW && intent.categories?.contains("android.intent.category.BROWSABLE") == true) {
            intent.data?.let { data ->
                openwithurl = Bundle().apply {
                    putString("token", data.getQueryParameter("token"))
                }
            }
        } else if(intent.action == XKJMessageServer::class.java.name){
            notification = intent.extras
        }
        // The start-up handlers get the highest priority and the back handler the lowest.
        backpressInterruptHandler.priority = Int.MIN_VALUE
        registerXKJReceiver(this, backpressInterruptHandler)
        launchAccomplishInterruptHandler.priority = Int.MAX_VALUE
        registerXKJReceiver(this, launchAccomplishInterruptHandler)
        pageLoadCompleteInterruptHandler.priority = Int.MAX_VALUE
        registerXKJReceiver(this, pageLoadCompleteInterruptHandler)
        setContentView(R.layout.activity_content)
        // XKJEnvironment is added by tag so that LaunchFragment can look it up in its onStart.
        supportFragmentManager.beginTransaction().add(XKJEnvironment(), "XKJEnvironment").commit()
        supportFragmentManager.beginTransaction().add(R.id.content_root, LaunchFragment()).commit()
        startService(Intent(this, WebServerService::class.java))
   }
    override fun onStart() {
        super.onStart()
        // The service was already started in onCreate; binding here also creates it if it is not
        // running.
        bindService(Intent(this, WebServerService::class.java), conn, Context.BIND_AUTO_CREATE)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }
    override fun onDestroy() {
        super.onDestroy()
        clearAll(this)
        unbindService(conn)
        // Tear down the whole process together with the activity
        android.os.Process.killProcess(android.os.Process.myPid())
        // Runs only if killProcess has not already ended the process.
        exitProcess(0)
    }
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Before XKJMessage exists, the new extras overwrite any earlier pending notification, so
        // only the latest one is kept; after that, they are broadcast at once.
        if(intent!!.getAction() == XKJMessageServer::class.java.name){
            if(supportFragmentManager.findFragmentByTag("XKJMessage") === null){
                notification = intent.extras
            } else {
                val broadcast = Intent("NOTIFICATIONINTERRUPT")
                broadcast.putExtras(intent.extras!!)
                sendXKJOrderedBroadcast(this, broadcast)
            }
        } else if (intent.action == Intent.ACTION_VIEW && intent.categories?.contains("android.intent.category.BROWSABLE") == true) {
            intent.data?.let { data ->
                openwithurl = Bundle().apply {
                    putString("token", data.getQueryParameter("token"))
                }
                // When XKJMessage is missing, the token stays in openwithurl and the first
                // PAGELOADCOMPLETE forwards it.
                if(supportFragmentManager.findFragmentByTag("XKJMessage") !== null && openwithurl!!.get("token") !== null){
                    val broadcast = Intent("OPENWITHURL")
                    broadcast.putExtra("token", openwithurl!!.getString("token"))
                    sendXKJOrderedBroadcast(this@ContentActivity, broadcast)
                }
            }
        }
        // Makes later getIntent calls return this newest intent instead of the launching one.
        setIntent(intent)
    }
    override fun onBackPressed() {
        // super is not called, so the receivers of this broadcast decide what a back press does.
        val broadcast = Intent("BACKPRESSINTERRUPT")
        sendXKJOrderedBroadcast(this, broadcast)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty result array means the request was cancelled, which is reported as denied
        // whatever the request code; for the location request (255) so is any refused permission.
        if (grantResults.isEmpty() || requestCode == 255 && grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            Log.d("ContentActivity", "用戶未授權")
            val broadcast = Intent("GPSPERMISSION")
            broadcast.putExtras(Bundle().apply {
                putString("permission", "denied")
            })
            sendXKJOrderedBroadcast(this, broadcast)
        } else if (requestCode == 255) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("ContentActivity", "授權成功")
                val broadcast = Intent("GPSPERMISSION")
                broadcast.putExtras(Bundle().apply {
                    putString("permission", "granted")
                })
                sendXKJOrderedBroadcast(this, broadcast)
            }
        } else {
            // Any other non-empty result goes to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}
