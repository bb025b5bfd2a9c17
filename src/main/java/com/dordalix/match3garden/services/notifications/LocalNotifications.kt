package com.dordalix.match3garden.services.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dordalix.match3garden.R
import com.dordalix.match3garden.bridges.types.EntryPointTypes
import com.dordalix.match3garden.config.Config

/**
 * A local notification class object.
 * -------------------------------------------------
 */
object LocalNotifications {

    /**
     * Create a channel and the main notification data.
     * @param cxt The application context which holds and manage
     * everything which is instance about the situation.
     * @param title The title of the notification
     * which shows/viewed first. This title is the
     * bold part of the notification description.
     * @param body The description which presents
     * below the title.
     * @param tag The uid of this notification so the
     * call-back can be more specific.
     */
    fun create(cxt: Context, resourceIconInt: Int, title: String, body: String, tag: Int) {
        // The channel must exist before a notification is posted on its id. Recreating an existing
        // channel each time adds no duplicate.
        this.createNotificationChannel(cxt)
        this.createNotification(cxt, resourceIconInt, title, body, tag)
    }

    /**
     * Create the main channel of the notifications.
     * @param cxt The application context.
     */
    private fun createNotificationChannel(cxt: Context) {
        val channel = NotificationChannel(
            //The channel id.
            cxt.getString(R.string.general_channel_id),
            //The name of the channel.
            cxt.getString(R.string.local_notification_channel),
            //The importance of the notification.
            NotificationManager.IMPORTANCE_DEFAULT
        )
        //Add the channel to the notification manager.
        cxt.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            channel
        )
    }

    /**
     * Creating the most basics notification elements.
     * @param cxt The context the contain the instance.
     * @param title The title of the notification.
     * @param desc The description of the notification.
     * @param tag The tag id of the notification.
     */
    private fun createNotification(
        cxt: Context,
        resourceIconInt: Int,
        title: String,
        desc: String,
        tag: Int
    ) {
        //Create new intent which sends and build the notification.
        val intent = Intent().apply {
            //Set the target activity.
            setClassName(Config.PACKAGE_NAME, Config.CLASS_NAME)
            flags = 0
            // The description is also passed to MainActivity, so a tap can tell which message
            // opened the app.
            putExtra(EntryPointTypes.NOTIFICATION_MSG.type, desc)
            putExtra(
                EntryPointTypes.ENTRY_POINT.toString(), EntryPointTypes.LOCAL_NOTIFICATION.toString()
            )
        }

        //Create pending intent with build version check.
        val pendingActivity: PendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android S on, a mutability flag is required. CANCEL_CURRENT replaces any
                // earlier pending intent with the same tag, so the new extras are delivered.
                PendingIntent.getActivity(
                    cxt, tag, intent,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                )
            } else {
                PendingIntent.getActivity(cxt, tag, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            }

        //Build the notification as a builder.
        val builder = NotificationCompat.Builder(cxt, cxt.getString(R.string.general_channel_id))
            .setSmallIcon(resourceIconInt)
            .setContentTitle(title)
            .setContentText(desc)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingActivity)
            .setAutoCancel(true)

        val manager = NotificationManagerCompat.from(cxt)
        //Skip notifying when the notification permission isn't granted.
        if (ActivityCompat.checkSelfPermission(
                cxt,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without the POST_NOTIFICATIONS grant, the notification is dropped silently and is
            // not retried.
            return
        }
        // Posting again with the same tag replaces the shown notification instead of adding a
        // second one.
        manager.notify(tag, builder.build())
    }
}
