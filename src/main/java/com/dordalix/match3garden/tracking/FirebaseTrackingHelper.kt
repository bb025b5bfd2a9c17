/*
 * Wraps a FirebaseAnalytics instance. logEvent passes a name and an optional Bundle straight
 * through. logPurchase logs an event named after the sku itself, with the order ID, item, price
 * and currency all stored as strings.
 */
package com.dordalix.match3garden.tracking

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Currency

class FirebaseTrackingHelper(private val mFirebaseAnalytics: FirebaseAnalytics) {

    /**
     * @param eventName - event name
     * @param params - event params/ properties [optional]
     */
    fun logEvent(eventName: String, params: Bundle? = null) {
        mFirebaseAnalytics.logEvent(eventName, params)
    }

    fun logPurchase(sku: String, orderId: String, purchaseAmount: Double, currency: Currency) {
        val params = Bundle()
        params.putString("ORDER_ID", orderId)
        params.putString("item_id", sku)
        params.putString("price", purchaseAmount.toString())
        // Currency.toString gives the ISO 4217 code, for example "USD".
        params.putString("currency", currency.toString())
        mFirebaseAnalytics.logEvent(sku, params)
    }
}
