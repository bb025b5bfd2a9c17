/*
 * Tests the JavaScript bridge of the app's web view. Synchronous calls answer with a JSON object
 * holding a code and data, and async calls finish by evaluating script in the page. An unknown
 * method or namespace gets a nonzero code. A handler call from native code to the page is held
 * back until the page calls _dsb.dsinit, and its answer comes back through _dsb.returnValue.
 */
package com.dordalix.match3garden

import com.dordalix.match3garden.nativebridge.OnReturnValue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NativeWebViewTest : AppTest() {
    @Test
    fun synchronousCallAnswersWithItsValue() {
        launch()
        val first = call("Main.getDeviceId")
        assertEquals(0, first.getInt("code"))
        // Comparing a second read with the first also checks that the device id stays the same
        // between calls.
        assertEquals(first.getString("data"), value("Main.getDeviceId"))
    }

    @Test
    fun asyncCallCompletesIntoThePage() {
        launch()
        assertEquals(true, callAsync("Main.closeSplashScreen"))
        // Completing the async call removes the page-side callback window.dscb1.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.endsWith("delete window.dscb1;"))
    }

    @Test
    fun unknownMethodOrNamespaceGetsAnErrorCode() {
        launch()
        assertNotEquals(0, call("Main.noSuchMethod").getInt("code"))
        assertNotEquals(0, call("Nowhere.getLocale").getInt("code"))
    }

    @Test
    fun callHandlerWaitsForThePageAndItsAnswerComesBack() {
        launch()
        val answers = mutableListOf<Any?>()
        webView.callHandler("add", arrayOf(1, 2), object : OnReturnValue<Int> {
            override fun onValue(retValue: Any?) {
                answers.add(retValue)
            }
        })
        // Before the page has initialised, no script naming the handler has been evaluated, so the
        // call is queued.
        assertTrue("add" !in (shadowOf(webView).lastEvaluatedJavascript ?: ""))

        // The page's dsinit releases the queued call as a window._handleMessageFromNative(...)
        // script.
        call("_dsb.dsinit")
        val sent = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(sent.startsWith("window._handleMessageFromNative("))
        // Strips the function wrapper to get the JSON message; its data field holds the arguments
        // serialised as a JSON array string.
        val message = JSONObject(sent.substringAfter("(").removeSuffix(")"))
        assertEquals("add", message.getString("method"))
        assertEquals("[1,2]", message.getString("data"))

        // Answering with the message's callbackId and complete true delivers data 3 to the
        // listener exactly once.
        call("_dsb.returnValue", JSONObject().put("id", message.getInt("callbackId")).put("data", 3).put("complete", true))
        assertEquals(listOf<Any?>(3), answers)
    }
}
