/*
 * Handles a local-server request that deletes environment entries. It parses the request
 * parameters as JSON, reads a JSON list from the string under "data", and hands the entries as
 * strings to the XKJEnvironment fragment that the host activity holds under that tag. Every path
 * answers through the request callback with a JSON status: 200 on success, 400 with an error
 * message otherwise.
 */
package www.xukj.com.kotlin.component.server.localserver.servlet

import androidx.fragment.app.Fragment
import com.google.gson.Gson
import www.xukj.com.kotlin.component.environment.XKJEnvironment
import www.xukj.com.kotlin.component.server.ServerRequest

class DelEnvironmentAction : Fragment(), ServletInterface {
    val gson = Gson()

    override fun onServer(request: ServerRequest) {
        // Gson reads request.pars as a generic map, so "data" must itself hold a JSON-encoded
        // string, not a nested array.
        val inputMap = gson.fromJson<Map<String, Any>>(request.pars, Map::class.java)
        if (inputMap.containsKey("data")) {
            try {
                // A non-string "data" value, malformed JSON, a detached fragment or a missing
                // environment fragment all throw here or below, and the catch answers 400.
                val deldata = gson.fromJson(inputMap["data"] as String, List::class.java)
                val environment =
                    activity!!.supportFragmentManager.findFragmentByTag("XKJEnvironment") as XKJEnvironment

                // Each element is turned into its string form, so numbers arrive as Gson's
                // doubles; for example, 3 in the list becomes "3.0".
                environment.delValue(
                    ArrayList(
                        deldata.map {
                            "$it"
                        }
                    )
                )

                val outputMap = mutableMapOf<String, Any>()
                outputMap["status"] = 200
                request.callback.onResponse(gson.toJson(outputMap))
            } catch (e: Exception) {
                val outputMap = mutableMapOf<String, Any>()
                outputMap["status"] = 400
                outputMap["error"] = "bad parameter"
                request.callback.onResponse(gson.toJson(outputMap))
            }
        } else {
            val outputMap = mutableMapOf<String, Any>()
            outputMap["status"] = 400
            outputMap["error"] = "bad parameter"
            request.callback.onResponse(gson.toJson(outputMap))
        }
    }
}
