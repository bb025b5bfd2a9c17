/*
 * Inspects the launching intent's extras and, when one carries a local notification message, logs
 * a notification-opened tracking event with that message as its body; intents without extras are
 * ignored.
 */
package com.dordalix.match3garden.utils

import android.app.Activity
import android.content.Intent
import com.dordalix.match3garden.bridges.types.EntryPointTypes
import com.dordalix.match3garden.bridges.types.TrackingData
import com.dordalix.match3garden.tracking.Tracking
import com.dordalix.match3garden.tracking.TrackingEvents
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

object IntentHelper {
    private val tag = this::class.java.simpleName

    private val ioDispatcher = Dispatchers.IO

    fun checkForExtras(act: Activity, intent: Intent) {
        if (intent.extras == null) {
            return
        }

        checkForEntryTrackingTag(act, intent)
    }
    private fun checkForEntryTrackingTag(act: Activity, intent: Intent) {
        val tracking = Tracking(act)
        // Each matching key logs one event through a Tracking created for this call.
        intent.extras?.keySet()?.iterator()?.forEach { key ->
            if(key == EntryPointTypes.NOTIFICATION_MSG.type) {
                val notificationMsg = intent.getStringExtra(key)

                // If the extra is not a string, getStringExtra yields null and the org.json put
                // drops the body key.
                tracking.logEvent(TrackingData(TrackingEvents.LocalNotificationOpened.key, JSONObject().put("body", notificationMsg)))
            }
        }

    }


}
