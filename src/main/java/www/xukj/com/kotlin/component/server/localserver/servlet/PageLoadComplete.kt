/*
 * Relays a page-loaded notice from the web side to the rest of the app as an ordered broadcast
 * with action "PAGELOADCOMPLETE". The broadcast carries the request's "data" string under an extra
 * of the same name. A sent broadcast gets a 200 reply, and a request with no "data", or with a
 * "data" that is not a string, gets 400.
 */
package www.xukj.com.kotlin.component.server.localserver.servlet

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import www.xukj.com.kotlin.component.notification.sendXKJOrderedBroadcast
import www.xukj.com.kotlin.component.server.ServerRequest

//-----------------------------------------------------------------------------------------------------------------------------------------
// Class
//-----------------------------------------------------------------------------------------------------------------------------------------
/**
網頁讀取完成
 */
class PageLoadComplete : Fragment(), ServletInterface {

    val gson = Gson()
    /**
     * 收到事件
     */
    override fun onServer(request: ServerRequest) {

        // The parsed request map is reused for the reply, and clear() drops the request's own keys
        // so only "status" is serialized.
        var dictionary = gson.fromJson(request.pars, MutableMap::class.java) as MutableMap<String, Any>
        when (dictionary.containsKey("data")) {
            true -> {

                try {
                    val data = dictionary["data"] as String
                    // Receivers must register for this exact action string and read the extra
                    // under the same key.
                    val intent = Intent("PAGELOADCOMPLETE")
                    val bundle = Bundle()
                    bundle.putString("PAGELOADCOMPLETE", data)
                    intent.putExtras(bundle)
                    // With no attached activity nothing is broadcast, and the reply is 400.
                    activity!!.sendXKJOrderedBroadcast(intent = intent)
                    dictionary.clear()
                    dictionary["status"] = 200
                    request.callback.onResponse(gson.toJson(dictionary))
                }
                catch (e: Exception) {

                    dictionary.clear()
                    dictionary["status"] = 400
                    request.callback.onResponse(gson.toJson(dictionary))
                }
            }
            else -> {

                dictionary.clear()
                dictionary["status"] = 400
                request.callback.onResponse(gson.toJson(dictionary))
            }
        }
    }
}
