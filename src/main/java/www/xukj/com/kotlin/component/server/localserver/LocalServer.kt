/*
 * Serves requests inside the app by mapping URL paths to servlet fragments. On creation it loads
 * localserver.properties from the assets, instantiates each listed class by reflection and adds it
 * to the activity's fragment manager, tagged "LocalServer:" plus its key. get and post parse the
 * "url" from the request's JSON and look up the fragment tagged with that URL's path. They hand
 * the request to its onServer, or answer through the callback with a JSON 404 status.
 */
package www.xukj.com.kotlin.component.server.localserver

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import java.net.MalformedURLException
import java.net.URL
import java.util.Properties
import www.xukj.com.kotlin.component.server.ServerInterface
import www.xukj.com.kotlin.component.server.ServerRequest
import www.xukj.com.kotlin.component.server.localserver.servlet.ServletInterface

class LocalServer : Fragment(), ServerInterface {

    /**
     * GSON Tool
     */
    val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val pro = Properties()
        this.activity?.assets!!.open("localserver.properties").use { pro.load(it) }

        for (key in pro.propertyNames()) {

            // Each value must name a Fragment subclass with a no-argument constructor, and each
            // key should be a URL path such as /user.
            val servlet = Class.forName(pro.getProperty(key as String)).newInstance() as Fragment

            this.activity?.supportFragmentManager!!.beginTransaction().add(servlet, "LocalServer:$key").commit()

        }

    }

    @Throws(PackageManager.NameNotFoundException::class, MalformedURLException::class)
    override fun get(request: ServerRequest) {

        // With no activity the request is dropped, and the callback never receives a response.
        if (this.activity != null) {

            val map = gson.fromJson(request.pars, MutableMap::class.java) as Map<String, Any>

            val url = URL(map["url"] as String)

            val servletInterface = this.activity?.supportFragmentManager!!.findFragmentByTag("LocalServer:${url.path}") as? ServletInterface

            if (servletInterface == null) {

                val data = mutableMapOf<String, Any>()
                data["status"] = 404
                request.callback.onResponse(gson.toJson(data))

            } else {

                servletInterface.onServer(request)

            }

        }

    }

    @Throws(PackageManager.NameNotFoundException::class, MalformedURLException::class)
    override fun post(request: ServerRequest) {

        if (this.activity != null) {

            val map = gson.fromJson(request.pars, MutableMap::class.java) as Map<String, Any>

            val url = URL(map["url"] as String)

            val servletInterface = this.activity?.supportFragmentManager!!.findFragmentByTag("LocalServer:${url.path}") as? ServletInterface

            if (servletInterface == null) {

                val data = mutableMapOf<String, Any>()
                data["status"] = 404
                request.callback.onResponse(gson.toJson(data))

            } else {

                servletInterface.onServer(request)

            }

        }

    }

}
