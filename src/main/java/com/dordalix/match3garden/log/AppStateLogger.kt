/*
 * Observes a lifecycle owner and reports each lifecycle event to the LogBridge as a LogActions
 * string. On resume, pause and stop it also calls the handler of the same name on the
 * NativeWebView. addLogBridge and addWebView must run before events arrive, because both fields
 * are lateinit and reading an unset one throws.
 */
package com.dordalix.match3garden.log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.dordalix.match3garden.bridges.LogBridge
import com.dordalix.match3garden.nativebridge.NativeWebView

class AppStateLogger : DefaultLifecycleObserver {

    private lateinit var webView: NativeWebView
    private lateinit var logBridge: LogBridge

    fun logAction(action: String){
        logBridge.logAction(action)
    }

    override fun onCreate(owner: LifecycleOwner) {
        logBridge.logAction(LogActions.OnCreate.action)
    }

    override fun onStart(owner: LifecycleOwner) {
        logBridge.logAction(LogActions.OnStart.action)
    }

    override fun onResume(owner: LifecycleOwner) {
        logBridge.logAction(LogActions.OnResume.action)
        // Only resume, pause and stop touch the web view, so create, start and destroy work
        // without addWebView having been called.
        webView.callHandler("onResume")
    }

    override fun onPause(owner: LifecycleOwner) {
        logBridge.logAction(LogActions.OnPause.action)
        webView.callHandler("onPause")
    }

    override fun onStop(owner: LifecycleOwner) {
        logBridge.logAction(LogActions.OnStop.action)
        webView.callHandler("onStop")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        logBridge.logAction(LogActions.OnDestroy.action)
    }

    fun addWebView(webView: NativeWebView) {
        this.webView = webView
    }

    fun addLogBridge(logBridge: LogBridge){
        this.logBridge = logBridge
    }
}
