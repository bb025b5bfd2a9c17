/*
 * Checks the Log namespace: logAction writes an Action line under the LogBridge tag, and
 * setCustomKey turns a JSON object's entries into Crashlytics custom keys. Those keys are read
 * back through reflection.
 */
package com.dordalix.match3garden

import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LogTest : AppTest() {
    // Crashlytics keeps its custom keys out of reach: core -> controller -> user metadata.
    private fun crashlyticsKeys(): Map<String, String> {
        // Reads a private field by name, making it accessible first.
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val controller = FirebaseCrashlytics.getInstance().field("core").field("controller")
        // getUserMetadata is not public, so it is made accessible before it is invoked.
        val metadata = controller.javaClass.getDeclaredMethod("getUserMetadata").apply { isAccessible = true }.invoke(controller)
        @Suppress("UNCHECKED_CAST")
        return metadata.javaClass.getMethod("getCustomKeys").invoke(metadata) as Map<String, String>
    }

    @Test
    fun actionsAndCustomKeysReachCrashlytics() {
        launch()
        call("Log.logAction", "level_started")
        assertTrue("Action: level_started" in logs("LogBridge"))

        call("Log.setCustomKey", JSONObject().put("log_level", 3).put("log_vip", true).put("log_name", "Rose").put("log_ratio", 0.5))
        // The keys arrive asynchronously, so the test waits for them; Crashlytics stores each
        // value as a string.
        waitUntil("the custom keys") { crashlyticsKeys().keys.containsAll(listOf("log_level", "log_vip", "log_name")) }
        assertEquals("3", crashlyticsKeys()["log_level"])
        assertEquals("true", crashlyticsKeys()["log_vip"])
        // only booleans, ints and strings become keys
        assertTrue("log_ratio" !in crashlyticsKeys())
    }
}
