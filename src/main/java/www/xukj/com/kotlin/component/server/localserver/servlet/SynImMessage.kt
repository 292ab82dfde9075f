/*
 * Handles a local-server request to sync an IM message. The "data" field is a JSON string decoded
 * into msgid and channelid, which are passed to SynImMessage on the fragment tagged "XKJMessage".
 * It replies 200 once that call returns and 400 when "data" is missing or when decoding, lookup or
 * the call throws. It sends no reply while detached from an activity.
 */
package www.xukj.com.kotlin.component.server.localserver.servlet

import androidx.fragment.app.Fragment

import com.google.gson.Gson

import www.xukj.com.kotlin.component.message.XKJMessage
import www.xukj.com.kotlin.component.server.ServerRequest

class SynImMessage: Fragment(), ServletInterface {
    val gson = Gson()
    private data class Parameter(val msgid: String, val channelid: String)
    override fun onServer(request: ServerRequest) {
        if (activity==null)return
        // Parsing happens before the try, so malformed request.pars propagates instead of
        // producing a reply.
        val map:Map<String, Any> = gson.fromJson(request.pars, Map::class.java) as Map<String, Any>

        // Requests without "data" are answered 400.
        if (!map.containsKey("data")) {
            request.callback.onResponse(gson.toJson(mapOf("status" to 400)))
            return
        }

        try {
            // A non-string "data" value fails the cast here and falls to the catch below.
            val parameter = gson.fromJson(map["data"] as String, Parameter::class.java)

            val message = activity!!.supportFragmentManager.findFragmentByTag("XKJMessage") as XKJMessage
            // Arguments go channel first, the reverse of Parameter's field order.
            message.SynImMessage(parameter.channelid, parameter.msgid)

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
