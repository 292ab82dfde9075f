/*
 * Splash fragment that holds the launch until an update has finished and the network state is
 * neither "unknown" nor "none". While started, it listens for environment changes and for update
 * progress, completion and failure broadcasts, and in onStart it reads the current NETWORK value
 * from the XKJEnvironment fragment. Both sources feed checkNetwork, which sends
 * LAUNCHACCOMPLISHINTERRUPT once both conditions hold; the host activity answers by replacing this
 * fragment. A resource failure shows a dialog that cannot be cancelled, and its button exits the
 * process.
 */
package www.xukj.com.kotlin.component

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import www.xukj.com.kotlin.R
import www.xukj.com.kotlin.component.environment.XKJEnvironment
import www.xukj.com.kotlin.component.notification.XKJBaseBroadcastReceiver
import www.xukj.com.kotlin.component.notification.registerXKJReceiver
import www.xukj.com.kotlin.component.notification.sendXKJOrderedBroadcast
import www.xukj.com.kotlin.component.notification.unregisterReceiver
import kotlin.system.exitProcess

class LaunchFragment : Fragment() {
    private val gson = Gson()
    private var updatepercentage_textview: TextView? = null
    private var network: String? = null
    private var updatepercentage: Int = 0
    private var dialog: AlertDialog? = null
    private var update_accomplish: Boolean = false
    private val environmentInterruptHandler = object: XKJBaseBroadcastReceiver(this ,"ENVIRONMENTCHANGEINTERRUPT"){
        override fun onReceive(intent: Intent?,  chain: List<Pair<String, XKJBaseBroadcastReceiver>>){
            // The extra under the action's own name is a JSON object parsed into a Map, and only a
            // NETWORK key triggers a recheck.
            val environment = gson.fromJson(intent!!.extras!!.getString("ENVIRONMENTCHANGEINTERRUPT"), Map::class.java)
            if(environment.containsKey("NETWORK")){
                network = environment["NETWORK"] as String
                checkNetwork()
            }
            super.onReceive(intent, chain)
        }
    }
    private val updateprocessInterruptHandler = object: XKJBaseBroadcastReceiver(this, "UPDATEPROCESS"){
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>){
            val updateProcess = gson.fromJson(intent!!.extras!!.getString("UPDATEPROCESS"), Map::class.java)
            // Gson reads JSON numbers in an untyped Map as Double, hence the casts. For example,
            // current 512 and total 2048 give 0.25 × 100 = 25, shown as "25%". Anything under 1%
            // truncates to 0 and leaves the label hidden, and 0/0 gives NaN, which toInt turns
            // into 0.
            updatepercentage = (((updateProcess["current"] as Double) / (updateProcess["total"] as Double)) * 100).toInt()
            if(updatepercentage > 0){
               updatepercentage_textview!!.visibility = View.VISIBLE
               updatepercentage_textview!!.text = "${updatepercentage}%"
            }
            super.onReceive(intent, chain)
        }
    }
    private val updateAccomplishInterruptHandler = object: XKJBaseBroadcastReceiver(this, "UPDATEACCOMPLISH"){
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>){
            updatepercentage_textview!!.visibility = View.INVISIBLE
            // checkNetwork sends the launch broadcast only once this flag is set, so a network
            // report that comes first waits for this handler's own call.
            update_accomplish = true
            Log.d("LaunchFragment", "更新完畢")
            checkNetwork()
            super.onReceive(intent, chain)
        }
    }
    private val updateFailureInterruptHandler = object: XKJBaseBroadcastReceiver(this, "UPDATEFAILURE"){
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>){
            dialog = AlertDialog.Builder(requireActivity())
                    .setMessage("無法获取運行所需的必要資源文件，程式無法正確運行，請聯繫相關人員")
                    .setCancelable(false)
                    .setPositiveButton("確定") { _, _ ->
                        exitProcess(-1)
                    }
                    .create()
            dialog!!.show()
            super.onReceive(intent, chain)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_launch, container, false)
        // The receivers dereference this view with !!, which holds because they are registered in
        // onStart, after the view is created.
        updatepercentage_textview = root.findViewById<TextView>(R.id.percentage);
        return root
    }
    /**
     * Receivers are registered here and removed in onStop, so broadcasts sent while the fragment
     * is stopped are not seen.
     */
    override fun onStart() {
        super.onStart()
        environmentInterruptHandler.priority = Int.MAX_VALUE
        registerXKJReceiver(requireActivity(), environmentInterruptHandler)
        updateprocessInterruptHandler.priority = Int.MAX_VALUE
        registerXKJReceiver(requireActivity(), updateprocessInterruptHandler)
        updateAccomplishInterruptHandler.priority = Int.MAX_VALUE
        registerXKJReceiver(requireActivity(), updateAccomplishInterruptHandler)
        updateFailureInterruptHandler.priority = Int.MAX_VALUE
        registerXKJReceiver(requireActivity(), updateFailureInterruptHandler)
        (requireActivity().supportFragmentManager.findFragmentByTag("XKJEnvironment") as XKJEnvironment)
                .getValue(
                          arrayListOf("NETWORK"))
                .let{
                    // When the environment has no NETWORK value yet, this waits for an
                    // ENVIRONMENTCHANGEINTERRUPT to supply it.
                    if(it["NETWORK"] !== null){
                        network = it["NETWORK"]
                        checkNetwork()
                    }
                }
    }
    override fun onStop() {
        super.onStop()
        // Dismissed so that no dialog outlives the started state; it is rebuilt only when
        // checkNetwork or the failure handler runs again.
        if(dialog !== null){
            dialog!!.dismiss()
            dialog = null
        }
        unregisterReceiver(requireActivity(), environmentInterruptHandler)
        unregisterReceiver(requireActivity(), updateprocessInterruptHandler)
        unregisterReceiver(requireActivity(), updateAccomplishInterruptHandler)
        unregisterReceiver(requireActivity(), updateFailureInterruptHandler)
    }
    private fun checkNetwork(){
        // Retry re-runs the check with whatever value environment broadcasts have stored
        // meanwhile, and shows a new dialog if the state is still offline. A network that was
        // never reported is null and falls into the else branch.
        when(network){
            "unknown", "none" -> {
                dialog = AlertDialog.Builder(requireActivity())
                .setTitle("錯誤")
                .setMessage("無法同服務器進行通信，請確保網絡通暢。")
                .setCancelable(false)
                .setPositiveButton("重試") { _, _ ->
                    dialog!!.dismiss()
                    dialog = null
                    checkNetwork()
                }
                .create()
                dialog!!.show()
            }
            else ->  {
                if(update_accomplish){
                    val broadcast = Intent("LAUNCHACCOMPLISHINTERRUPT")
                    sendXKJOrderedBroadcast(requireActivity(), broadcast)
                    // After launch, later network changes no longer reach this fragment, so they
                    // cannot send a second launch broadcast.
                    unregisterReceiver(requireActivity(), environmentInterruptHandler)
                }
            }
        }
    }
}
