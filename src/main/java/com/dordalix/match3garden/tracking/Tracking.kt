/*
 * Sends one TrackingData record to Adjust, to Firebase, or to both. logEvent copies every
 * parameter as a string into both a Bundle and a JSONObject. It sends to Adjust only if
 * adjust_token is set, and to Firebase only if event is set. If neither is set, nothing is sent,
 * but the record is still written to the debug log.
 */
package com.dordalix.match3garden.tracking

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.dordalix.match3garden.bridges.types.TrackingData

import org.json.JSONObject

class Tracking(ctx: Context) {
    private val tag = Tracking::class.simpleName + "_INTERNAL"

    private val firebaseTrackingHelper: FirebaseTrackingHelper = FirebaseTrackingHelper(
        FirebaseAnalytics.getInstance(ctx)
    )

    fun logEvent(data: TrackingData) {
        val firebase_event = data.event;
        val adjust_token = data.adjust_token;

        val bundle = Bundle();
        val adjustParams: JSONObject = JSONObject();

        if (data.parameters != null) {
            val keys = data.parameters?.keys();
            if (keys != null) {
                while (keys.hasNext()) {
                    val key = keys.next();
                    // Each value is stored through toString, so numbers and booleans reach both
                    // services as text.
                    bundle.putString(key, data.parameters!![key].toString());
                    adjustParams.put(key, data.parameters!![key].toString());
                }
            }
        }

        if(adjust_token!=null) {
            // The helper here is new each time, so no state that init stored is used. Delivery
            // relies only on the Adjust SDK calls inside logEvent.
            AdjustHelper().getInstance().logEvent(adjust_token, adjustParams);
        }

        if(firebase_event != null) {
            firebaseTrackingHelper.logEvent(firebase_event, bundle);
        }

        Log.d(tag, "logEvent " + data)
    }
}
