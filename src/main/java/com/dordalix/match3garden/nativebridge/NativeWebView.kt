package com.dordalix.match3garden.nativebridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.tracking.Tracking
import org.json.JSONArray
import org.json.JSONObject

/**
 * The WebView the game runs in. The game page carries the DSBridge page script, so this view
 * speaks its protocol: the page calls "Namespace.method" through the `_dsbridge` object, and the
 * app reaches the page's handlers through callHandler.
 */
class NativeWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    /**
     * Keyed by namespace: the page's "Ad.loadAd" looks up "Ad". A name with no dot looks up the
     * namespace "".
     */
    private val javascriptObjects = HashMap<String, Any>()
    /**
     * Keyed by callbackId. An entry stays until the page reports complete=true for that id.
     */
    private val returnValueHandlers = HashMap<Int, OnReturnValue<*>>()

    // Calls made before the page said it is ready (dsinit); null once it has.
    private var pendingCalls: MutableList<JSONObject>? = ArrayList()
    /**
     * Pre-incremented, so the first call gets id 1.
     */
    private var callId = 0
    private var tracking: Tracking? = null
    private var appStateLogger: AppStateLogger? = null

    init {
        // Both the page script and the bridge need JavaScript.
        settings.javaScriptEnabled = true
        // Serves https://appassets.androidplatform.net/assets/… from the APK's assets.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .build()
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // The loader returns null for paths outside /assets/, and the WebView then loads
                // those requests itself.
                return assetLoader.shouldInterceptRequest(request.url)
            }
        }
        // The page script's own "_dsb.dsinit" and "_dsb.returnValue" go through the same name
        // lookup as the game's namespaces.
        addJavascriptObject(PageBridge(), "_dsb")
        // This is the only object the page sees directly. Namespaced objects are reached through
        // its call method.
        addJavascriptInterface(JavascriptBridge(), "_dsbridge")
    }

    fun setNativeWebContentsDebuggingEnabled(enabled: Boolean) {
        setWebContentsDebuggingEnabled(enabled)
    }

    fun setTracking(tracking: Tracking) {
        this.tracking = tracking
    }

    fun setLogging(appStateLogger: AppStateLogger) {
        this.appStateLogger = appStateLogger
    }

    fun addJavascriptObject(obj: Any, namespace: String) {
        javascriptObjects[namespace] = obj
    }

    /**
     * Calls the page's handler `method`; its answer, if a handler is given, reaches onValue.
     */
    fun callHandler(method: String, args: Array<Any?>? = null, handler: OnReturnValue<*>? = null) {
        // data is JSON text inside the JSON message, e.g. args [1, "a"] gives "data":"[1,\"a\"]".
        // Null args give "[]".
        val call = JSONObject()
            .put("method", method)
            .put("callbackId", ++callId)
            .put("data", JSONArray(args?.toList() ?: emptyList<Any?>()).toString())
        // The handler is stored before the call can leave, so an answer never finds its id
        // unknown.
        if (handler != null) {
            returnValueHandlers[callId] = handler
        }
        // Read once, so the null check and the add work on the same list.
        val queue = pendingCalls
        if (queue != null) {
            queue.add(call)
            log(LoggingEvents.CALL_ADDED_TO_MESSAGE_QUEUE, method)
        } else {
            dispatchJavascriptCall(call)
        }
    }

    // A new page must say it is ready again before calls reach it.
    override fun loadUrl(url: String) {
        log(LoggingEvents.LOAD_URL, url)
        // Calls still queued for the previous page are dropped with the old list.
        pendingCalls = ArrayList()
        super.loadUrl(url)
    }

    override fun reload() {
        log(LoggingEvents.RELOAD_WEB_VIEW)
        pendingCalls = ArrayList()
        super.reload()
    }

    override fun onPause() {
        // After dsinit the queue is null and this logs 0.
        log(LoggingEvents.ON_PAUSE_LOG_MESSAGE_QUEUE, "${pendingCalls?.size ?: 0} queued")
        super.onPause()
    }

    override fun onResume() {
        log(LoggingEvents.ON_RESUME_LOG_MESSAGE_QUEUE, "${pendingCalls?.size ?: 0} queued")
        super.onResume()
    }

    private fun dispatchJavascriptCall(call: JSONObject) {
        log(LoggingEvents.DISPATCH_JAVASCRIPT_CALL, call.getString("method"))
        // JSONObject.toString is also a valid JavaScript object literal.
        runScript("window._handleMessageFromNative($call)")
    }

    private fun runScript(script: String) {
        runOnMainThread { evaluateJavascript(script, null) }
    }

    // JavaScript interface calls arrive on a background thread; the WebView is only used on the
    // main thread.
    private fun runOnMainThread(block: () -> Unit) {
        // On the main thread the block runs at once, so it keeps its order with the caller's own
        // work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            log(LoggingEvents.RUN_ON_MAIN_THREAD)
            Handler(Looper.getMainLooper()).post(block)
        }
    }

    private fun log(event: LoggingEvents, detail: String = "") {
        Log.d(TAG, "${event.event} $detail")
        // Only the event name goes to the app logger; the detail stays in logcat.
        appStateLogger?.logAction(event.event)
    }

    /**
     * JSONObject.put with a null value removes the key, so answer(0) is {"code":0} with no "data".
     */
    private fun answer(code: Int, data: Any? = null): String {
        return JSONObject().put("code", code).put("data", data).toString()
    }

    /**
     * The object the page's bridge script calls: `call("Namespace.method", {"data": …, "_dscbstub": …})`.
     */
    private inner class JavascriptBridge {
        @JavascriptInterface
        fun call(methodName: String, argStr: String): String {
            return try {
                // argStr must be a JSON object. Anything else throws and answers code -1.
                val args = JSONObject(argStr)
                // A missing "data" becomes JSONObject.NULL, so the method always receives one
                // argument.
                val arg = args.opt("data") ?: JSONObject.NULL
                // "_dsb.dsinit" splits into namespace "_dsb" and method "dsinit" at the last dot.
                val target = javascriptObjects[methodName.substringBeforeLast('.', "")]
                // The first annotated public method with that name wins. Overloads are not told
                // apart, and a wrong argument count throws below.
                val method = target?.javaClass?.methods?.firstOrNull {
                    it.name == methodName.substringAfterLast('.') && it.isAnnotationPresent(JavascriptInterface::class.java)
                } ?: return answer(-1, "no method $methodName")

                // An @Async method takes a completion handler as its second argument. The
                // immediate answer carries no data; the value reaches the page through the
                // callback.
                if (method.isAnnotationPresent(Async::class.java)) {
                    method.invoke(target, arg, PageCallback(args.optString("_dscbstub")))
                    answer(0)
                } else {
                    answer(0, method.invoke(target, arg))
                }
            } catch (e: Exception) {
                Log.e(TAG, "call $methodName failed", e)
                // Method.invoke wraps the method's own exception, so its cause holds the real
                // message.
                answer(-1, "${e.cause ?: e}")
            }
        }
    }

    /**
     * Completes an @Async call by calling the page's callback with the value.
     */
    private inner class PageCallback(private val callback: String) : CompletionHandler<Any?> {
        override fun complete() {
            complete(null)
        }

        override fun complete(returnValue: Any?) {
            // With no "_dscbstub" in the call, optString gave "" and there is nobody to answer.
            if (callback.isEmpty()) return
            // The page reads .data of the answer, then the global callback is deleted, so later
            // completions find no callback.
            runScript("$callback(${answer(0, returnValue)}.data);delete window.$callback;")
        }
    }

    /**
     * The page script's own namespace: it says when it is ready and answers callHandler.
     */
    private inner class PageBridge {
        @JavascriptInterface
        fun dsinit(args: Any) = runOnMainThread {
            // Queued calls go out in the order they were made. After this the queue is null and
            // callHandler dispatches directly.
            pendingCalls?.forEach { dispatchJavascriptCall(it) }
            pendingCalls = null
        }

        @JavascriptInterface
        fun returnValue(args: Any) = runOnMainThread {
            // The page sends {id, complete, data}. While complete is false the handler stays
            // registered for more values.
            val value = args as JSONObject
            val id = value.getInt("id")
            val handler = if (value.getBoolean("complete")) returnValueHandlers.remove(id) else returnValueHandlers[id]
            handler?.onValue(value.opt("data"))
        }
    }

    companion object {
        private const val TAG = "NativeWebView"
    }
}
