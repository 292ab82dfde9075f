/*
 * Routes every custom action through one shared BroadcastReceiver registered on the application
 * context. Registering stores each XKJBaseBroadcastReceiver in ordermap under a key built from its
 * action. Sending rewraps the intent with that same key and the app's package. On delivery, the
 * shared receiver sorts that key's receivers by descending priority and starts the chain, which
 * each receiver then continues itself. Register and unregister change ordermap only on the main
 * thread, posting there when called from another thread.
 */
package www.xukj.com.kotlin.component.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * map键为action加其hashCode
 * value map key：identity value为实例对象
 * **/
val ordermap = mutableMapOf<String, MutableMap<String, XKJBaseBroadcastReceiver>>()

private val commonreceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val k = intent!!.action
        if (ordermap[k] != null) {
            val kv = ordermap[k]!!
            // sortedByDescending is stable and the inner map keeps insertion order, so receivers
            // with equal priority run in registration order.
            val temp = kv.entries.sortedByDescending {
                it.value.priority
            }
            val toplist = arrayListOf<Pair<String, XKJBaseBroadcastReceiver>>()
            for (entry in temp) {
                toplist.add(Pair(entry.key, entry.value))
            }
            if (toplist.isNotEmpty()) {
                val current = toplist[0]
                toplist.removeAt(0)
                current.second.onReceive(intent, toplist)
            }
        }
    }

}

@JvmName("registerXKJReceiverOf") fun registerXKJReceiver(context: Context, receiver: XKJBaseBroadcastReceiver) = context.registerXKJReceiver(receiver)

fun Context.registerXKJReceiver(receiver: XKJBaseBroadcastReceiver) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
        // For action "A", whose hash code is 65, the key is "A65". sendXKJOrderedBroadcast builds
        // the same string, so its intent matches this filter.
        val k = receiver.action + receiver.action.hashCode()
        // Only the first receiver for a key registers commonreceiver for it. Later ones are just
        // added to the existing map, replacing any entry with the same identity.
        if (ordermap[k] == null) {
            // 不见
            val intentFilter = IntentFilter(k)
            // RECEIVER_NOT_EXPORTED stops other apps from delivering to this filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //注册接收广播事件
                applicationContext.registerReceiver(commonreceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                //注册接收广播事件
                applicationContext.registerReceiver(commonreceiver, intentFilter)
            }
            ordermap[k] = mutableMapOf(Pair(receiver.identity, receiver))
        } else {
            ordermap[k]!![receiver.identity] = receiver
        }
    } else {
        // Posted work runs later, so a registration made off the main thread is not yet in
        // ordermap when this call returns.
        Handler(
            Looper.getMainLooper()
        ).post {
            val k = receiver.action + receiver.action.hashCode()
            if (ordermap[k] == null) {
                // 不见
                val intentFilter = IntentFilter(k)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //注册接收广播事件
                    applicationContext.registerReceiver(commonreceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    //注册接收广播事件
                    applicationContext.registerReceiver(commonreceiver, intentFilter)
                }
                ordermap[k] = mutableMapOf(Pair(receiver.identity, receiver))
            } else {
                ordermap[k]!![receiver.identity] = receiver
            }
        }
    }
}

@JvmName("sendXKJOrderedBroadcastOf") fun sendXKJOrderedBroadcast(context: Context, intent: Intent) = context.sendXKJOrderedBroadcast(intent)

fun Context.sendXKJOrderedBroadcast(intent: Intent) {
    val k = intent.action + intent.action.hashCode()
    val mintent = Intent(k)
    // Setting the package keeps the broadcast inside this app.
    mintent.setPackage(packageName)
    if (intent.extras != null) {
        val extras = intent.extras!!
        mintent.putExtras(extras)
    }
    sendBroadcast(mintent)
}

@JvmName("unregisterReceiverOf") fun unregisterReceiver(context: Context, receiver: XKJBaseBroadcastReceiver) = context.unregisterReceiver(receiver)

fun Context.unregisterReceiver(receiver: XKJBaseBroadcastReceiver) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
        val k = receiver.action + receiver.action.hashCode()
        if (ordermap[k] != null) {
            // The emptied inner map stays in ordermap, so a later registration for this action
            // reuses it without registering commonreceiver again.
            ordermap[k]!!.remove(receiver.identity)
        }
    } else {
        Handler(
            Looper.getMainLooper()
        ).post {
            val k = receiver.action + receiver.action.hashCode()
            if (ordermap[k] != null) {
                ordermap[k]!!.remove(receiver.identity)
            }
        }
    }
}

@JvmName("clearAllOf") fun clearAll(context: Context) = context.clearAll()

fun Context.clearAll() {
    // The shared receiver is registered on the application, and only while some chain exists.
    if (ordermap.isNotEmpty()) applicationContext.unregisterReceiver(commonreceiver)
    // After clearing, the next registration for any action registers commonreceiver anew.
    ordermap.clear()
}
