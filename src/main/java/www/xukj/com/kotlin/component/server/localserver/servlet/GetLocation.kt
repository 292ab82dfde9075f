/*
 * Answers location requests from the local server with the device's last known latitude and
 * longitude, and caches the first fix it gets. Requests that arrive before a fix is cached wait in
 * pendingrequest. updateLocation then asks the fused location client for the last location,
 * prompts for location permissions, or answers the whole queue at once with 401 or 404. The result
 * of a permission prompt is taken from a broadcast receiver registered in onCreate, which resumes
 * the same lookup or fails the queue. Each path that answers the queue clears it afterwards.
 */
package www.xukj.com.kotlin.component.server.localserver.servlet

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import kotlin.Pair
import www.xukj.com.kotlin.component.notification.XKJBaseBroadcastReceiver
import www.xukj.com.kotlin.component.notification.registerXKJReceiver
import www.xukj.com.kotlin.component.notification.unregisterReceiver
import www.xukj.com.kotlin.component.server.ServerRequest

class GetLocation : Fragment(), ServletInterface {
    /**
     * Assigned in onCreate, so a lookup before the fragment is created would throw on this
     * lateinit field.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Stays true while the settings dialog is showing, so repeated refusals do not stack dialogs;
     * either dialog button resets it.
     */
    var isShowDialog = false
    /**
     * Records that this fragment instance has already issued a permission prompt.
     */
    var isRequested = false

    val gson = Gson()
    /**
     * Cached fix; while it is set, onServer answers from it without a new lookup.
     */
    private var location:Location ?= null
    /**
     * Shared by every lookup path; the failure listeners call it with null, so a failed task is
     * answered the same as a missing location. It posts to the UI thread before reading or
     * clearing the queue.
     */
    private val onSuccessListener = object :OnSuccessListener<Location>{
        override fun onSuccess(result: Location?) {
            if (result != null) {
                activity!!.runOnUiThread {
                    location = result

                    for(request in pendingrequest){
                        val outputMap = mutableMapOf<String, Any>()
                        outputMap["status"] = 200
                        val dataMap = mutableMapOf<String, Any>()
                        dataMap["latitude"] = location!!.latitude
                        dataMap["longitude"] = location!!.longitude
                        // The coordinates are nested as a JSON string inside "data", so clients
                        // decode the response twice.
                        outputMap["data"] = gson.toJson(dataMap)
                        request.callback.onResponse(gson.toJson(outputMap))
                    }

                    pendingrequest.clear()
                }
            }else{
                activity!!.runOnUiThread {
                    for(request in pendingrequest){
                        val outputMap = mutableMapOf<String, Any>()
                        // 404 means no location could be obtained; the queued requests are
                        // dropped, not retried.
                        outputMap["status"] = 404
                        request.callback.onResponse(gson.toJson(outputMap))
                    }

                    pendingrequest.clear()
                }
            }
        }
    }

    /**
     * Requests waiting for a fix or for the answer to a permission prompt; each is answered and
     * removed when a lookup completes or fails.
     */
    val pendingrequest = mutableListOf<ServerRequest>()

