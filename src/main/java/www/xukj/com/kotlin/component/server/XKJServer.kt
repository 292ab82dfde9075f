/*
 * Dispatches server requests to an in-app or a remote handler. When created, it adds a LocalServer
 * and a RemoteServer fragment to the host activity under fixed tags. get and post then parse the
 * request's JSON parameters, read the "url" entry and forward the same request to one of those
 * fragments, found by tag and chosen by the URL's host. Both fragments must already be attached
 * before a request arrives.
 */
package www.xukj.com.kotlin.component.server

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import java.net.URL
import www.xukj.com.kotlin.component.server.localserver.LocalServer
import www.xukj.com.kotlin.component.server.remoteserver.RemoteServer

class XKJServer : Fragment(), ServerInterface {

    /**
     * GSON Tool
     */
    val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // commit() only schedules these adds, so the tagged fragments cannot be found until the
        // transaction has run.
        activity!!.supportFragmentManager.beginTransaction().add(LocalServer(), "XKJServer:LocalServer").commit()
        activity!!.supportFragmentManager.beginTransaction().add(RemoteServer(), "XKJServer:RemoteServer").commit()
    }

    override fun get(request: ServerRequest) {

        val map = gson.fromJson(request.pars, MutableMap::class.java) as Map<String, Any>

        val url = URL(map["url"] as String)

        // 本地服务
        if (url.host.toLowerCase() == "localhost") {

            val apiInterface = this.activity!!.supportFragmentManager.findFragmentByTag("XKJServer:LocalServer") as ServerInterface

            apiInterface.get(request)

        } else {

            val apiInterface = this.activity!!.supportFragmentManager.findFragmentByTag("XKJServer:RemoteServer") as ServerInterface

            apiInterface.get(request)

        }

    }

    override fun post(request: ServerRequest) {

        val map = gson.fromJson(request.pars, MutableMap::class.java) as Map<String, Any>

        val url = URL(map["url"]  as String)

        // 本地服务
        if (url.host.toLowerCase() == "localhost") {

            val apiInterface = this.activity!!.supportFragmentManager.findFragmentByTag("XKJServer:LocalServer") as ServerInterface

            apiInterface.post(request)

        } else {

            val apiInterface = this.activity!!.supportFragmentManager.findFragmentByTag("XKJServer:RemoteServer") as ServerInterface

            apiInterface.post(request)

        }

    }

}
