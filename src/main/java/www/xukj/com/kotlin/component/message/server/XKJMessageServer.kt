/*
 * Runs as an Android service that keeps two Netty TCP links, one to the IM port and one to the NM
 * port, on one shared event loop, and reopens a link 1000 ms after it closes by scheduling a task
 * on a shared Timer. Host, ports and device id come from the first start or bind intent, and TLS
 * comes from the config.properties asset, so one of those calls must run before any connect. A
 * bound client drives the IM link through ServerHandler: register opens it, unregister closes it
 * and stops its retries, and sync writes a framed request. Two receivers pass IM broadcasts to
 * that client and turn NM broadcasts into notifications.
 */
package www.xukj.com.kotlin.component.message.server

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import android.widget.RemoteViews

import com.google.gson.Gson

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.ChannelPipeline
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.ssl.SslContextBuilder
import io.netty.channel.ChannelFuture

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Properties
import java.util.Timer
import java.util.TimerTask

import javax.net.ssl.SSLException

import kotlin.random.Random

import www.xukj.com.kotlin.ContentActivity
import www.xukj.com.kotlin.R

class XKJMessageServer : Service() {
    /**
     * One timer thread runs every reconnect task and the first connectNm call, so NM connects
     * never overlap each other; it is cancelled in onDestroy.
     */
    private val timer: Timer = Timer()
    var clientmessager: Messenger? = null
    /**
     * Only the IM reconnect task checks this flag, and only register and unregister change it; the
     * NM link retries with no such gate.
     */
    var canreconnect:Boolean = false
    /**
     * A non-null channel means a connect is in progress or the link is open, and the connect
     * methods do nothing while it is set; the close listeners reset it.
     */
    var imchannel: Channel? = null
    var nmchannel: Channel? = null
    var istls: Boolean = false
    var host: String? = null
    /**
     * IM port, parsed from a string extra when host is first set; the initializer reads it again
     * for the TLS handler.
     */
    var import: Int = 0
    var nmport: Int = 0
    var deviceid: String? = null
    val gson: Gson = Gson()
    /**
     * Both bootstraps share this group, so shutting it down in onDestroy ends both links at once.
     */
    var eventloop: NioEventLoopGroup = NioEventLoopGroup()
    /**
     * Configured on the first connect only and then reused for every reconnect.
     */
    private val imbootstrap: Bootstrap = Bootstrap()
    private val nmbootstrap: Bootstrap = Bootstrap()
    /**
     * Its binder is what onBind returns, so every client message reaches ServerHandler.
     */
    private val servermessager: Messenger = Messenger(ServerHandler())

