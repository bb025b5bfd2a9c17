/*
 * Checks a plain launch end to end. It covers the layout views, the game URL, immersive mode, a
 * remote-config flag, the notification permission request and Adjust's lifecycle callbacks. It
 * then makes one call into each bridge namespace, checks back handling, and waits for the delayed
 * after-launch work.
 */
package com.dordalix.match3garden

import android.Manifest
import android.app.Application
import android.view.View
import android.widget.ImageView
import com.dordalix.match3garden.config.Config
import com.dordalix.match3garden.nativebridge.NativeWebView
import com.dordalix.match3garden.tracking.AdjustLifecycleCallbacks
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test
    fun launchShowsTheGameAndRegistersEveryBridge() {
        launch()

        assertTrue(activity.findViewById<View>(R.id.mainView) != null)
        assertTrue(activity.findViewById<View>(R.id.webview) is NativeWebView)
        assertTrue(activity.findViewById<View>(R.id.gameSplashScreen) is ImageView)
        assertEquals(Config.GAME_PATH, shadowOf(webView).lastLoadedUrl)
        val immersive = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // Both the fullscreen and hide-navigation flags must be set; the mask ignores any other
        // visibility bits.
        assertEquals(immersive, activity.window.decorView.systemUiVisibility and immersive)
        assertTrue(Firebase.remoteConfig.getBoolean("IS_LOCAL_PUSH_NOTIFICATIONS_ENABLED"))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Adjust started: its session callbacks are registered on the application
        val lifecycleCallbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
            .apply { isAccessible = true }.get(activity.application) as List<*>
        assertTrue(lifecycleCallbacks.any { it is AdjustLifecycleCallbacks })

        // one call to each namespace, as the page makes it
        assertEquals("en", value("Main.getLocale"))
        assertEquals(false, value("Ad.isAdLoaded", JSONObject().put("type", "interstitial")))
        // With no saved data, a local load answers an array holding one empty object.
        assertEquals(JSONArray().put(JSONObject()).toString(), callAsync("Data.loadData", "Local").toString())
        assertEquals(false, callAsync("Purchase.initializePayments"))
        assertEquals(0, call("Notifications.cancelLocalNotifications").getInt("code"))
        assertEquals(false, value("Services.isSignedIn"))
        assertTrue(value("Tracking.getAttribution") is JSONObject)
        assertEquals(0, call("Log.logAction", "launched").getInt("code"))

        // Pressing back leaves the activity running instead of finishing it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)

        // Waits until the after-launch tasks log that their start-up timeout was reached, so the
        // delayed work runs before teardown.
        waitUntil("the after-launch tasks") { "TIMEOUT was reached: Start Up" in logs("AfterLaunchTasks") }
    }
}
