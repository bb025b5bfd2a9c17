package com.dordalix.match3garden.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dordalix.match3garden.utils.preferences.Preference
import com.dordalix.match3garden.utils.preferences.PreferenceHelper

/**
 * Schedules broadcasts with the AlarmManager, one per request id, and remembers the ids so that
 * all of them can be cancelled.
 */
object AlarmUtils {
    /**
     * The request code id identifies the alarm. Adding the same id again replaces the earlier
     * alarm's intent and time.
     */
    fun addAlarm(context: Context, intent: Intent, id: Int, displayTime: Long) {
        val pendingIntent = PendingIntent.getBroadcast(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. set() may deliver late.
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, displayTime, pendingIntent)
        // Ids are stored as a set, so adding an id twice keeps one entry.
        saveIds(context, loadIds(context) + id)
    }

    /**
     * FLAG_NO_CREATE gives null when no such alarm exists. The id is dropped from the stored set
     * either way.
     */
    fun cancelAlarm(context: Context, intent: Intent, id: Int) {
        // Only the target and request code identify the alarm, so the extras need not match.
        PendingIntent.getBroadcast(
            context, id, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )?.let {
            alarmManager(context).cancel(it)
            // Cancelling the PendingIntent too means a later FLAG_NO_CREATE lookup no longer finds
            // it.
            it.cancel()
        }
        saveIds(context, loadIds(context) - id)
    }

    fun cancelAllAlarms(context: Context, intent: Intent) {
        // loadIds returns a fresh set, so the removals inside cancelAlarm do not disturb this
        // loop.
        loadIds(context).forEach { cancelAlarm(context, intent, it) }
    }

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun loadIds(context: Context): Set<Int> {
        // For example, "3,7,12" gives {3, 7, 12}. Null gives an empty set, and pieces that are not
        // numbers are skipped.
        return PreferenceHelper.load(context, Preference.Alarms) { stored ->
            stored?.split(',')?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
        }
    }

    private fun saveIds(context: Context, ids: Set<Int>) {
        PreferenceHelper.save(context, Preference.Alarms, ids) { it.joinToString(",") }
    }
}
