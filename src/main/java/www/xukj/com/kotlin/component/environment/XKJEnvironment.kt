/*
 * Holds an app-wide string key/value environment in a fragment, loaded from SharedPreferences
 * named after the class and seeded in onCreate with device, build, config and locale entries.
 * setValue and delValue change the in-memory map, save the whole map through
 * persistenceEnvironment, and send an ordered broadcast with action ENVIRONMENTCHANGEINTERRUPT. A
 * connectivity receiver, registered only between onResume and onPause, records NETWORK through
 * setValue, and lifecycle callbacks set ACTIVE.
 */
package www.xukj.com.kotlin.component.environment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import www.xukj.com.kotlin.component.notification.sendXKJOrderedBroadcast
import java.util.ArrayList
import java.util.HashMap
import java.util.Properties

class XKJEnvironment : Fragment() {
    /**
     * Null until onCreate runs; every reader below dereferences it with !!, so calling them
     * earlier throws.
     */
    private var runtimemap: MutableMap<String, String>? = null
    val gson = Gson()
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any other action is ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent!!.action) {
                val connMgr =
                    context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo: NetworkInfo? = connMgr.activeNetworkInfo
                // No active network gives "unknown", active but not connected gives "none",
                // connected wifi or mobile give those names, and other connected types give
                // "unknown".
                if (networkInfo != null) {
                    if (networkInfo.isConnected) {
                        when (networkInfo.type) {
                            ConnectivityManager.TYPE_WIFI -> setValue(arrayListOf("NETWORK" to "wifi"))
                            ConnectivityManager.TYPE_MOBILE -> setValue(arrayListOf("NETWORK" to "mobile"))
                            else -> setValue(arrayListOf("NETWORK" to "unknown"))
                        }
                    } else {
                        setValue(arrayListOf("NETWORK" to "none"))
                    }
                } else {
                    setValue(arrayListOf("NETWORK" to "unknown"))
                }
            }
        }
    }

    fun  getRuntimemap():MutableMap<String, String>?{
        return this.runtimemap
    }

    fun setRuntimemap(runtimemap: MutableMap<String, String>?) {
        this.runtimemap = runtimemap
    }


    /**
     * Only pairs whose value differs from the stored one are written and collected. With
     * NETWORK=wifi stored, [NETWORK to wifi, ACTIVE to active] yields a change map holding only
     * ACTIVE. If nothing changed, nothing is saved or broadcast. The result is true in every case.
     */
    fun setValue(keyvalues: ArrayList<Pair<String, String>>): Boolean {
        Log.d("XKJEnvironment", "" + keyvalues.size)
        var map = mutableMapOf<String, String>()
        for (kv in keyvalues) {
            // A missing key reads as null, so a new key always counts as a change.
            if (runtimemap!!.get(kv.first) != kv.second) {
                runtimemap!!.put(kv.first, kv.second)
                map.put(kv.first, kv.second)
            }
        }

        if (!map.isEmpty()) {
            persistenceEnvironment()
            var intentchange = Intent("ENVIRONMENTCHANGEINTERRUPT").apply {
                var bundle = Bundle()
                bundle.putString(
                    "ENVIRONMENTCHANGEINTERRUPT",
                    gson.toJson(map)
                )
                putExtras(bundle)
            }

            // Nothing is sent while the fragment has no context.
            context?.sendXKJOrderedBroadcast(intentchange)

        }
        return true
    }

    /**
     * Requested keys that are absent still appear in the result, mapped to null.
     */
    fun getValue(keys: ArrayList<String>): HashMap<String, String?> {
        var map = HashMap<String, String?>()
        for (key in keys) {
            map.put(key, runtimemap!!.get(key))
        }
        return map
    }

    fun delValue(keys: ArrayList<String>): Boolean {
        var map = mutableMapOf<String, String?>()
        // Removing, saving and broadcasting all run on the UI thread, in that order.
        activity!!.runOnUiThread(java.lang.Runnable() {
            for (key in keys) {
                if (runtimemap!!.containsKey(key)) {
                    runtimemap!!.remove(key)
                    map.put(key, null)
                }
            }
            if (!map.isEmpty()) {
                persistenceEnvironment()
                var intentchange = Intent("ENVIRONMENTCHANGEINTERRUPT").apply {
                    var bundle = Bundle()
                    bundle.putString(
                        "ENVIRONMENTCHANGEINTERRUPT",
                        serialize()
                    )
                    putExtras(bundle)
                }
                context?.sendXKJOrderedBroadcast(intentchange)
            }
        })

        return true
    }

    fun serialize(): String {
        return this.gson.toJson(runtimemap)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast holds because persistenceEnvironment only ever writes strings.
        this.runtimemap = activity!!.getSharedPreferences(this.javaClass.simpleName, Context.MODE_PRIVATE).all as MutableMap<String, String>
        Log.d("XKJEnvironment", gson.toJson(this.runtimemap))
        // DEVICEID is created once and persisted, so it survives restarts, while the entries below
        // are overwritten on every create.
        if (!runtimemap!!.containsKey("DEVICEID")) {
            runtimemap!!.put("DEVICEID", "2:" + java.util.UUID.randomUUID())
        }
        runtimemap!!.put("OS", "android")
        runtimemap!!.put(
            "BUILDNO",
            activity!!.packageManager.getPackageInfo(
                activity!!.packageName,
                0
            ).versionCode.toString()
        )
        var properties = Properties()
        // Kotlin getValue below throws NoSuchElementException if imserver, import or nmport is
        // missing from the asset.
        activity!!.assets.open("config.properties").use { properties.load(it) }

        runtimemap!!.put("MESSAGE_HOST", properties.getValue("imserver") as String)
        runtimemap!!.put("MESSAGE_IM_PORT", properties.getValue("import") as String)
        runtimemap!!.put("MESSAGE_NM_PORT", properties.getValue("nmport") as String)

        runtimemap!!.put("THEME", "light")
        runtimemap!!.put("SDKINT", Build.VERSION.SDK_INT.toString())
        var configuration: android.content.res.Configuration = activity!!.resources.configuration//获取设置的配置信息
        var locale: java.util.Locale = configuration.locale//获取选择的语言
        var lang: String = locale.language//语言信息
        runtimemap!!.put("syslocaleLang", lang)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Paired with the unregister in onPause, so network changes are only tracked while
        // resumed.
        activity?.registerReceiver(networkReceiver, filter)
        setValue(arrayListOf("ACTIVE" to "active"))
    }

    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(networkReceiver)
        // Saves on every pause even if nothing changed.
        persistenceEnvironment()
    }

    override fun onStop() {
        super.onStop()
        // ACTIVE becomes inactive at onStop, while onResume sets it back to active.
        setValue(arrayListOf("ACTIVE" to "inactive"))
    }

    fun persistenceEnvironment() {
        var editor = this.activity?.getSharedPreferences(this.javaClass.simpleName, Context.MODE_PRIVATE)?.edit()
        // Clearing first keeps keys removed from the map from lingering in preferences; commit
        // writes synchronously.
        editor?.clear()
        for ((k, v) in this.runtimemap!!) {
            editor?.putString(k, v)
        }
        editor?.commit()
    }
}
