/*
 * Forwards log lines and custom key/value pairs from WebView JavaScript to Firebase Crashlytics,
 * and echoes each action to logcat. Two private overloads of passToFirebase divide the work by
 * argument type: a String becomes a log entry and a JSONObject becomes custom keys.
 */
package com.dordalix.match3garden.bridges

import android.util.Log
import android.webkit.JavascriptInterface
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.dordalix.match3garden.nativebridge.JsKotlinInterface
import org.json.JSONObject

@Suppress("unused")
class LogBridge : JsKotlinInterface {
    /**
     * The logcat tag is taken from the class's simple name, "LogBridge".
     */
    private val tag = LogBridge::class.simpleName

//           --------------------------------     Log Actions       --------------------------------

    @JavascriptInterface
    fun logAction(msg: Any) {
        // A non-string argument makes this cast throw before anything is logged.
        val action = msg as String

        Log.d(this.tag, "Action: $msg")
        this.passToFirebase(action)
    }

//           --------------------------------     Set Custom Keys       --------------------------------

    @JavascriptInterface
    fun setCustomKey(msg: Any) {
        val actionArgs = msg as JSONObject

        this.passToFirebase(actionArgs)

    }

    private fun passToFirebase(action: String) {
        Firebase.crashlytics.log(action);
    }

    private fun passToFirebase(actionArgs: JSONObject) {
        val crashlytics = Firebase.crashlytics
        val keys = actionArgs.keys()

        // set the custom keys
        for (key in keys) {
            // Only Boolean, Int and String values are recorded; other values, such as doubles,
            // longs, nested objects or JSONObject.NULL, are skipped without notice. For example,
            // with {"vip": true, "x": 1.5} only vip is set.
            val customValue = actionArgs.get(key)

            if (customValue is Boolean) {
                crashlytics.setCustomKey(key, customValue);
            } else if (customValue is Int) {
                crashlytics.setCustomKey(key, customValue)
            } else if (customValue is String) {
                crashlytics.setCustomKey(key, customValue)
            }
        }
    }
}
