/*
 * Starts the Adjust SDK and sends events to it. init must run first, with an Activity as context.
 * It builds a production config with verbose logging and sets the device UID as the external ID.
 * It saves each attribution change through AdjustAttributionHelper, then starts Adjust and
 * registers lifecycle callbacks. logEvent turns a JSONObject into string partner parameters, and
 * logPurchase attaches revenue and an order ID.
 */
package com.dordalix.match3garden.tracking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.dordalix.match3garden.nativebridge.NativeWebView
import com.dordalix.match3garden.utils.getDeviceUID

import org.json.JSONObject

class AdjustHelper {
    /**
     * This is a per-object field, not a shared one. It is set only on the object whose init ran.
     */
    private var instance: AdjustHelper? = null

    private var context: Context? = null
    private var application: Application? = null
    private var webView: NativeWebView? = null

    fun init(context: Context, application: Application, webView: NativeWebView) {
        this.context = context
        this.application = application
        this.webView = webView

        val appToken = "ADJUST_APP_TOKEN"
        val environment = AdjustConfig.ENVIRONMENT_PRODUCTION;

        val config = AdjustConfig(context, appToken, environment)
        config.setLogLevel(LogLevel.VERBOSE)

        // The cast throws ClassCastException if init is given a Context that is not an Activity.
        config.setExternalDeviceId(getDeviceUID(context as Activity))

        // Keeps the attribution Adjust reports, for the page's getAttribution.
        config.setOnAttributionChangedListener { attribution ->
            AdjustAttributionHelper.set(context, AdjustAttributionData(
                attribution.trackerToken, attribution.trackerName, attribution.network, attribution.campaign,
                attribution.adgroup, attribution.creative, attribution.clickLabel, attribution.adid,
                attribution.costType, attribution.costAmount, attribution.costCurrency
            ))
        }

        Adjust.onCreate(config)

        application.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())

        this.instance = this
    }

    /**
     * Returns this object if its own init ran, and otherwise a new helper on which init has not
     * run. A freshly built helper, as Tracking uses, therefore always yields yet another new
     * object.
     */
    fun getInstance(): AdjustHelper {
        return if (instance != null) {
            this
        } else {
            AdjustHelper()
        }
    }

    fun logEvent(eventToken: String, obj: JSONObject?) {
        val adjustEvent = AdjustEvent(eventToken)
        if (obj != null) {
            val iterator = obj.keys()
            if (iterator != null) {
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    // Each value becomes a string by concatenation, so 3 becomes "3" and
                    // JSONObject.NULL becomes "null".
                    adjustEvent.addPartnerParameter(key, "" + obj.get(key))
                }
            }
        }
        Adjust.trackEvent(adjustEvent)

        Log.d(
            "ADJUST_EVT_SENT",
            "logEvent : $eventToken obj: $obj"
        )
    }

    fun logPurchase(token: String, orderId: String, price: Double, currencyCode: String) {
        val adjustEvent = AdjustEvent(token)
        adjustEvent.setRevenue(price, currencyCode)
        adjustEvent.setOrderId(orderId)
        Adjust.trackEvent(adjustEvent)

        Log.d(
            "ADJUST_EVT_SENT",
            "Purchased: $token ($price $currencyCode) - OrderId: $orderId"
        )
    }
}
