/*
 * Schedules local notifications as alarms and turns a fired alarm back into a posted notification.
 * setNotification packs the title, body, tag and an alarm category into an intent aimed at this
 * receiver and hands it to AlarmUtils with the tag and display time, but only while the remote
 * config flag is true. When the alarm fires, onReceive reads those extras back and passes them to
 * LocalNotifications.create. The cancel methods build an intent of the same class and category and
 * pass it to AlarmUtils.
 */
package com.dordalix.match3garden.services.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.dordalix.match3garden.R
import com.dordalix.match3garden.bridges.types.TrackingData
import com.dordalix.match3garden.tracking.Tracking
import com.dordalix.match3garden.tracking.TrackingEvents
import com.dordalix.match3garden.utils.AlarmUtils
import org.json.JSONObject

/**
 * A BroadcastReceiver that creates a local notification
 * from the received alarm intent.
 *
 */
class NotificationBroadcaster : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(TITLE_KEY)
        val desc = intent.getStringExtra(BODY_KEY)
        // The flag is read again at delivery, so switching it off after an alarm was scheduled
        // still stops the notification from being posted.
        val isLocalNotificationEnabled = Firebase.remoteConfig.getBoolean("IS_LOCAL_PUSH_NOTIFICATIONS_ENABLED")

        // A missing title or body extra means nothing is shown.
        if (title != null && desc != null && isLocalNotificationEnabled) {
            // setNotification never puts the icon extra, so the default drawable is used. A
            // missing tag falls back to -1, which then serves as both the pending intent request
            // code and the notification id.
            LocalNotifications.create(
                context,
                intent.getIntExtra(NOTIFICATION_ICON, R.drawable.ic_notification),
                title,
                desc,
                intent.getIntExtra(TAG_KEY, -1)
            )

        }
    }

    companion object {
        private const val TITLE_KEY = "title"
        private const val BODY_KEY = "body"
        private const val TAG_KEY = "tag"
        private const val NOTIFICATION_ICON = "notificationIcon"
        private const val DEEP_LINK_KEY = "deepLink"
        private const val ALARM_CATEGORY_KEY = "alarmCategory"
        private const val LOG_TAG = "NotificationBroadcaster"

        //Encapsulated names for local notification types.
        private const val NOTIFICATION_ALARM_CATEGORY = "notification"

        /**
         * Create an intent which sends a local notification object with tag, title, body
         * and time. Just for the case local notifications are enabled.
         */
        fun setNotification(
            context: Context,
            tracking: Tracking,
            title: String,
            body: String,
            displayTime: Long,
            tag: Int,
        ) {
            // These extra keys must match the ones onReceive reads.
            val intent = Intent(context, NotificationBroadcaster::class.java).apply {
                putExtra(TITLE_KEY, title)
                putExtra(BODY_KEY, body)
                putExtra(TAG_KEY, tag)
                putExtra(ALARM_CATEGORY_KEY, NOTIFICATION_ALARM_CATEGORY)
            }
            // When the flag is false, nothing is scheduled and no tracking event is logged.
            val isEnabled = Firebase.remoteConfig.getBoolean("IS_LOCAL_PUSH_NOTIFICATIONS_ENABLED")
            if (isEnabled) {
                //Create a receiver intent send it as an alarm with specific time stamp object.
                AlarmUtils.addAlarm(context, intent, tag, displayTime)
                //Track about it.
                tracking.logEvent(
                    TrackingData(
                        TrackingEvents.LocalNotificationScheduled.key,
                        JSONObject().put(BODY_KEY, body)
                    )
                )
            }
        }

        fun cancelAllNotifications(context: Context) {
            val intent = Intent(context, NotificationBroadcaster::class.java).apply {
                putExtra(ALARM_CATEGORY_KEY, NOTIFICATION_ALARM_CATEGORY)
            }
            AlarmUtils.cancelAllAlarms(context, intent)
        }

        fun cancelNotification(context: Context, id: Int) {
            val intent = Intent(context, NotificationBroadcaster::class.java).apply {
                putExtra(ALARM_CATEGORY_KEY, NOTIFICATION_ALARM_CATEGORY)
            }
            // The id is meant to be the tag that setNotification passed to addAlarm.
            AlarmUtils.cancelAlarm(context, intent, id)
        }
    }
}
