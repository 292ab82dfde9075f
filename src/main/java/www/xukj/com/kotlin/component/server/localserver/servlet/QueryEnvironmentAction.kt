/*
 * Answers a query about the device environment kept by the XKJEnvironment fragment, which the
 * activity holds under the tag "XKJEnvironment". The nested "data" string must be a JSON array of
 * keys. An empty array returns environment.serialize(), and otherwise the keys go to getValue and
 * its result is returned as a JSON string. Any failure, including a missing environment fragment
 * or a detached fragment, replies 400.
 */
package www.xukj.com.kotlin.component.server.localserver.servlet

import androidx.fragment.app.Fragment
import com.google.gson.Gson
import java.util.ArrayList
import www.xukj.com.kotlin.component.environment.XKJEnvironment
import www.xukj.com.kotlin.component.server.ServerRequest

//-----------------------------------------------------------------------------------------------------------------------------------
// CLASS
//-----------------------------------------------------------------------------------------------------------------------------------
/**
* 查詢當前設備環境狀況
*/
class QueryEnvironmentAction : Fragment(), ServletInterface {

    val gson = Gson()
    /**
     * 收到事件
     */
    override fun onServer(request: ServerRequest) {

        var dictionary = gson.fromJson(request.pars, MutableMap::class.java) as MutableMap<String, Any>
        when (dictionary.containsKey("data")) {
            true -> {

                try {
                    // Gson reads JSON numbers in an untyped list as Double, so ["a", 2] becomes
                    // the keys "a" and "2.0" after the string conversion below.
                    var keys = gson.fromJson(dictionary["data"] as String, MutableList::class.java)
                    var fragmentmanager = this.activity!!.supportFragmentManager
                    // If no fragment has this tag, casting null to XKJEnvironment throws, and the
                    // catch replies 400.
                    var environment = fragmentmanager.findFragmentByTag("XKJEnvironment") as XKJEnvironment
                    when (keys.isEmpty()) {
                        true -> {
                            dictionary.clear()
                            dictionary["status"] = 200
                            dictionary["data"] = environment.serialize()
                            request.callback.onResponse(gson.toJson(dictionary))
                        }
                        else -> {
                            var keyList = mutableListOf<String>()
                            keys.forEach {
                                keyList.add("$it")
                            }
                            dictionary.clear()
                            dictionary["status"] = 200
                            // getValue's result is JSON-encoded here and then encoded again with
                            // the reply, so the client receives "data" as a string to parse; the
                            // empty-keys branch places serialize()'s value directly.
                            dictionary["data"] = gson.toJson(environment.getValue(keys=ArrayList(keyList)))
                            request.callback.onResponse(gson.toJson(dictionary))
                        }
                    }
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
