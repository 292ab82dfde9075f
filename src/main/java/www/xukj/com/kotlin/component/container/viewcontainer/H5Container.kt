/*
 * Hosts a local H5 page in a WebView inside a Fragment and relays app events and server calls
 * between the app and that page. Five event receivers are registered in onCreate and the
 * back-press receiver in onStart; once the page has reported load completion, each one calls the
 * page's JavaScript onEvent and hands the event on to the base receiver only when the page does
 * not return true. Events that arrive earlier are queued in pendingInterrupt and replayed by the
 * page-load-complete receiver, which also swaps the loading view for the WebView. The page calls
 * back through JsGet and JsPost, which forward requests to the XKJServer fragment and deliver
 * answers through the page's onResponse. Windows the page opens are shown in a second WebView
 * stacked over the main one.
 */
package www.xukj.com.kotlin.component.container.viewcontainer

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AbsoluteLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import java.security.cert.CertificateFactory
import kotlin.Pair
import www.xukj.com.kotlin.R
import www.xukj.com.kotlin.component.container.ContainerInterface
import www.xukj.com.kotlin.component.notification.XKJBaseBroadcastReceiver
import www.xukj.com.kotlin.component.notification.registerXKJReceiver
import www.xukj.com.kotlin.component.notification.unregisterReceiver
import www.xukj.com.kotlin.component.server.ServerRequest
import www.xukj.com.kotlin.component.server.XKJServer

/**
 * A [Fragment] that hosts the local H5 page in a [WebView] and forwards app events to it.
 */
class H5Container : Fragment() {
    /**
     * Shared by the bridge methods and the page-load receiver to parse and build JSON strings.
     */
    val gson = Gson()
    /**
     * Main page view. It is created in onCreate, kept when the fragment's view is recreated, and
     * moved into the new h5_root by onStart.
     */
    var webView: WebView? = null
    /**
     * Child window built by onCreateWindow. The page's close handler sets it back to null.
     */
    var popWebView: WebView? = null
    /**
     * Stays false until the page-load-complete broadcast arrives. Every other handler checks it to
     * decide whether to call the page now or queue the call.
     */
    var isReady = false
    /**
     * Handler calls deferred before isReady. The page-load-complete handler runs them once, in the
     * order they were added, and then clears the list.
     */
    val pendingInterrupt = mutableListOf<() -> Unit>()