    //服务端消息处理
    @SuppressLint("HandlerLeak")
    inner class ServerHandler : Handler(Looper.myLooper()!!) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // connectIm is a no-op if a link already exists, so a repeated register only
                // replaces the stored reply Messenger.
                CLIENT_REGISTER -> {
                    //保存客户端Messenger
                    clientmessager = msg.replyTo
                    canreconnect = true
                    connectIm()
                }
                CLIENT_UNREGISTER -> {
                    clientmessager = null
                    //客户端注销,不再自动重连
                    canreconnect = false
                    // Closing fires the close listener, which still schedules ImReconnectTask;
                    // because canreconnect is already false, that task does nothing.
                    if(imchannel != null) {
                        imchannel!!.close()
                        imchannel = null
                    }
                }
                CLIENT_SYN_MSG -> {
                    val data: Bundle = msg.data
                    // A missing channelid or msgid throws here, so both extras are required.
                    val channelid = data.getString("channelid")!!
                    val msgid = data.getString("msgid")!!
                    val imMsgToServer = ImMessageToServer(channelid = channelid, msgid = msgid)
                    val body = gson.toJson(imMsgToServer)
                    // Frame is a 4-byte big-endian length of the UTF-8 body followed by the JSON
                    // body. For example, a 20-character ASCII body gives a 24-byte buffer starting
                    // 00 00 00 14.
                    val byteBuffer: ByteBuffer = ByteBuffer.allocate(body.toByteArray().size + 4)
                    byteBuffer.order(ByteOrder.BIG_ENDIAN)
                    byteBuffer.putInt(body.toByteArray().size)
                    byteBuffer.put(body.toByteArray())
                    // Copies the array into a Netty buffer, and writeAndFlush takes ownership of
                    // that buffer.
                    val buf: ByteBuf = Unpooled.copiedBuffer(byteBuffer.array())
                    // With no active IM channel the sync message is dropped, not queued.
                    // Read once: the event loop may clear the field when the link drops.
                    val channel = imchannel
                    if(channel != null) {
                        // A channel that is still connecting is not active yet, so a sync sent
                        // during a connect is dropped too.
                        if(channel.isActive){
                            channel.writeAndFlush(buf)
                        }
                    }
                }
            }
        }
    }

    //im断线重连定时任务类
    private class ImReconnectTask(private val server: XKJMessageServer) : TimerTask() {
        /**
         * Runs on the timer thread. A register that lands between the close and this run lets the
         * retry go ahead.
         */
        override fun run() {
            Log.d("XKJMessageServer","IM重新连接");
            if(server.canreconnect) {
               server.connectIm()
            }
        }
    }

    //nm断线重连定时任务类
    private class NmReconnectTask(private val server: XKJMessageServer) : TimerTask() {
        override fun run() {
            Log.d("XKJMessageServer","NM重新连接");
            // No flag is checked, so NM retries go on every second for as long as the server is
            // unreachable, until the timer is cancelled.
            server.connectNm()
        }
    }

    /**
     * Registers both receivers as not exported on Android 8.0 and later, so only broadcasts sent
     * from inside the app reach them.
     */
    override fun onCreate() {
        super.onCreate()
        val imfilter: IntentFilter = IntentFilter()
        imfilter.addAction(ImMessageBroadcast)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(
                imreceiver,
                imfilter,
                RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(imreceiver, imfilter)
        }

        val nmfilter: IntentFilter = IntentFilter()
        nmfilter.addAction(NmMessageBroadcast)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(
                nmreceiver,
                nmfilter,
                RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(nmreceiver, nmfilter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // No reconnect is scheduled or run once the service is gone.
        timer.cancel()
        eventloop.shutdownGracefully()
        unregisterReceiver(imreceiver)
        unregisterReceiver(nmreceiver)
    }
    /**
     * Builds the bootstrap once, then starts an asynchronous connect. The initializer runs for
     * each new channel and reads istls, host and import at that time. The SSL handler goes first
     * in the pipeline, so CommonHandler and ImHandler see plain bytes.
     */
    fun connectIm() {
        if (imchannel == null) {
            if (imbootstrap.config().group() == null) {
                imbootstrap.group(eventloop)
                    .channel(NioSocketChannel::class.java)
                    .option(ChannelOption.SO_TIMEOUT, 10)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .handler(object : ChannelInitializer<NioSocketChannel>() {
                        @Throws(SSLException::class)
                        override fun initChannel(ch: NioSocketChannel?) {
                            val pipeline: ChannelPipeline = ch!!.pipeline()
                            if (istls) {
                                pipeline.addLast(
                                    "ssl",
                                    SslContextBuilder.forClient()
                                        .build().newHandler(ch!!.alloc(), host, import)
                                )
                            }
                            pipeline.addLast(CommonHandler())
                            pipeline.addLast(ImHandler(deviceid, applicationContext))
                        }
                    })
            }
            // connect returns at once with the channel; a failure appears later as the channel
            // closing, not as an exception here.
            val future: ChannelFuture = imbootstrap.connect(host, import)
            imchannel = future.channel()
            // A failed connect also closes the channel, so this listener handles both dropped
            // links and failed attempts. It clears the field first (unless a newer channel already
            // holds it) so that connectIm will open a new channel, then retries after 1000 ms.
            imchannel!!.closeFuture().addListener {
                if (imchannel === future.channel()) imchannel = null
                timer.schedule(
                    ImReconnectTask(
                        this
                    ), 1000L
                )
            }
        }
    }
    /**
     * Same as connectIm, but for the NM port with NmHandler; it is called only from timer tasks.
     */
    fun connectNm() {
        if (nmchannel == null) {
            if (nmbootstrap.config().group() == null) {
                nmbootstrap.group(eventloop)
                    .channel(NioSocketChannel::class.java)
                    .option(ChannelOption.SO_TIMEOUT, 10)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .handler(object : ChannelInitializer<NioSocketChannel>() {
                        @Throws(SSLException::class)
                        override fun initChannel(ch: NioSocketChannel?) {
                            val pipeline: ChannelPipeline = ch!!.pipeline()
                            if (istls) {
                                pipeline.addLast(
                                    "ssl",
                                    SslContextBuilder.forClient()
                                        .build().newHandler(ch!!.alloc(), host, nmport)
                                )
                            }
                            pipeline.addLast(CommonHandler())
                            pipeline.addLast(NmHandler(deviceid, applicationContext))
                        }
                    })
            }
            val future: ChannelFuture = nmbootstrap.connect(host, nmport)
            nmchannel = future.channel()
            // Clears the field without checking which channel it holds; that works only because
            // connectNm runs solely on the timer thread and never while a channel is set.
            nmchannel!!.closeFuture().addListener {
                nmchannel = null
                timer.schedule(
                    NmReconnectTask(
                        this
                    ), 1000L
                )
            }
        }
    }

    //服务端广播处理方法
    private val imreceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Extras are required; an intent without them throws.
            val bundle:Bundle = intent!!.extras!!
            // With no registered client the IM broadcast is dropped; otherwise the whole extras
            // bundle goes to the client unchanged.
            if(clientmessager != null){
                val msg:Message = Message.obtain()
                msg.what = SERVER_SEND_MSG
                msg.data = bundle
                clientmessager!!.send(msg)
            }
        }
    }

    //服务端广播处理方法
    private val nmreceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val bundle:Bundle = intent!!.extras!!
            // The extra holds JSON; only its title is shown, while the raw string is passed to
            // ContentActivity.
            val data = bundle.getString("NmMessageBroadcast")!!
            val nmMessageFromServer = gson.fromJson(data,NmMessageFromServer::class.java)
            val views = RemoteViews(packageName,R.layout.notify_content)
            //创建通知
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {    //8.0以上必须创建消息通道
                val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                val notificationManager = context!!.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
                val builder = Notification.Builder(context, CHANNEL_ID)
                views.setTextViewText(R.id.title,nmMessageFromServer.title)
                views.setTextViewText(R.id.content,nmMessageFromServer.title)
                builder.setCustomContentView(views)
                builder.setAutoCancel(true)
                builder.setSmallIcon(R.mipmap.seven_five_nine_axinwu)
                //添加打开功能
                val notifyIntent = Intent()
                // The explicit class decides the target activity; the action only labels where the
                // intent came from.
                notifyIntent.setAction(XKJMessageServer::class.java.name)
                notifyIntent.setClass(this@XKJMessageServer,ContentActivity::class.java)
                val bundle = Bundle()
                bundle.putString("NOTIFICATIONINTERRUPT",data)
                notifyIntent.putExtras(bundle)
                val id = Random.nextInt()
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        id,
                        notifyIntent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
                // The notification id is random, so each message adds a new notification instead
                // of replacing the last one; as the request code it keeps each message's intent.
                notificationManager.notify(id, builder.build())
            } else {    //8.0以下不设置通道
                val builder = Notification.Builder(context)
                views.setTextViewText(R.id.title,nmMessageFromServer.title)
                views.setTextViewText(R.id.content,nmMessageFromServer.title)
                // Android 7.0 and later take the custom view through setCustomContentView; older
                // versions use setContent.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setCustomContentView(views)
                } else {
                    builder.setContent(views)
                }
                builder.setSmallIcon(R.mipmap.seven_five_nine_axinwu)
                builder.setAutoCancel(true)
                // Below 8.0 the sound is set per notification; on 8.0 and later it comes from the
                // channel's default importance.
                builder.setDefaults(Notification.DEFAULT_SOUND)
                val notificationManager = context!!.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                //添加打开功能
                val notifyIntent = Intent()
                notifyIntent.setAction(XKJMessageServer::class.java.name)
                notifyIntent.setClass(this@XKJMessageServer,ContentActivity::class.java)
                val bundle = Bundle()
                bundle.putString("NOTIFICATIONINTERRUPT",data)
                notifyIntent.putExtras(bundle)
                val id = Random.nextInt()
                builder.setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        id,
                        notifyIntent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                )
                notificationManager.notify(id, builder.build())
            }
        }
    }

    /**
     * Setup runs only while host is null, so later start intents cannot change host, ports or TLS.
     * START_REDELIVER_INTENT has the system resend the last intent after a restart, which sets
     * them up again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //无论如何第一次参数冲intent获取
        if(host == null) {
            host = intent!!.extras!!.getString("MESSAGE_HOST")!!
            deviceid = intent.extras!!.getString("DEVICEID")!!
            import = intent.extras!!.getString("MESSAGE_IM_PORT")!!.toInt()
            nmport = intent.extras!!.getString("MESSAGE_NM_PORT")!!.toInt()
            val properties: Properties = Properties()
            applicationContext.assets.open("config.properties").use { properties.load(it) }
            // getValue throws if the tls key is absent; only the exact, case-sensitive string
            // "true" turns TLS on.
            istls = (properties.getValue("tls") as String).compareTo("true") == 0
        }
        //连接推送服务器
        timer.schedule(
            object : TimerTask() {
                override fun run() {
                    connectNm()
                }
            },0)
        return START_REDELIVER_INTENT
    }

    /**
     * Same one-time setup as onStartCommand, because a client may bind without starting the
     * service first; the returned binder routes to ServerHandler.
     */
    override fun onBind(intent: Intent): IBinder {
        if(host == null) {
            host = intent.extras!!.getString("MESSAGE_HOST")!!
            deviceid = intent.extras!!.getString("DEVICEID")!!
            import = intent.extras!!.getString("MESSAGE_IM_PORT")!!.toInt()
            nmport = intent.extras!!.getString("MESSAGE_NM_PORT")!!.toInt()
            val properties: Properties = Properties()
            applicationContext.assets.open("config.properties").use { properties.load(it) }
            istls = (properties.getValue("tls") as String).compareTo("true") == 0
        }
        //连接推送服务器
        timer.schedule(
            object : TimerTask() {
                override fun run() {
                    connectNm()
                }
            },0)
        return servermessager.binder
    }
}
