/*
 * A headless Fragment that links its activity to the XKJMessageServer service through Messenger
 * IPC and turns the server's pushed messages into app broadcasts. onResume either registers again
 * over an existing server messenger or starts and binds the service, passing DEVICEID,
 * MESSAGE_HOST and both port settings read from the fragment tagged "XKJEnvironment". Once the
 * connection arrives, conn registers clientmessenger as the reply channel. onPause unregisters,
 * and onDestroy unbinds. servermessenger is the state shared by these callbacks and by
 * SynImMessage: it stays null until the service connects.
 */
package www.xukj.com.kotlin.component.message

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import androidx.fragment.app.Fragment
import www.xukj.com.kotlin.component.environment.XKJEnvironment
import www.xukj.com.kotlin.component.message.server.CLIENT_REGISTER
import www.xukj.com.kotlin.component.message.server.CLIENT_SYN_MSG
import www.xukj.com.kotlin.component.message.server.CLIENT_UNREGISTER
import www.xukj.com.kotlin.component.message.server.SERVER_SEND_MSG
import www.xukj.com.kotlin.component.message.server.XKJMessageServer
import www.xukj.com.kotlin.component.notification.sendXKJOrderedBroadcast

class XKJMessage : Fragment() {
    /**
     * Set only in onServiceConnected; while it is null, onResume binds, onPause sends nothing and
     * SynImMessage does nothing.
     */
    private var servermessenger: Messenger? = null
    /**
     * Wraps XKJHandler; created in onCreate so it already exists when onResume binds and conn
     * sends it as replyTo.
     */
    private var clientmessenger: Messenger? = null
    /**
     * True from onResume until onPause; onCreate reads it before onResume has run.
     */
    private var frontground: Boolean = false
    /**
     * Connecting sends CLIENT_REGISTER with replyTo set, giving the server the messenger to reply
     * to; onResume sends the same message when already bound.
     */
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            servermessenger = Messenger(service)
            val msg: Message = Message.obtain()
            msg.what = CLIENT_REGISTER
            msg.replyTo = clientmessenger
            servermessenger?.send(msg)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.e("XKJMessage", "bind disconnect")
            // Losing the service connection ends the hosting activity.
            activity?.finish()
        }
    }

    /**
     * Turns a SERVER_SEND_MSG message into an ordered "IMMESSAGEINTERRUPT" broadcast that carries
     * the same JSON string under the key "IMMESSAGEINTERRUPT".
     */
    class XKJHandler(private val content: Context) : Handler() {
        override fun handleMessage(msg: Message) {
            // Any other what code is only logged and dropped.
            if (msg.what == SERVER_SEND_MSG)
            {
                val bundle = msg.data
                // The !! makes a SERVER_SEND_MSG message without "ImMessageBroadcast" throw on the
                // main thread.
                val message = bundle.getString("ImMessageBroadcast")!!
                Log.d("XKJMessage", message)
                val msgbundle = Bundle()
                msgbundle.putString("IMMESSAGEINTERRUPT",bundle.getString("ImMessageBroadcast"))
                val broadcastintent = Intent("IMMESSAGEINTERRUPT")
                broadcastintent.putExtras(msgbundle)
                sendXKJOrderedBroadcast(content, broadcastintent)
            }
            else{
                Log.d("XKJMessage", "忽略其他消息")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handler() with no Looper argument binds to the calling thread's Looper, which in
        // onCreate is the main thread, so handleMessage runs there.
        val handler = XKJHandler(activity!!)
        clientmessenger = Messenger(handler)
        if(frontground)
        {
            val intent = Intent()
            intent.setClass(activity!!, XKJMessageServer::class.java)
            val bundle = Bundle()
            // The cast throws if no fragment is registered under the tag "XKJEnvironment", so that
            // fragment must be added before this one starts.
            val env = activity!!.supportFragmentManager.findFragmentByTag("XKJEnvironment") as XKJEnvironment
            val settings = env.getValue(arrayListOf("DEVICEID", "MESSAGE_HOST", "MESSAGE_IM_PORT", "MESSAGE_NM_PORT"))
            // Each of the four settings must be present; a missing one throws on the !!.
            bundle.putString("DEVICEID", settings["DEVICEID"]!!)
            bundle.putString("MESSAGE_HOST", settings["MESSAGE_HOST"]!!)
            bundle.putString("MESSAGE_IM_PORT", settings["MESSAGE_IM_PORT"]!!)
            bundle.putString("MESSAGE_NM_PORT", settings["MESSAGE_NM_PORT"]!!)
            intent.putExtras(bundle)
            activity!!.startService(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        frontground = true

        // Already bound: resuming only registers the reply messenger again and does not start or
        // bind a second time.
        if(servermessenger != null)
        {
            val msg: Message = Message.obtain()
            msg.what = CLIENT_REGISTER
            msg.replyTo = clientmessenger
            servermessenger!!.send(msg)
        }
        else{
            val intent = Intent()
            intent.setClass(activity!!, XKJMessageServer::class.java)
            val bundle = Bundle()
            val env = activity!!.supportFragmentManager.findFragmentByTag("XKJEnvironment") as XKJEnvironment
            val settings = env.getValue(arrayListOf("DEVICEID", "MESSAGE_HOST", "MESSAGE_IM_PORT", "MESSAGE_NM_PORT"))
            bundle.putString("DEVICEID", settings["DEVICEID"]!!)
            bundle.putString("MESSAGE_HOST", settings["MESSAGE_HOST"]!!)
            bundle.putString("MESSAGE_IM_PORT", settings["MESSAGE_IM_PORT"]!!)
            bundle.putString("MESSAGE_NM_PORT", settings["MESSAGE_NM_PORT"]!!)
            intent.putExtras(bundle)
            // Starting the service as well as binding it lets it keep running after unbindService
            // in onDestroy.
            activity!!.startService(intent)

            // The bind completes asynchronously, and registration follows in
            // conn.onServiceConnected.
            activity!!.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onPause() {
        super.onPause()
        frontground = false
        if(servermessenger != null)
        {
            val msg: Message = Message.obtain()
            // CLIENT_UNREGISTER carries no replyTo and goes out only if the service is already
            // connected.
            msg.what = CLIENT_UNREGISTER
            servermessenger!!.send(msg)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the bindService call in onResume.
        activity!!.unbindService(conn)
    }

    /**
     * Asks the server (CLIENT_SYN_MSG) to sync one message; before the service connects the call
     * does nothing.
     */
    @Throws(RemoteException::class)
    public fun SynImMessage(channelid: String, msgid: String)
    {
        val msg: Message = Message.obtain()
        msg.what = CLIENT_SYN_MSG
        // The server reads the ids from the data bundle under "channelid" and "msgid".
        val bundle = Bundle()
        bundle.putString("channelid", channelid)
        bundle.putString("msgid", msgid)
        msg.data = bundle
        servermessenger?.send(msg)
    }

}
