package com.dordalix.match3garden

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Log
import com.dordalix.match3garden.nativebridge.NativeWebView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.measurement.AppMeasurementService
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.provider.FirebaseInitProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part: grants what the user would, starts the Firebase provider as the system would,
 * launches MainActivity, and plays the page by calling the `_dsbridge` object of the WebView.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    /**
     * !! fails at once if the layout has no webview.
     */
    protected val webView: NativeWebView get() = activity.findViewById(R.id.webview)!!
    /**
     * JUnit makes a new instance for each test, so callback names restart at dscb1.
     */
    private var callbacks = 0

    @Before
    fun startHost() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK
        )
        // Firebase is initialised before MainActivity launches, under the provider's manifest
        // authority.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.dordalix.match3garden.firebaseinitprovider")
        // the device's network reaches the internet (the proxy and NTP settings keep tests on this machine)
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network INTERNET, so connectedToNetwork answers true.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        // the system binds the measurement service Analytics asks for; Analytics binds once a process
        val app = RuntimeEnvironment.getApplication()
        val measurement = ComponentName(app, AppMeasurementService::class.java)
        val binder = Robolectric.buildService(AppMeasurementService::class.java).create().get()
            .onBind(Intent("com.google.android.gms.measurement.START").setComponent(measurement))
        // Binds return this service's binder instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindService(measurement, binder)
        // Lets this tag's verbose and debug lines reach ShadowLog.
        ShadowLog.setLoggable("FA", Log.VERBOSE)
    }

    // Destroyed activities cancel their delayed launch work, so it cannot reach a later test; the
    // sign-ins kept for the whole process are ended, as a new process would start without them.
    @After
    fun stopHost() {
        // Tests that never launched have no controller. Ones that destroyed their own activity are
        // skipped.
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut()
        FirebaseAuth.getInstance().signOut()
    }

    protected fun launch(intent: Intent? = null): MainActivity {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    /** Calls "Namespace.method" as the page's bridge script does and returns the answer. */
    protected fun call(method: String, data: Any? = null, callback: String? = null): JSONObject {
        // JavascriptBridge is a private inner class, hence reflection and isAccessible.
        val bridge = shadowOf(webView).getJavascriptInterface("_dsbridge")
        val call = bridge.javaClass.getMethod("call", String::class.java, String::class.java)
        call.isAccessible = true
        // "data" is always present, as JSONObject.NULL when there is no value.
        val args = JSONObject().put("data", data ?: JSONObject.NULL)
        if (callback != null) args.put("_dscbstub", callback)
        // The answer is {"code":…, "data":…}, with code -1 on failure.
        return JSONObject(call.invoke(bridge, method, args.toString()) as String)
    }

    /** The value a synchronous method returns to the page. */
    protected fun value(method: String, data: Any? = null): Any? = call(method, data).opt("data")

    /** Calls an @Async method and waits until the page's callback is run with its value. */
    protected fun callAsync(method: String, data: Any? = null, whileWaiting: () -> Unit = {}): Any? {
        val callback = "dscb${++callbacks}"
        call(method, data, callback)
        // whileWaiting runs while the async work is in flight, before the looper is first idled.
        whileWaiting()
        var script = ""
        waitUntil("$method to complete") {
            // Only the most recent script is seen. A script evaluated after the callback would
            // hide it.
            script = shadowOf(webView).lastEvaluatedJavascript ?: ""
            script.startsWith("$callback(")
        }
        // "dscb1({"code":0,"data":true}.data);delete window.dscb1;" yields {"code":0,"data":true},
        // then true.
        return JSONObject(script.substring(callback.length + 1, script.indexOf(".data);"))).opt("data")
    }

    /** Runs the main looper and background work until the condition holds. */
    protected fun waitUntil(what: String, seconds: Int = 10, condition: () -> Boolean) {
        // Wall-clock deadline. Each round idles the main looper, then sleeps so background threads
        // progress.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    protected fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** What Tracking.logEvent was handed, one line an event. */
    protected fun trackedEvents(): List<String> = logs("Tracking_INTERNAL")
}
