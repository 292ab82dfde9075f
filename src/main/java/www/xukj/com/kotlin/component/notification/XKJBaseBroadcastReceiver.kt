/*
 * Lets several receivers handle one action in turn, each passing the intent on to the next
 * receiver that is still registered.
 */
package www.xukj.com.kotlin.component.notification

import android.content.Intent
import java.util.UUID

open class XKJBaseBroadcastReceiver(context: Any, val action: String) {
    var context: Any? by Weak { context }


    var priority = Integer.MIN_VALUE

    var identity: String = UUID.randomUUID().toString()


    /**
     * The chain holds the receivers after this one, keyed by identity. Entries removed from
     * ordermap since dispatch are skipped. An override that returns without calling super ends the
     * chain there.
     */
    open fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>) {
        val k = intent!!.action!!
        if (chain.isEmpty()) {
            return
        }
        val temp = arrayListOf<Pair<String, XKJBaseBroadcastReceiver>>()
        for (pair in chain) {
            temp.add(Pair(pair.first, pair.second))
        }
        var current = temp.first()
        temp.removeAt(0)
        if (ordermap[k] == null) return
        val kv = ordermap[k]!!
        while (kv[current.first] == null) {
            if (temp.isEmpty()) return
            current = temp.removeAt(0)
        }
        current.second.onReceive(intent, temp)
    }
}
