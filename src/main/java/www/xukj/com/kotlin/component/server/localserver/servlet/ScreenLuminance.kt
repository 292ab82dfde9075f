/*
 * Raises the current window's brightness to full on request and later puts back the level it had
 * before. A request whose nested "data" decodes to triger "true" saves the window's brightness
 * override and sets it to 1.0, while any other triger reapplies the saved level. The change goes
 * through the activity window's LayoutParams, so it applies to that window only and leaves the
 * system setting alone. Replies are 200 on success, 404 when the brightness step throws, and 400
 * for a missing or undecodable "data".
 */
package www.xukj.com.kotlin.component.server.localserver.servlet

import android.app.Activity
import android.content.ContentResolver
import android.os.Build
import android.util.Log
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import www.xukj.com.kotlin.component.server.ServerRequest

//-----------------------------------------------------------------------------------------
// CLASS
//-----------------------------------------------------------------------------------------
/**
螢幕亮度
 */
class ScreenLuminance : Fragment(), ServletInterface {

    //-----------------------------------------------------------------------------------------
    // PUBLIC
    //-----------------------------------------------------------------------------------------
    var requestmap: Void? = null
        private set

    val gson = Gson()
    /**
     * BRIGHTNESS_OVERRIDE_NONE is -1, which means no window override; set overrides run from 0 to
     * 1.
     */
    private var oldBrightnessValue = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
    override fun onServer(request: ServerRequest) {
        // A detached fragment returns here without parsing the request or sending a reply.
        when(this.activity) {
            null -> {}
            else -> {
                var dictionary = gson.fromJson(request.pars, MutableMap::class.java) as MutableMap<String, Any>
                var permissions = arrayOf<String>("android.permission.WRITE_SETTINGS")
                // On API 23 and later this is issued on every request, before "data" is checked,
                // and the code below continues without waiting for the result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) activity!!.requestPermissions(permissions, 1)
                when (dictionary.containsKey("data")) {
                    true -> {

                        try {

                            val parameter = gson.fromJson(dictionary["data"] as String, Parameter::class.java)
                            val contentResolver: ContentResolver = activity!!.contentResolver
                            try {

                                // The match is exact: "true" saves and raises, while "True",
                                // "false" or any other text restores.
                                when(parameter.triger) {
                                    "true" -> {             // 存儲原始亮度值
                                        // The saved value must be kept between requests, so it
                                        // lives in a field rather than a local. A second request
                                        // while at full brightness keeps the value saved first.
                                        val current = this.getScreenBrightness(activity!!)
                                        // Example: with the window at 0.4, the field becomes 0.4
                                        // and the window goes to 1.0; a later request with any
                                        // other triger sets 0.4 back.
                                        if (current != 1.0f) oldBrightnessValue = current
                                        this.setScreenBrightness(activity!!,1.0f)
                                    }
                                    else -> {
                                        // If nothing was saved yet, the window follows the system
                                        // brightness.
                                        this.setScreenBrightness(activity!!,oldBrightnessValue)
                                    }
                                }
                            }
                            catch(e: Exception) {
                                // When this inner catch fires, only the 404 reply is sent.
                                e.printStackTrace()
                                var dictionary = mutableMapOf<String, Any>()
                                dictionary["status"] = 404
                                dictionary["error"] = "can not get brightness"
                                request.callback.onResponse(gson.toJson(dictionary))
                                return
                            }

                            // Reached after either branch succeeds; the request map is cleared so
                            // only the status is sent back.
                            dictionary.clear()
                            dictionary["status"] = 200
                            request.callback.onResponse(gson.toJson(dictionary))
                        }
                        catch (e: Exception) {

                            dictionary.clear()
                            dictionary["status"] = 400
                            dictionary["error"] = "bad request"
                            request.callback.onResponse(gson.toJson(dictionary))
                        }
                    }
                    else -> {
                        dictionary.clear()
                        dictionary["status"] = 400
                        dictionary["error"] = "bad request"
                        request.callback.onResponse(gson.toJson(dictionary))
                    }
                }
            }
        }
    }

    /**
     * Logs and forwards to the Fragment default; the result is not otherwise used.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        Log.e("=======","=============")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * 設置螢幕亮度值
     *
     * @param activity      activity
     * @param brightness    設置亮度值
     */
    fun setScreenBrightness(activity: Activity, brightness: Float) {
        try {
            // Assigning the attributes back to the window is what makes the window apply the new
            // brightness.
            val lp: WindowManager.LayoutParams = activity.window.attributes
            lp.screenBrightness = brightness
            activity.window.attributes = lp
        } catch (e: java.lang.Exception) {
            // Errors here are only printed, so onServer's inner catch never sees failures from
            // this method.
            e.printStackTrace()
        }
    }

    /**
     * 獲取螢幕亮度
     *
     * @param activity      activity
     * @return              亮度值
     */
    fun getScreenBrightness(activity: Activity): Float {
        val lp: WindowManager.LayoutParams = activity.window.attributes
        // This reads the window override, not the system setting, so it returns -1 until a value
        // has been set.
        return lp.screenBrightness
    }

    /**
     * Gson reads a JSON boolean true in this field as the string "true", so both {"triger":"true"}
     * and {"triger":true} take the raising branch.
     */
    private data class Parameter (val triger: String)
}
