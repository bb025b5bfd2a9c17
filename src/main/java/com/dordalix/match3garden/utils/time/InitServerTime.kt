/*
 * Starts TrueTime's network time sync only when online, and logs any failure to Crashlytics
 * instead of throwing it.
 */
package com.dordalix.match3garden.utils.time

import android.app.Activity
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.instacart.library.truetime.TrueTime
import com.dordalix.match3garden.utils.connectedToNetwork

fun initServerTime(activity:Activity) {
    if(!connectedToNetwork(activity)) {
        return;
    }
    try {
        TrueTime.build().initialize()
    } catch (ex: Exception) {
        // Logs both the full stack trace and the message, falling back to toString when the
        // message is null.
        Firebase.crashlytics.log(ex.stackTraceToString())
        Firebase.crashlytics.log(ex.message ?: ex.toString())
    }
}
