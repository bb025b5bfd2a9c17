/*
 * Exposes tracking calls to JavaScript through @JavascriptInterface methods: two read or clear
 * stored attribution via AdjustAttributionHelper, and two log data sent as a JSONObject. logEvent
 * unpacks the object into TrackingData and hands it to the injected Tracking. logPurchase reads
 * the purchase fields and reports them to both Adjust and Firebase.
 */
package com.dordalix.match3garden.bridges

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface

import com.google.firebase.analytics.FirebaseAnalytics
import com.dordalix.match3garden.bridges.types.TrackingData
import com.dordalix.match3garden.bridges.types.TrackingDataKeys
import com.dordalix.match3garden.nativebridge.JsKotlinInterface
import com.dordalix.match3garden.tracking.AdjustAttributionHelper
import com.dordalix.match3garden.tracking.AdjustHelper
import com.dordalix.match3garden.tracking.FirebaseTrackingHelper
import com.dordalix.match3garden.tracking.Tracking

import java.util.Currency

import org.json.JSONObject

class TrackingBridge(private var activity: Activity, private val tracking: Tracking) :
    JsKotlinInterface {
    /**
     * Built once per bridge from the activity's FirebaseAnalytics instance and used only by
     * logPurchase.
     */
    private val firebaseTrackingHelper = FirebaseTrackingHelper(FirebaseAnalytics.getInstance(activity))

    @JavascriptInterface
    fun getAttribution(obj: Any): JSONObject? {
        return AdjustAttributionHelper.get(activity)
    }

    @JavascriptInterface
    fun clearAttribution(obj: Any): Boolean {
        return AdjustAttributionHelper.clear(activity)
    }

    @JavascriptInterface
    fun logEvent(msg: Any) {
        // msg must be a JSONObject or the cast throws. JSONObject.get throws JSONException for an
        // absent key, so all four keys must be present.
        val trackObj: JSONObject = msg as JSONObject
        // Values of an unexpected type are passed on as null
        tracking.logEvent(
            TrackingData(
                trackObj.get(TrackingDataKeys.EVENT.key) as? String,
                trackObj.get(TrackingDataKeys.PARAMETERS.key) as? JSONObject,
                trackObj.get(TrackingDataKeys.TOKEN.key) as? String,
                trackObj.get(TrackingDataKeys.VALUE.key) as? Double
            )
        )
    }

    @JavascriptInterface
    fun logPurchase(msg: Any) {
        val purchaseObj = msg as JSONObject

        Log.d("TrackingBridge", purchaseObj.toString())

        // Price arrives as a string, so "4.99" becomes 4.99. A non-numeric string throws
        // NumberFormatException.
        val price = (purchaseObj.get("price") as String).toDouble()
        val currencyStr = purchaseObj.get("currency") as String
        val sku = purchaseObj.get("sku") as String
        val token = purchaseObj.get("token") as String
        val orderId = purchaseObj.get("orderId") as String
        // Currency.getInstance throws IllegalArgumentException for an unknown code. Because this
        // runs before either tracker call, a bad code logs nothing.
        val currency = Currency.getInstance(currencyStr)

        // Adjust receives the raw currency string, while Firebase receives the parsed Currency.
        AdjustHelper().getInstance().logPurchase(token, orderId, price, currencyStr)
        firebaseTrackingHelper.logPurchase(sku, orderId, price, currency)
    }
}
