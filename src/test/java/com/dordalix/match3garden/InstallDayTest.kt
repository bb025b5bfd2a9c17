/*
 * Exercises install-day acquisition tracking. Each test seeds AppDataStore as if the app had been
 * installed today with some sessions and ads already counted, then launches and waits for the
 * background counters and milestone events. Reads and writes go through runBlocking because the
 * AppDataStore calls run in a coroutine.
 */
package com.dordalix.match3garden

import com.dordalix.match3garden.data.AppDataStore
import com.dordalix.match3garden.tracking.UserAcquisitionKeys
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class InstallDayTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun stored(key: UserAcquisitionKeys) = runBlocking { AppDataStore.getInt(app, key, 0) }

    // The app was installed today and has counted these so far.
    private fun installedToday(sessions: Int, ads: Int) = runBlocking {
        // Storing today's date in dd-MM-yyyy format makes the app treat this launch as falling on
        // the install day.
        AppDataStore.save(app, UserAcquisitionKeys.INSTALL_DAY, SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Date()))
        AppDataStore.save(app, UserAcquisitionKeys.INSTALL_DAY_SESSIONS, sessions)
        AppDataStore.save(app, UserAcquisitionKeys.INSTALL_DAY_ADS_WATCHED, ads)
    }

    @Test
    fun fifthSessionOnTheInstallDaySendsItsMilestone() {
        // Four earlier sessions plus this launch make five, which fires day_one_05_sessions with
        // its Adjust token.
        installedToday(sessions = 4, ads = 0)
        launch()
        waitUntil("the milestone") { trackedEvents().any { "event=day_one_05_sessions" in it && "adjust_token=saewlj" in it } }
        waitUntil("the session to be counted") { stored(UserAcquisitionKeys.INSTALL_DAY_SESSIONS) == 5 }
    }

    @Test
    fun adsWatchedOnTheInstallDayAreCounted() {
        installedToday(sessions = 0, ads = 4)
        launch()
        // Waiting for the session count to reach 1 ensures install-day tracking has started before
        // any ad is shown.
        waitUntil("install-day tracking") { stored(UserAcquisitionKeys.INSTALL_DAY_SESSIONS) == 1 }

        val ad = JSONObject().put("type", "interstitial").put("id", "ca-app-pub-0000000000000000/0000000000")
        callAsync("Ad.loadAd", ad)
        callAsync("Ad.showAd", ad)
        // Four stored ads plus the one just shown give 5, which triggers the day_one_5_ads_played
        // milestone.
        waitUntil("the ad to be counted") { stored(UserAcquisitionKeys.INSTALL_DAY_ADS_WATCHED) == 5 }
        waitUntil("the milestone") { trackedEvents().any { "event=day_one_5_ads_played" in it } }
    }

    @Test
    fun playTimeCountsEachSecondOnceAfterABriefPause() {
        installedToday(sessions = 0, ads = 0)
        // Time played starts at zero, so the stored value after the loop measures only this run.
        runBlocking { AppDataStore.save(app, UserAcquisitionKeys.INSTALL_DAY_TIME_PLAYED, 0) }
        launch()
        waitUntil("install-day tracking") { stored(UserAcquisitionKeys.INSTALL_DAY_SESSIONS) == 1 }

        // the player looks away for a moment, then plays on for ten seconds
        controller.pause().resume()
        // Each step advances the main looper one second and sleeps briefly so the background
        // counting can keep up.
        repeat(10) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            Thread.sleep(50)
        }
        Thread.sleep(300)
        val played = stored(UserAcquisitionKeys.INSTALL_DAY_TIME_PLAYED)
        // The range allows for timing jitter around the ten seconds played; counting each second
        // twice would push the total past 15.
        assertTrue("$played", played in 5..15)
    }
}
