/*
 * Drives the Ad bridge namespace the way the page does: loading and showing interstitial and
 * rewarded ads, refusing blank ad units or a missing network, failing a show while the activity is
 * paused, and returning an empty advertising id. Loaded state is read with the synchronous
 * Ad.isAdLoaded, while loadAd and showAd are awaited through their page callbacks.
 */
package com.dordalix.match3garden

import android.net.ConnectivityManager
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class AdTest : AppTest() {
    /**
     * Builds the data object the page passes to every Ad method: the ad type and the ad unit id.
     */
    private fun ad(type: String, id: String = "ca-app-pub-0000000000000000/0000000000") = JSONObject().put("type", type).put("id", id)

    private fun loadShowAndTrack(type: String, impression: String) {
        launch()
        assertEquals(true, callAsync("Ad.loadAd", ad(type)))
        assertEquals(true, value("Ad.isAdLoaded", ad(type)))
        // an ad already loaded answers the new caller at once
        assertEquals(true, callAsync("Ad.loadAd", ad(type)))

        // Showing uses up the loaded ad, so isAdLoaded turns false right afterwards.
        assertEquals(true, callAsync("Ad.showAd", ad(type)))
        assertEquals(false, value("Ad.isAdLoaded", ad(type)))
        // An ad that is shown is tracked twice: once as a generic impression and once as a
        // type-specific one.
        assertTrue(trackedEvents().any { "event=AD_IMPRESSION" in it })
        assertTrue(trackedEvents().any { "event=$impression" in it })
        assertTrue("Action: show_${type}_ad_complete" in logs("LogBridge"))

        // The UI visibility is cleared and the main looper is then advanced 2.5 seconds. The
        // fullscreen flag coming back shows that work scheduled after the ad returns the game to
        // fullscreen.
        activity.window.decorView.systemUiVisibility = 0
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    @Test
    fun interstitialLoadsShowsAndIsTracked() = loadShowAndTrack("interstitial", "INTERSTITIAL_AD_IMPRESSION")

    @Test
    fun rewardedLoadsShowsAndIsTracked() = loadShowAndTrack("rewarded", "REWARDED_AD_IMPRESSION")

    @Test
    fun blankAdUnitOrNoNetworkAnswersFalse() {
        launch()
        // An empty unit id and a whitespace-only unit id are both refused with false.
        assertEquals(false, callAsync("Ad.loadAd", ad("rewarded", "")))
        assertEquals(false, callAsync("Ad.loadAd", ad("interstitial", " ")))

        // Once the default network is inactive, loading answers false and no ad is left loaded.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        assertEquals(false, callAsync("Ad.loadAd", ad("interstitial")))
        assertEquals(false, value("Ad.isAdLoaded", ad("interstitial")))
        // The three refused loads log only two _ad_start actions, so one refusal returns before
        // the start is logged.
        assertEquals(2, logs("LogBridge").count { it.endsWith("_ad_start") })
    }

    @Test
    fun showingWithoutALoadedAdAnswersFalse() {
        launch()
        // If loadAd was never called, showAd answers false for both types.
        assertEquals(false, callAsync("Ad.showAd", ad("interstitial")))
        assertEquals(false, callAsync("Ad.showAd", ad("rewarded")))
    }

    @Test
    fun anAdThatFailsToShowAnswersFalseAndIsDropped() {
        launch()
        for (type in listOf("interstitial", "rewarded")) {
            assertEquals(true, callAsync("Ad.loadAd", ad(type)))
            // the player leaves the game as the ad is asked for
            controller.pause()
            // Because the activity is paused, the show fails; the ad is dropped rather than kept
            // for a later show, and a show error action is logged.
            assertEquals(false, callAsync("Ad.showAd", ad(type)))
            assertEquals(false, value("Ad.isAdLoaded", ad(type)))
            assertTrue("Action: show_${type}_ad_error" in logs("LogBridge"))
            // The activity is resumed before the next type so that its load runs against a resumed
            // activity.
            controller.resume()
        }
    }

    @Test
    fun googleAdIdIsEmptyWithoutPlayServices() {
        launch()
        // Idling the main looper lets the advertising id lookup finish before its value is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("", value("Ad.getGoogleAdId"))
    }
}
