/*
 * Handles a local-server request whose "data" field is a JSON string holding an array of objects.
 * It flattens every key/value pair of those objects into string pairs and hands them to the
 * fragment tagged "XKJEnvironment" through setValue. It replies once through request.callback with
 * status 200 after setValue, or 400 for a missing "data" field or any parse, cast or lookup
 * failure. It sends no reply at all while the fragment is detached from an activity.
 */
package www.xukj.com.kotlin.component.server.localserver.servlet

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy

import www.xukj.com.kotlin.component.environment.XKJEnvironment
import www.xukj.com.kotlin.component.server.ServerRequest

class SetEnvironmentAction: Fragment(), ServletInterface {
    // JSON integers are read as whole numbers, so 3 is kept as "3", not "3.0".
    val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    override fun onServer(request: ServerRequest) {
        if (activity==null)return
        // This top-level parse sits outside the try, so malformed request.pars throws instead of
        // getting a 400 reply.
        val map:Map<String, Any> = gson.fromJson(request.pars, Map::class.java) as Map<String, Any>

        if (!map.containsKey("data")){
            val map2:MutableMap<String, Any> = mutableMapOf()
            map2["status"] = 400
            map2["error"] = "bad parameter"
            request.callback.onResponse(gson.toJson(map2))
            return
        }
        try {
            // "data" must itself be a JSON string containing an array; any other value type fails
            // the cast and lands in the outer catch.
            val data = gson.fromJson(map["data"] as String, List::class.java)

            // If no fragment has this tag, the cast of null throws and the outer catch answers
            // 400.
            val environment = activity!!.supportFragmentManager.findFragmentByTag("XKJEnvironment") as XKJEnvironment
            val list = ArrayList<Pair<String, String>>()
            for (item in data){
                try {
                    // For example, [{"a":1},{"b":"x"}] yields ("a","1") and ("b","x"); an element
                    // that is not an object fails this cast and stops with 400.
                    for ((key, value) in item as Map<String, Any>){
                        list.add(Pair(key, value.toString()))
                    }
                }catch (e:Exception){
                    val map2:MutableMap<String, Any> = mutableMapOf()
                    map2["status"] = 400
                    request.callback.onResponse(gson.toJson(map2))
                    return
                }
            }
            // Reached only after every element parsed, so a bad element leaves the environment
            // unchanged.
            environment.setValue(list)

            val map2:MutableMap<String, Any> = mutableMapOf()
            map2["status"] = 200
            request.callback.onResponse(gson.toJson(map2))

        }catch (e: Exception){
            val map:MutableMap<String, Any> = mutableMapOf()
            map["status"] = 400
            request.callback.onResponse(gson.toJson(map))
            return
        }
    }
}
