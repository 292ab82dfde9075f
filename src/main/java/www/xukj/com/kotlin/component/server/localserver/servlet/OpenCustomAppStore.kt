/*
 * Opens the Play Store details page for a package named in a local-server request. The request's
 * pars must be a JSON object whose "data" field is itself a JSON string, for example
 * {"data":"{\"packagename\":\"com.example.app\"}"}. That inner string is decoded into Parameter,
 * whose packagename goes into a market URI. Failures reply {"status":400} through the request's
 * callback.
 */
package www.xukj.com.kotlin.component.server.localserver.servlet

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import www.xukj.com.kotlin.component.server.ServerRequest

//-----------------------------------------------------------------------------------------------------------------------------------
// CLASS
//-----------------------------------------------------------------------------------------------------------------------------------
/**
開啟谷歌商店
 */
class OpenCustomAppStore : Fragment(), ServletInterface {

    //-----------------------------------------------------------------------------------------------------------------------------------
    // SOURCE
    //-----------------------------------------------------------------------------------------------------------------------------------
    val gson = Gson()
    /**
     * 收到事件
     */
    override fun onServer(request: ServerRequest) {
        // Parsing sits outside any try, so pars that is not a JSON object throws to the caller
        // rather than producing a 400 reply.
        val dictionary = gson.fromJson(request.pars, Map::class.java) as MutableMap<String, Any>
        when (dictionary.containsKey("data")) {
            true -> {
                // A "data" value that is not a string fails this cast, which is also outside the
                // try and throws to the caller.
                val data = dictionary["data"] as String
                val packagename = gson.fromJson(data, Parameter::class.java).packagename
                try {
                    val uri = Uri.parse("market://details?id=" + packagename)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // The intent is pinned to the Play Store package, so if that app is missing,
                    // startActivity throws ActivityNotFoundException and the catch below replies
                    // 400.
                    intent.setPackage("com.android.vending")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this.startActivity(intent)
                } catch (e: Exception) {
                    val dictionary = mutableMapOf<String, Any>()
                    dictionary["status"] = 400
                    request.callback.onResponse(gson.toJson(dictionary))
                }
            }
            else -> {
                val dictionary = mutableMapOf<String, Any>()
                dictionary["status"] = 400
                request.callback.onResponse(gson.toJson(dictionary))
            }
        }
    }

    private data class Parameter (val packagename: String)
}
