/*
 * Opens a URL built from the request parameters in a browser the caller names. It first lists the
 * installed activities that can view a fixed https link. It then walks the requested browsers in
 * order and picks the first whose package name matches one of them, ignoring case. The chosen
 * activity is started on url and token joined by a slash. The callback gets 200 when the activity
 * starts, 404 when no listed browser is installed or the start fails, and 400 when "data" is
 * missing.
 */
package www.xukj.com.kotlin.component.server.localserver.servlet

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import www.xukj.com.kotlin.component.server.ServerRequest

class OpenBrowser : Fragment(), ServletInterface {
    /**
     * Names a browser: packagename is matched against installed packages ignoring case, and
     * classname is used as given for the activity to start.
     */
    private data class Subparameter(
        val packagename: String,
        val classname: String
    )

    private data class Parameter(
        val token: String,
        val url: String,
        val browsers: List<Subparameter>
    )

    val gson = Gson()

    override fun onServer(request: ServerRequest) {
        /**
         * This link is resolved only to learn which installed apps can view web pages; it is never
         * opened.
         */
        val url = Uri.parse("https://www.baidu.com")
        val intent = Intent(Intent.ACTION_VIEW, url)
        intent.data = url
        /**
         * MATCH_ALL lists every matching activity, not only defaults; a null list leaves no target
         * and ends in 404.
         */
        val resolveList = context?.packageManager?.queryIntentActivities(
            intent,
            PackageManager.MATCH_ALL
        )

        /**
         * When the fragment is detached, no response is sent at all.
         */
        if (activity != null) {
            val inputMap = gson.fromJson<Map<String, Any>>(request.pars, Map::class.java)

            if (inputMap.containsKey("data")) {
                // Unlike a missing key, malformed "data" is not caught here, and the exception
                // propagates out of onServer.
                val parameter =
                    gson.fromJson(inputMap["data"] as String, Parameter::class.java)

                var targetpackage = ""
                var targetclass = ""
                for (subparameter in parameter.browsers) {
                    if (resolveList != null) {
                        for (element in resolveList) {
                            if (subparameter.packagename.equals(
                                    element.activityInfo.packageName,
                                    true
                                ) && targetpackage.isEmpty()
                            ) {
                                // The installed package's own spelling is kept and the class name
                                // comes from the request; for example, a requested "COM.X" with
                                // class "C" and an installed "com.x" give setClassName("com.x",
                                // "C").
                                targetpackage = element.activityInfo.packageName
                                targetclass = subparameter.classname
                            }
                        }
                    }
                }

                if (targetpackage.isNotEmpty()) {
                    val openintent = Intent()
                    openintent.action = Intent.ACTION_VIEW
                    // The token becomes a final path segment; for example, url "a/b" and token "t"
                    // give "a/b/t".
                    openintent.data = Uri.parse("${parameter.url}/${parameter.token}")
                    openintent.setClassName(targetpackage, targetclass)

                    val outputMap = mutableMapOf<String, Any>()
                    // A browser activity that cannot be started is answered like a missing browser.
                    try {
                        startActivity(openintent)
                        outputMap["status"] = 200
                    } catch (e: ActivityNotFoundException) {
                        outputMap["status"] = 404
                        outputMap["error"] = "bad request"
                    }
                    request.callback.onResponse(gson.toJson(outputMap))
                } else {
                    val outputMap = mutableMapOf<String, Any>()
                    outputMap["status"] = 404
                    outputMap["error"] = "bad request"
                    request.callback.onResponse(gson.toJson(outputMap))
                }
            } else {
                val outputMap = mutableMapOf<String, Any>()
                outputMap["status"] = 400
                outputMap["error"] = "bad request"
                request.callback.onResponse(gson.toJson(outputMap))
            }
        }
    }
}
