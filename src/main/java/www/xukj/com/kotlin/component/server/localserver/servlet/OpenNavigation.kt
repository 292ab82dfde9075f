/*
 * Lets a web page start navigation to coordinates it sends. onServer decodes the nested "data"
 * JSON into latitude and longitude, and availableApps lists which supported navigation apps are
 * installed. showList then shows an error notice when none are, or else a chooser whose Google
 * Maps entry launches navigation. Decoding or conversion errors before any dialog appears reply
 * {"status":400}.
 */
package www.xukj.com.kotlin.component.server.localserver.servlet

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import www.xukj.com.kotlin.R
import www.xukj.com.kotlin.component.server.ServerRequest

//-----------------------------------------------------------------------------------------------------------------------------------
// CLASS
//-----------------------------------------------------------------------------------------------------------------------------------
/**
開啟導航事件
 */
class OpenNavigation : Fragment(), ServletInterface {

    //-----------------------------------------------------------------------------------------------------------------------------------
    // SOURCE
    //-----------------------------------------------------------------------------------------------------------------------------------
    val gson = Gson()
    /**
     * 收到事件
     */
    override fun onServer(request: ServerRequest) {

        val dictionary = gson.fromJson(request.pars, Map::class.java) as MutableMap<String, Any>
        when (dictionary.containsKey("data")) {
            true -> {
                try {

                    val data = dictionary["data"] as String
                    val parameter = gson.fromJson(data, Parameter::class.java)
                    val apps = this.availableApps()
                    // The strings are converted here, so a value like "abc" throws
                    // NumberFormatException inside the try and yields the 400 reply, while "25.03"
                    // becomes 25.03.
                    this.showList(apps,parameter.latitude.toDouble(),parameter.longitude.toDouble())
                }
                catch (e: Exception) {
                    val dictionary = mutableMapOf<String, Any>()
                    dictionary["status"] = 400
                    request.callback.onResponse(gson.toJson(dictionary))
                }
            }
            else -> {
                request.callback.onResponse(gson.toJson(mapOf("status" to 400)))
            }
        }
    }

    /**
    適用的導航清單
     */
    private val adaptationlists = arrayOf(
        "com.google.android.apps.maps"
    )

    /**
     * 取得活動中兼容的軟體
     */
    fun availableApps(): ArrayList<String> {

        // Throws if the fragment is not attached, and onServer's catch turns that into a 400
        // reply.
        val packageManager = activity!!.packageManager
        var packageinfos = packageManager.getInstalledPackages(0)
        var packageNames: MutableList<String> = mutableListOf<String>()
        for (index in 0 until packageinfos.size) {
            val packageName = packageinfos[index].packageName
            packageNames.add(packageName)
        }
        // The filter runs over adaptationlists rather than the installed list, so the result keeps
        // adaptationlists order and holds at most one item per entry.
        var intersection = adaptationlists.filter { packageNames.contains(it) }
        return intersection.toCollection(ArrayList())
    }

    /**
     * 顯示清單
     */
    private fun showList(apps: ArrayList<String>, latitude: Double, longitude: Double) {

        // Maps package names to the labels shown in the chooser. The tap handler below switches on
        // the label text, so the Google entry here must match its "谷歌地圖" branch.
        val dictionary = mapOf<String,String>(
            Pair("com.baidu.BaiduMap","百度地圖"),
            Pair("com.autonavi.minimap","高德地圖"),
            Pair("com.google.android.apps.maps","谷歌地圖")
        )
        // Example: with Google Maps installed, apps is ["com.google.android.apps.maps"] and
        // available is ["谷歌地圖"]; with none installed, available is empty and the error dialog is
        // shown.
        val available = apps.map { dictionary[it] }
        if(available.size == 0) {

            AlertDialog.Builder(this.activity!!)
                .setIcon(R.mipmap.seven_five_nine_axinwu)
                .setTitle("錯誤")
                .setMessage("請安裝至少一款導航軟件（百度地圖、谷歌地圖、高德地圖）")
                .setPositiveButton("確定") { dialog, which ->

                    dialog.dismiss()
                }
                .create()
                .show()
        }
        else {

            AlertDialog.Builder(this.activity!!)
                .setIcon(R.mipmap.seven_five_nine_axinwu)
                .setTitle("選擇導航的軟件")
                .setItems(available.toTypedArray()) { dialog, index ->

                    Toast.makeText(this.activity!!, "你点击的内容为： " + available[index], Toast.LENGTH_LONG).show()
                    // Only the Google Maps label starts navigation; any other label gets just the
                    // toast above.
                    when(available[index]) {
                        "谷歌地圖" -> {

                            // Latitude comes first: latitude 25.03 and longitude 121.56 give
                            // "google.navigation:q=25.03,121.56".
                            val uri = Uri.parse("google.navigation:q="+latitude+","+longitude)
                            val intent = Intent(Intent.ACTION_VIEW,uri)
                            // Restricting the intent to the Google Maps package keeps other apps
                            // from handling the google.navigation URI.
                            intent.setPackage("com.google.android.apps.maps")
                            this.activity!!.startActivity(intent)
                        }
                    }
                }
                .create()
                .show()
        }
    }

    /**
     * Gson fills these String fields from either JSON strings or JSON numbers, and onServer
     * converts them to Double.
     */
    private data class Parameter (val longitude: String,val latitude: String)
}
