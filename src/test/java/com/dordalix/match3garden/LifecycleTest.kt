/*
 * Checks that lifecycle steps are logged as actions and passed to the page through callHandler,
 * and that a recreated activity restores its WebView.
 */
package com.dordalix.match3garden

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LifecycleTest : AppTest() {
    private fun lastPageCall() = shadowOf(webView).lastEvaluatedJavascript ?: ""

    @Test
    fun lifecycleIsLoggedAndPassedToThePage() {
        launch()
        // dsinit sends out the calls queued before the page was ready, so the onResume queued at
        // launch reaches the page.
        call("_dsb.dsinit")
        assertTrue(lastPageCall().contains("\"method\":\"onResume\""))

        controller.pause()
        // After dsinit, calls go straight to evaluateJavascript, so each lifecycle step becomes
        // the latest script.
        assertTrue(lastPageCall().contains("\"method\":\"onPause\""))
        controller.stop()
        assertTrue(lastPageCall().contains("\"method\":\"onStop\""))
        controller.destroy()

        val actions = logs("LogBridge")
        listOf("on_create", "on_start", "on_resume", "on_pause", "on_stop", "on_destroy").forEach {
            assertTrue(it, "Action: $it" in actions)
        }
    }

    @Test
    fun recreatedActivityRestoresTheWebViewInsteadOfReloading() {
        launch()
        val state = Bundle()
        controller.saveInstanceState(state).pause().stop().destroy()

        // Set up from the saved bundle, the new WebView neither loads a URL nor reloads, which
        // shows its state was restored.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup(state)
        assertNull(shadowOf(webView).lastLoadedUrl)
        assertEquals(0, shadowOf(webView).reloadInvocations)
    }
}
