/*
 * Checks the Main namespace. It covers a device id that survives a relaunch, hiding and showing
 * the splash screen, the two-letter locale, server time falling back to the device clock, opening
 * a URL, the EU check and the first-time-user flag.
 */
package com.dordalix.match3garden

import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.View
import com.dordalix.match3garden.data.AppDataStore
import com.dordalix.match3garden.tracking.UserAcquisitionKeys
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class MainBridgeTest : AppTest() {
    /**
     * Tears down the current activity completely before launching a fresh one, so anything that
     * persists must come from storage.
     */
    private fun relaunch() {
        controller.pause().stop().destroy()
        launch()
    }

    @Test
    fun deviceIdStaysTheSameAcrossCallsAndRestarts() {
        launch()
        val id = value("Main.getDeviceId") as String
        assertEquals(id, value("Main.getDeviceId"))
        relaunch()
        assertEquals(id, value("Main.getDeviceId"))
        assertEquals(36, id.length)
    }

    @Test
    fun splashFadesOutAndBackIn() {
        launch()
        val splash = activity.findViewById<View>(R.id.gameSplashScreen)!!
        // Closing is awaited, after which the splash is GONE rather than just transparent.
        assertEquals(true, callAsync("Main.closeSplashScreen"))
        assertEquals(View.GONE, splash.visibility)

        assertEquals(true, callAsync("Main.displaySplashScreen"))
        assertEquals(View.VISIBLE, splash.visibility)
        // Showing the splash again restores full opacity, so the alpha left by the fade-out does
        // not remain.
        assertEquals(1f, splash.alpha)
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun localeIsTheTwoLetterLanguage() {
        launch()
        assertEquals("fr", value("Main.getLocale"))
    }

    @Test
    fun serverTimeIsTheDeviceClockWhenNoNtpServerAnswers() {
        launch()
        val before = System.currentTimeMillis()
        // With no NTP answer, the time falls between the clock readings taken before and after the
        // call.
        val time = value("Main.getServerTime") as Long
        assertTrue(time in before..System.currentTimeMillis())
    }

    @Test
    fun openUrlStartsAViewIntent() {
        launch()
        call("Main.openUrl", "https://example.org/garden")
        // Robolectric records started activities instead of launching them, so the intent can be
        // inspected.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.org/garden"), started.data)
    }

    @Test
    fun euStateFollowsTheSimThenTheNetworkCountry() {
        val telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java))
        // The SIM wins when set: de over us gives true, and us over de gives false. An empty SIM
        // falls through to the network, so gb gives true. When both are empty the device locale is
        // used, and its country is outside the GDPR set here.
        for ((sim, network, inScope) in listOf(Triple("de", "us", true), Triple("us", "de", false), Triple("", "gb", true), Triple("", "", false))) {
            telephony.setSimCountryIso(sim)
            telephony.setNetworkCountryIso(network)
            launch()
            assertEquals("$sim/$network", inScope, value("Main.isEUState"))
            // Each case is torn down so that the next launch reads the new countries.
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun firstTimeUserHasWatchedNoAdsYet() {
        // With zero install-day ads stored, isFirstTimeUser should turn true once install-day
        // tracking has run, so the test waits instead of reading once.
        runBlocking { AppDataStore.save(RuntimeEnvironment.getApplication(), UserAcquisitionKeys.INSTALL_DAY_ADS_WATCHED, 0) }
        launch()
        waitUntil("install-day tracking") { value("Main.isFirstTimeUser") == true }
    }
}
