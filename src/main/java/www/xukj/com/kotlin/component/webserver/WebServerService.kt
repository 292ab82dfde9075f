/*
 * Android service that owns one XKJWebServer: the first start command creates and starts it,
 * onDestroy stops it, and binding returns an empty binder carrying the base context.
 */
package www.xukj.com.kotlin.component.webserver

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import www.xukj.com.kotlin.component.webserver.webserver.XKJWebServer

class WebServerService : Service() {

    private var webserver: XKJWebServer? = null

    override fun onBind(intent: Intent): IBinder? {
        return WebServerBinder(baseContext)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Later start commands skip creation; a failed start is only printed and the field stays
        // set.
        if(null == webserver) {
            webserver = XKJWebServer(32132, baseContext)
            try {
                webserver!!.start()
            } catch (e : Exception) {
                e.printStackTrace()
            }
        }

        // The system will not recreate this service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        webserver?.stop()
    }

    inner class WebServerBinder(val content: Context) : Binder() {

    }


}