    /**
     * Expects an intent whose extras carry a "permission" string; "granted" resumes the lookup,
     * and any other value answers the queue with 401.
     */
    private val permissionNotification = object :XKJBaseBroadcastReceiver(this,"GPSPERMISSION"){
        override fun onReceive(
            intent: Intent?,
            chain: List<Pair<String, XKJBaseBroadcastReceiver>>
        ) {
            // When the fragment is detached, the broadcast is ignored and queued requests stay in
            // the queue.
            if(this@GetLocation.activity != null) {
                if (intent!!.extras!!.getString("permission") == "granted") {
                    // If either permission is still missing, nothing is answered and the queue is
                    // left until a later request calls updateLocation.
                    if (ActivityCompat.checkSelfPermission(
                            this@GetLocation.activity!!,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(
                            this@GetLocation.activity!!, Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Without Google Play services the fused client cannot serve a location,
                        // so the queue is answered with 404.
                        if (GoogleApiAvailability.getInstance()
                                .isGooglePlayServicesAvailable(this@GetLocation.activity!!) == ConnectionResult.SUCCESS
                        ) {
                            fusedLocationClient.lastLocation.addOnSuccessListener(onSuccessListener)
                                .addOnFailureListener { onSuccessListener.onSuccess(null) }
                        } else {
                            for (request in this@GetLocation.pendingrequest) {
                                val outputMap = mutableMapOf<String, Any>()
                                outputMap["status"] = 404
                                request.callback.onResponse(gson.toJson(outputMap))
                            }

                            this@GetLocation.pendingrequest.clear()
                        }
                    }
                } else {
                    for (request in this@GetLocation.pendingrequest) {
                        val outputMap = mutableMapOf<String, Any>()
                        outputMap["status"] = 401
                        request.callback.onResponse(gson.toJson(outputMap))
                    }

                    this@GetLocation.pendingrequest.clear()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver stays registered from here until onDestroy, which unregisters it.
        activity!!.registerXKJReceiver(permissionNotification)
        fusedLocationClient =
            LocationServices.getFusedLocationProviderClient(activity!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        activity!!.unregisterReceiver(permissionNotification)
    }

    /**
     * Serves the queue in one of three ways: a lookup when the permissions and Play services are
     * present, a permission prompt when the user has not yet refused, otherwise 401 plus an offer
     * to open settings. It does nothing when the fragment is detached, and requests stay queued.
     */
    private fun updateLocation(){
        if(activity != null) {
            // Before Android 6.0, permissions are granted at install time, so only Play services
            // are checked in that branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(
                        activity!!, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (GoogleApiAvailability.getInstance()
                            .isGooglePlayServicesAvailable(activity!!) == ConnectionResult.SUCCESS
                    ) {
                        fusedLocationClient.lastLocation.addOnSuccessListener(onSuccessListener)
                            .addOnFailureListener { onSuccessListener.onSuccess(null) }
                    } else {
                        for (request in pendingrequest) {
                            val outputMap = mutableMapOf<String, Any>()
                            outputMap["status"] = 404
                            request.callback.onResponse(gson.toJson(outputMap))
                        }

                        pendingrequest.clear()
                    }
                } else {
                    val PERMISSIONS_LOCATION = arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )

                    // Requests the permissions the first time, and again when the system says a
                    // rationale should be shown for both; any other case is treated as denied and
                    // answered 401.
                    if (!isRequested || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                        shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    ) {
                        isRequested = true
                        // The outcome of this prompt is not read here; the fragment waits for the
                        // GPSPERMISSION broadcast handled by permissionNotification.
                        ActivityCompat.requestPermissions(
                            activity!!,
                            PERMISSIONS_LOCATION,
                            0xFF
                        )
                    } else {
                        // Refused with no rationale pending: answer 401 now, then offer the
                        // settings screen once.
                        for (request in pendingrequest) {
                            val outputMap = mutableMapOf<String, Any>()
                            outputMap["status"] = 401
                            request.callback.onResponse(gson.toJson(outputMap))
                        }

                        pendingrequest.clear()

                        if (!isShowDialog) {
                            isShowDialog = true
                            val builder = AlertDialog.Builder(activity!!)
                            builder.setTitle("警告") // 设置标题
                            builder.setMessage("需要打開獲取位置權限，點擊確定前往設置") // 设置内容
                            builder.setCancelable(false)
                            builder.setPositiveButton(
                                "確定"
                            ) { dialog, which ->
                                val intent = Intent()
                                // Opens this app's details page in system settings, where location
                                // access can be granted by hand.
                                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                                intent.data = Uri.fromParts("package", activity!!.packageName, null)
                                startActivity(intent)
                                dialog!!.dismiss()
                                isShowDialog = false
                            }
                            builder.setNegativeButton(
                                "取消"
                            ) { dialog, which ->
                                dialog!!.dismiss()
                                isShowDialog = false
                            }
                            builder.show()
                        }
                    }
                }
            } else {
                if (GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(activity!!) == ConnectionResult.SUCCESS
                ) {
                    fusedLocationClient.lastLocation.addOnSuccessListener(onSuccessListener)
                        .addOnFailureListener { onSuccessListener.onSuccess(null) }
                } else {
                    for (request in pendingrequest) {
                        val outputMap = mutableMapOf<String, Any>()
                        outputMap["status"] = 404
                        request.callback.onResponse(gson.toJson(outputMap))
                    }

                    pendingrequest.clear()
                }
            }
        }
    }

    override fun onServer(request: ServerRequest) {
        if(location == null){
            // The request is queued before updateLocation runs, so every answering path in
            // updateLocation includes it.
            pendingrequest.add(request)
            updateLocation()
        }else {
            val outputMap = mutableMapOf<String, Any>()
            outputMap["status"] = 200
            val dataMap = mutableMapOf<String, Any>()
            dataMap["latitude"] = location!!.latitude
            dataMap["longitude"] = location!!.longitude
            outputMap["data"] = gson.toJson(dataMap)
            request.callback.onResponse(gson.toJson(outputMap))
        }
    }
}
