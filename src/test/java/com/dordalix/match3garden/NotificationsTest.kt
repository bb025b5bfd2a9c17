/*
 * Tests local notifications scheduled from the page, which become AlarmManager alarms whose
 * request code is the notification's tag. postNotification grants the notification permission,
 * schedules, fires the alarm as the system would and waits for the posted notification. The tests
 * check the notification's title and body, the tracked scheduling and opening events, cancelling
 * by id or all at once, and that a call without a tag schedules nothing.
 */
package com.dordalix.match3garden

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class NotificationsTest : AppTest() {
    /**
     * Declared as a getter, so each use reads the AlarmManager shadow of whichever activity is
     * current.
     */
    private val alarmManager get() = shadowOf(activity.getSystemService(AlarmManager::class.java))

    /**
     * The default display time is far beyond 32 bits, for example 4,000,000,000,000 ms, so it
     * reaches the bridge as a Long.
     */
    private fun schedule(tag: Int, displayTime: Long = 4_000_000_000_000L) = call(
        "Notifications.scheduleLocalNotification",
        JSONObject().put("title", "Garden").put("body", "Your flowers bloomed").put("displayTime", displayTime).put("tag", tag)
    )

    /**
     * Sorted so that comparisons do not depend on the order in which alarms were set.
     */
    private fun scheduledTags(): List<Int> = alarmManager.scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted()

    // Schedules a notification through the page and fires its alarm as the system would.
    private fun postNotification(): Notification {
        // Granted before launch, so the app is allowed to post when the alarm fires.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        schedule(7, 4_102_444_800_000L)
        val alarm = alarmManager.scheduledAlarms.single()
        // The alarm is set for exactly the displayTime passed in, in milliseconds.
        assertEquals(4_102_444_800_000L, alarm.triggerAtMs)
        alarmManager.fireAlarm(alarm)
        lateinit var posted: List<Notification>
        // Posting happens after the alarm fires rather than at once, so this polls; posted keeps
        // the last list read.
        waitUntil("the notification") {
            posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
            posted.isNotEmpty()
        }
        return posted.single()
    }

    @Test
    fun scheduledNotificationIsTrackedAndPostedWhenItsAlarmFires() {
        val notification = postNotification()
        assertEquals("Garden", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your flowers bloomed", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(trackedEvents().any { "event=local_notification_scheduled" in it && "Your flowers bloomed" in it })
    }

    @Test
    fun openingTheNotificationIsTracked() {
        // The saved intent is what tapping the notification would deliver to the app.
        val opened = shadowOf(postNotification().contentIntent).savedIntent
        // The first activity is torn down so that launch(opened) starts afresh with the
        // notification's intent.
        controller.pause().stop().destroy()

        launch(opened)
        // Recreating must not track the opening again, hence the count of exactly one.
        controller.recreate()
        assertEquals(1, trackedEvents().count { "event=local_notification_opened" in it && "\"body\":\"Your flowers bloomed\"" in it })
    }

    @Test
    fun notificationsAreCancelledByIdOrAll() {
        launch()
        listOf(1, 2).forEach { schedule(it) }
        // a display time that fits in 32 bits reaches the bridge as an Int
        schedule(3, 60_000L)
        assertEquals(listOf(1, 2, 3), scheduledTags())

        // Only tag 2 is named, so tags 1 and 3 stay scheduled.
        call("Notifications.cancelLocalNotifications", JSONObject().put("ids", JSONArray().put(2)))
        assertEquals(listOf(1, 3), scheduledTags())

        // With no ids given, every scheduled notification is cancelled.
        call("Notifications.cancelLocalNotifications")
        assertEquals(emptyList<Int>(), scheduledTags())
    }

    @Test
    fun aCallMissingAFieldSchedulesNothing() {
        launch()
        // The tag is missing, so no alarm is set and no scheduling event is tracked.
        call("Notifications.scheduleLocalNotification", JSONObject().put("title", "Garden").put("body", "b").put("displayTime", 4_000_000_000_000L))
        assertEquals(emptyList<Int>(), scheduledTags())
        assertTrue(trackedEvents().none { "local_notification_scheduled" in it })
    }
}
