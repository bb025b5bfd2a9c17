/*
 * Exposes local notification scheduling and cancellation to page script. Each method unpacks a
 * JSON argument and passes the fields to NotificationBroadcaster, using the stored activity as
 * context.
 */
package com.dordalix.match3garden.bridges

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface

import com.dordalix.match3garden.nativebridge.JsKotlinInterface
import com.dordalix.match3garden.services.notifications.NotificationBroadcaster
import com.dordalix.match3garden.tracking.Tracking

import org.json.JSONArray
import org.json.JSONObject

class NotificationBridge(private var activity: Activity,
                         private val tracking: Tracking): JsKotlinInterface {
    private val TAG = "NotificationBridge"

    @JavascriptInterface
    public fun scheduleLocalNotification(obj: Any) {
        // The cast throws if the argument is not a JSONObject. Fields are read only when all four
        // keys exist, and each typed cast throws on a mismatch; for example, a tag of 7.5 fails
        // instead of being truncated.
        obj as JSONObject
        if (obj.has("title") && obj.has("body") && obj.has("displayTime") &&
            obj.has("tag")) {
            val title = obj.get("title") as String
            val body = obj.get("body") as String
            // displayTime accepts any Number and is widened to Long, so 60000 becomes 60000L.
            val displayTime = (obj.get("displayTime") as Number).toLong()
            val id = obj.get("tag") as Int
            NotificationBroadcaster.setNotification(activity, tracking, title,
                body, displayTime, id)
        } else {
            Log.d(TAG, "scheduleLocalNotification(): One or more arguments are" +
                " incorrect.")
        }
    }

    @JavascriptInterface
    public fun cancelLocalNotifications(obj: Any) {
        // Any argument lacking an ids key cancels every notification. With ids, each element must
        // be an Int, and an empty array cancels nothing.
        if (obj is JSONObject && obj.has("ids")) {
            val ids = obj.get("ids") as JSONArray
            val len = ids.length()
            for (i in 0..len -1) {
                NotificationBroadcaster.cancelNotification(activity,
                    ids.get(i) as Int)
            }
            Log.d(TAG, "cancelLocalNotifications($ids)")
        } else {
            Log.d(TAG, "cancelLocalNotifications(*)")
            NotificationBroadcaster.cancelAllNotifications(activity)
        }
    }
}