    /**
     * Marks the page ready, replays queued events, and replaces the loading view with the WebView.
     * This handler does not check isReady itself.
     */
    private val pageloadcompleteInterruptHandler = object : XKJBaseBroadcastReceiver(this, "PAGELOADCOMPLETE") {
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>) {
            val bundle = intent?.extras
            val data = bundle?.getString("PAGELOADCOMPLETE")
            val params = gson.fromJson(data, MutableMap::class.java)

            // The flag is set before the queue is drained. That way each replayed handler takes
            // its ready branch instead of queuing itself again.
            isReady = true
            if (pendingInterrupt.isNotEmpty()) {
                for (pendingFunction in pendingInterrupt) {
                    pendingFunction()
                }
                // The list is cleared after the loop rather than during it, because removing items
                // from a list while iterating over it would throw.
                pendingInterrupt.clear()
            }

            // Removing all children drops the loading layout added in onCreateView, so the WebView
            // becomes the only child of h5_root.
            activity?.findViewById<ConstraintLayout>(R.id.h5_root)?.removeAllViews()
            // ConstraintSet.connect refers to views by id, so the WebView needs a fixed id before
            // constraints are built.
            webView?.id = R.id.h5webview
            activity?.findViewById<ConstraintLayout>(R.id.h5_root)?.addView(webView)
            webView?.let { webView ->
                val set = ConstraintSet().apply {
                    // All four edges are pinned to the parent with zero margin, so the page fills
                    // h5_root.
                    connect(webView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM ,0)
                    connect(webView.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT ,0)
                    connect(webView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP ,0)
                    connect(webView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT ,0)
                }
                // The constraints are applied after addView, so the WebView is already a child of
                // the layout when they take effect.
                set.applyTo(activity!!.findViewById<ConstraintLayout>(R.id.h5_root))
            }

            // The event is passed on only after the view swap is done.
            super.onReceive(intent, chain)
        }
    }
    /**
     * On back press, an open pop-up is closed first. Otherwise the page is asked whether it
     * handles the key itself.
     */
    private val backpressInterruptHandler = object : XKJBaseBroadcastReceiver(this, "BACKPRESSINTERRUPT") {
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>) {
            if ((context as H5Container).isReady) {
                val constraintLayout = (activity?.findViewById<ConstraintLayout>(R.id.h5_root))!!
                // More than one child means popWebView sits above the main view (WebView plus
                // pop-up is two). In that case the back press only removes the pop-up and shows
                // the main page again.
                if (constraintLayout.childCount > 1) {
                    activity?.findViewById<ConstraintLayout>(R.id.h5_root)?.removeView(popWebView)
                    webView?.visibility = WebView.VISIBLE
                } else {
                    Log.d("H5Container", "onEvent('backpress');")
                    // The hand-on step is held in a lambda so the asynchronous evaluateJavascript
                    // callback can run it later.
                    val next = { super.onReceive(intent, chain) }
                    // evaluateJavascript reports the script's result as a JSON string, so only a
                    // JavaScript true gives "true". Any other result, including null or undefined,
                    // lets the event continue down the chain.
                    webView?.evaluateJavascript("onEvent('backpress');") {
                        if (it == "true") {
                            Log.d("H5Container", "回退事件已经被H5页面消耗掉")
                        } else {
                            next()
                        }
                    }
                }
            } else {
                // Before the page is ready, the whole call is queued with its original intent and
                // chain. The page-load-complete handler replays it later.
                pendingInterrupt.add{ onReceive(intent, chain) }
            }
        }
    }
    /**
     * Instant-message event. The payload is inserted into the onEvent call unquoted, so it must
     * already be a JavaScript literal such as a JSON object.
     */
    private val immessageInterruptHandler = object : XKJBaseBroadcastReceiver(this, "IMMESSAGEINTERRUPT") {
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>) {
            if ((context as H5Container).isReady) {
                val bundle = (intent!!).extras
                val data = bundle!!.getString("IMMESSAGEINTERRUPT")
                // Example: if data is {"id":1}, the script that runs is onEvent('immsg',
                // {"id":1});
                val function = "onEvent('immsg', $data);"
                Log.d("H5Container", function)
                val next = { super.onReceive(intent, chain) }
                webView?.evaluateJavascript(function) {
                    if (it == "true") {
                        Log.d("H5Container", "即时消息已经被H5页面消耗掉")
                    } else {
                        next()
                    }
                }
            } else {
                pendingInterrupt.add{ onReceive(intent, chain) }
            }
        }
    }
    /**
     * Same flow as the instant-message handler, using the event name envchange and the extra
     * ENVIRONMENTCHANGEINTERRUPT.
     */
    private val environmentInterruptHandler = object : XKJBaseBroadcastReceiver(this, "ENVIRONMENTCHANGEINTERRUPT") {
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>) {
            if ((context as H5Container).isReady) {
                val bundle = (intent!!).extras
                val data = bundle!!.getString("ENVIRONMENTCHANGEINTERRUPT")
                val function = "onEvent('envchange', $data);"
                Log.d("H5Container", function)
                val next = { super.onReceive(intent, chain) }
                webView?.evaluateJavascript(function) {
                    if (it == "true") {
                        Log.d("H5Container", "环境变化事件已经被H5页面消耗掉")
                    } else {
                        next()
                    }
                }
            } else {
                pendingInterrupt.add{ onReceive(intent, chain) }
            }
        }
    }
    /**
     * Same flow again, using the event name nmmsg and the extra NOTIFICATIONINTERRUPT.
     */
    private val notificationInterruptHandler = object : XKJBaseBroadcastReceiver(this, "NOTIFICATIONINTERRUPT") {
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>) {
            if ((context as H5Container).isReady) {
                val next = { super.onReceive(intent, chain) }
                val bundle = (intent!!).extras
                val data = bundle!!.getString("NOTIFICATIONINTERRUPT")
                val function = "onEvent('nmmsg', $data);"
                Log.d("H5Container", function)
                webView?.evaluateJavascript(function) {
                    if (it == "true") {
                        Log.d("H5Container", "通知事件已经被H5页面消耗掉")
                    } else {
                        next()
                    }
                }
            } else {
                pendingInterrupt.add{ onReceive(intent, chain) }
            }
        }
    }
    /**
     * Passes the token extra to the page as a quoted string. The other handlers insert raw payload
     * text instead.
     */
    private val openwithurlInterruptHandler = object : XKJBaseBroadcastReceiver(this, "OPENWITHURL") {
        override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>) {
            if ((context as H5Container).isReady) {
                val next = { super.onReceive(intent, chain) }
                val bundle = (intent!!).extras
                val data = bundle!!.getString("token")
                // Escape the token so it cannot break out of the single-quoted JS string
                val escaped = data?.replace("\\", "\\\\")?.replace("'", "\\'")
                val function = "onEvent('openwithurl', '$escaped');"
                // Only the event name is logged, so the token stays out of the log.
                Log.d("H5Container", "onEvent('openwithurl');")
                webView?.evaluateJavascript(function) {
                    if (it == "true") {
                        Log.d("H5Container", "openwithurl事件已经被H5页面消耗掉")
                    } else {
                        next()
                    }
                }
            } else {
                pendingInterrupt.add{ onReceive(intent, chain) }
            }
        }
    }

    /**
     * The page calls this through the jsbridge object. JavascriptInterface calls arrive on a
     * WebView background thread, so the server call and the error reply are posted to the UI
     * thread.
     */
    @JavascriptInterface
    fun JsGet(pars: String, requestid: String) {
        try {
            // Parsing here sends malformed JSON to the catch block, which answers with status 400.
            // The request itself forwards the raw pars string.
            val params = gson.fromJson(pars, MutableMap::class.java)
            // The callback builds onResponse('<requestid>', <response>), inserting the response
            // verbatim. The page uses the request id to match the answer to its request.
            val ci = ContainerInterface { response ->
                val function = "onResponse('$requestid',${response});"
                Log.d("H5Container", function)
                webView?.evaluateJavascript(function, null)
            }
            val serverRequest = ServerRequest(pars, ci)
            // The fragment lookup and the call run later on the UI thread, outside this try block.
            // Only failures that happen before posting reach the catch.
            activity?.runOnUiThread {
                (activity?.supportFragmentManager?.findFragmentByTag("XKJServer") as XKJServer).get(serverRequest)
            }
        } catch (exception: Exception) {
            val params = mutableMapOf<String, Any?>()
            params["status"] = 400
            // The error reply takes the form onResponse('<requestid>',{"status":400}), since Gson
            // serializes the map as that object.
            val function = "onResponse('$requestid',${gson.toJson(params)})"
            Log.d("H5Container", function)
            activity?.runOnUiThread { webView?.evaluateJavascript(function, null) }
        }
    }

    /**
     * Works like JsGet but posts, and rewrites requests for the page-load-complete URL.
     */
    @JavascriptInterface
    fun JsPost(pars: String, requestid: String) {
        try {
            // The cast makes the map editable. If url is missing or is not a string, the cast
            // below throws and the page receives status 400.
            val params = gson.fromJson(pars, MutableMap::class.java) as MutableMap<String, Any>
            val ci = ContainerInterface { response ->
                val function = "onResponse('$requestid',${response});"
                Log.d("H5Container", function)
                webView?.evaluateJavascript(function, null)
            }
            // For a URL containing /pageloadcomplete, data is replaced by an empty-object string.
            // For example, {"url":".../pageloadcomplete","data":{"a":1}} is sent as
            // {"url":".../pageloadcomplete","data":"{}"}.
            if ((params["url"] as String).contains("/pageloadcomplete")) {
                val payload = gson.toJson(mutableMapOf<String, Any?>())
                params["data"] = payload
                val payloadStr = gson.toJson(params)
                val serverRequest = ServerRequest(payloadStr, ci)
                activity?.runOnUiThread {
                    (activity?.supportFragmentManager?.findFragmentByTag("XKJServer") as XKJServer).post(serverRequest)
                }
            } else {
                // All other requests forward the page's original string unchanged.
                val serverRequest = ServerRequest(pars, ci)
                activity?.runOnUiThread {
                    (activity?.supportFragmentManager?.findFragmentByTag("XKJServer") as XKJServer).post(serverRequest)
                }
            }
        } catch (exception: Exception) {
            val params = mutableMapOf<String, Any?>()
            params["status"] = 400
            val function = "onResponse('$requestid',${gson.toJson(params)});"
            Log.d("H5Container", function)
            activity?.runOnUiThread { webView?.evaluateJavascript(function, null) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handlers are registered before loadUrl, so they already exist when the page can first
        // report load completion.
        registerInterruptHandler()
        val context = activity!!

        // The WebView is built here rather than in onCreateView, so it and its loaded page outlive
        // view recreation. onStart moves it into each new layout.
        webView = WebView(context)
        webView?.let {
            it.settings.javaScriptEnabled = true
            it.settings.cacheMode = WebSettings.LOAD_DEFAULT
            it.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            it.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            it.settings.setJavaScriptCanOpenWindowsAutomatically(true)
            // Turning on multiple-window support is what routes the page's window.open calls to
            // onCreateWindow below.
            it.settings.setSupportMultipleWindows(true)
            it.setOverScrollMode(WebView.OVER_SCROLL_NEVER)
            it.settings.domStorageEnabled = true
            it.settings.loadsImagesAutomatically = true
            // Exposes this fragment to the page as window.jsbridge. Only the methods marked
            // @JavascriptInterface can be called from the page.
            it.addJavascriptInterface(this, "jsbridge")
            it.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    Log.d("H5Container", consoleMessage?.message()!!)
                    return super.onConsoleMessage(consoleMessage)
                }
                // Builds a second WebView for the new window and puts it over the main view in
                // h5_root. It is then handed back to WebView through the transport message.
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    val context = activity!!

                    popWebView = WebView(context)
                    popWebView?.id = R.id.popWebwebview
                    popWebView?.settings?.javaScriptEnabled = true
                    popWebView?.settings?.javaScriptCanOpenWindowsAutomatically = true
                    popWebView?.settings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                    popWebView?.overScrollMode = WebView.OVER_SCROLL_NEVER
                    // The popup may show any site, so it is not given the native bridge.

                    val dm = DisplayMetrics()
                    // The screen's pixel size becomes the pop-up's fixed layout size. For example,
                    // a 1080x2340 display gives a 1080x2340 view.
                    activity?.windowManager?.defaultDisplay?.getMetrics(dm)
                    val screenSizeWidth = dm.widthPixels
                    val screenSizeHeight = dm.heightPixels
                    val layoutParams = ViewGroup.LayoutParams(screenSizeWidth, screenSizeHeight)
                    popWebView?.layoutParams = layoutParams

                    val set = ConstraintSet().apply {
                        connect(popWebView!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM ,0)
                        connect(popWebView!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT ,0)
                        connect(popWebView!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP ,0)
                        connect(popWebView!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT ,0)
                    }
                    set.applyTo(activity?.findViewById<ConstraintLayout>(R.id.h5_root))
                    // addView places the pop-up as the last, topmost child. This child count is
                    // what the back-press handler tests.
                    activity?.findViewById<ConstraintLayout>(R.id.h5_root)?.addView(popWebView)
                    webView?.visibility = View.GONE

                    // A back button drawn inside the pop-up, 70 by 70 pixels at x 40, y 30.
                    // Tapping it removes the pop-up and shows the main page again, as the
                    // back-press handler does.
                    val imageView = ImageView(activity as Context)
                    imageView.setImageDrawable(activity?.resources?.getDrawable(R.drawable.title_back, null))
                    imageView.layoutParams = AbsoluteLayout.LayoutParams(70, 70, 40, 30)
                    imageView.setOnClickListener {
                        activity?.findViewById<ConstraintLayout>(R.id.h5_root)?.removeView(popWebView)
                        webView?.visibility = WebView.VISIBLE
                    }
                    popWebView?.addView(imageView)

                    popWebView?.webChromeClient =
                            object : WebChromeClient() {
                                // Runs when the pop-up's page calls window.close(). It hides and
                                // clears the pop-up, removes cookies, restores the main view, and
                                // drops the reference. CookieManager is shared by every WebView in
                                // the app, so the main page's cookies are removed too.
                                override fun onCloseWindow(window: WebView?) {
                                    Log.e("=========", "=============onCloseWindow")
                                    popWebView?.visibility = View.GONE
                                    popWebView?.clearCache(true)
                                    val cookieManager = CookieManager.getInstance()
                                    cookieManager.setAcceptCookie(true)
                                    cookieManager.removeSessionCookie()
                                    cookieManager.removeAllCookie()
                                    webView?.visibility = View.VISIBLE
                                    activity?.findViewById<ConstraintLayout>(R.id.h5_root)?.removeView(popWebView)
                                    popWebView?.loadUrl("about:blank")
                                    popWebView = null

                                    super.onCloseWindow(window)
                                }
                            }
                    // With a WebViewClient set, links clicked in the pop-up load inside it instead
                    // of being handed to another app.
                    popWebView?.webViewClient = object : WebViewClient() {
                    }

                    // The message carries a WebViewTransport. Setting the new view on it and
                    // sending the message attaches the requested window to that view.
                    val transport = resultMsg?.obj
                    (transport as WebView.WebViewTransport).setWebView(this@H5Container.popWebView)
                    resultMsg?.sendToTarget()

                    Log.e("=====", "=============onCreateWindow")

                    // Returning true tells WebView that a window was created.
                    return true;

                }
            }

            it.webViewClient = object : WebViewClient() {
                // The bundled localhost.cer asset is opened and parsed again on every certificate
                // error. Its encoded bytes are compared with those of the certificate in the
                // error.
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // The presented certificate's encoded bytes must equal the bundled certificate's.
                    val sslerr = SslCertificate.saveState(error!!.certificate).getByteArray("x509-certificate")
                    val cf = CertificateFactory.getInstance("X.509")
                    val srcCaCert = this@H5Container.context?.assets!!.open("localhost.cer").use { cf.generateCertificate(it) }
                    val trustCert = srcCaCert.encoded
                    if (sslerr contentEquals trustCert) {
                        handler!!.proceed()
                    } else {
                        handler!!.cancel()
                    }
                }
                // Error callback used on newer API levels. It logs every failure and shows a
                // blocking retry dialog only when the failing request is the main frame on host
                // localhost.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.d("H5Container", error?.description.toString())
                    } else {
                        Log.d("H5Container", error?.toString()!!)
                    }

                    // Failures of sub-resources or of other hosts are only logged.
                    if (request?.isForMainFrame!! && request.url.host == "localhost") {
                        val alertDialog = AlertDialog.Builder(activity as Context).apply {
                            setTitle("錯誤")
                            setMessage("無法同服務器進行通信，請確保網絡通暢。")
                            // The dialog cannot be cancelled, so the only way out is retry. Retry
                            // reloads the start page and may bring the dialog back.
                            setCancelable(false)
                            setPositiveButton("重試") { dialog, which ->
                                dialog.dismiss()
                                webView?.loadUrl("https://localhost:32132/index.html")
                            }
                        }
                        alertDialog.create().show()
                    }

                    super.onReceivedError(view, request, error)
                }

                // Older error callback. It matches any failing URL whose text contains localhost
                // anywhere, not only in the host.
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    Log.d("H5Container", description!!)

                    if (failingUrl!!.contains("localhost")) {
                        val alertDialog = AlertDialog.Builder(activity as Context).apply {
                            setTitle("錯誤")
                            setMessage("無法同服務器進行通信，請確保網絡通暢。")
                            setCancelable(false)
                            setPositiveButton("重試") { dialog, which ->
                                dialog.dismiss()
                                webView?.loadUrl("https://localhost:32132/index.html")
                            }
                        }
                        alertDialog.create().show()
                    }

                    super.onReceivedError(view, errorCode, description, failingUrl)
                }
            }

            it.loadUrl("https://localhost:32132/index.html")
        }
    }
    /**
     * Each new view starts with the loading layout inside h5_root. It stays until load completion
     * or onStart puts the WebView in its place.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_h5_container, container, false)

        view.findViewById<ConstraintLayout>(R.id.h5_root).addView(inflater.inflate(R.layout.fragment_loading, container, false))

        return view
    }
    /**
     * The back-press handler is registered only while the fragment is started and unregistered in
     * onStop. The other five handlers live from onCreate to onDestroy.
     */
    override fun onStart() {
        super.onStart()
        backpressInterruptHandler.apply {
            priority = Int.MAX_VALUE - 100
        }.let {
            activity?.registerXKJReceiver(it)
        }

        // Before the page is ready, the loading view stays and the page-load-complete handler
        // attaches the WebView when the page reports in.
        if (isReady) {
            // A recreated view has a new h5_root; the page leaves the old one and replaces the
            // loading view.
            if (webView?.parent !== activity?.findViewById<ConstraintLayout>(R.id.h5_root)) {
                (webView?.parent as? ViewGroup)?.removeView(webView)
                // removeAllViews drops the loading view. The WebView must be detached from its old
                // parent first, because addView throws for a view that still has one.
                activity?.findViewById<ConstraintLayout>(R.id.h5_root)?.removeAllViews()
                webView?.id = R.id.h5webview
                activity?.findViewById<ConstraintLayout>(R.id.h5_root)?.addView(webView)

                val set = ConstraintSet()
                webView?.let { webView ->
                    set.apply {
                        connect(webView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM ,0)
                        connect(webView.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT ,0)
                        connect(webView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP ,0)
                        connect(webView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT ,0)
                    }
                    // Constraints are applied again because the new h5_root holds none for the
                    // WebView's id.
                    set.applyTo(activity!!.findViewById<ConstraintLayout>(R.id.h5_root))
                }
            }
        }
    }
    override fun onStop() {
        super.onStop()
        activity?.unregisterReceiver(backpressInterruptHandler)
    }
    /**
     * Unregisters the five handlers, then swaps in a plain WebViewClient before loading a blank
     * page, so the custom error callbacks no longer fire during teardown. Both views are then
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        unRegisterInterruptHandler()
        webView?.let {
            it.webViewClient = WebViewClient()
            it.loadUrl("about:blank")
            it.destroy()
        }
        popWebView?.destroy()
    }

    /**
     * All five handlers get the priority Int.MAX_VALUE - 100, the same value onStart gives the
     * back-press handler.
     */
    private fun registerInterruptHandler() {
        pageloadcompleteInterruptHandler.apply {
            priority = Int.MAX_VALUE - 100
        }.let {
            activity?.registerXKJReceiver(it)
        }
        immessageInterruptHandler.apply {
            priority = Int.MAX_VALUE - 100
        }.let {
            activity?.registerXKJReceiver(it)
        }
        environmentInterruptHandler.apply {
            priority = Int.MAX_VALUE - 100
        }.let {
            activity?.registerXKJReceiver(it)
        }
        notificationInterruptHandler.apply {
            priority = Int.MAX_VALUE - 100
        }.let {
            activity?.registerXKJReceiver(it)
        }
        openwithurlInterruptHandler.apply {
            priority = Int.MAX_VALUE - 100
        }.let {
            activity?.registerXKJReceiver(it)
        }
    }
    /**
     * Must cover the same five handlers as registerInterruptHandler. Each call is skipped when
     * activity is null.
     */
    private fun unRegisterInterruptHandler() {
        activity?.unregisterReceiver(pageloadcompleteInterruptHandler)
        activity?.unregisterReceiver(immessageInterruptHandler)
        activity?.unregisterReceiver(environmentInterruptHandler)
        activity?.unregisterReceiver(notificationInterruptHandler)
        activity?.unregisterReceiver(openwithurlInterruptHandler)
    }
}
