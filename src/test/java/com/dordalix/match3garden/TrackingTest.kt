/*
 * Tests the Tracking bridge calls. logEvent reaches Firebase Analytics, and reaches Adjust only
 * when an adjust token is given, as seen through the FA and ADJUST_EVT_SENT log tags. logPurchase
 * is rejected for an invalid currency and sent otherwise. getAttribution returns what
 * AdjustAttributionHelper stored until clearAttribution empties it.
 */
package com.dordalix.match3garden

import com.dordalix.match3garden.tracking.AdjustAttributionData
import com.dordalix.match3garden.tracking.AdjustAttributionHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class TrackingTest : AppTest() {
    /**
     * Builds an event with parameter level 3 and a null value; with no token given, adjust_token
     * is JSON null.
     */
    private fun event(name: String, token: Any = JSONObject.NULL) = JSONObject().put("event", name)
        .put("parameters", JSONObject().put("level", 3)).put("adjust_token", token).put("value", JSONObject.NULL)

    @Test
    fun eventsReachFirebaseAnalyticsAndAdjustWhenTokenGiven() {
        launch()

        call("Tracking.logEvent", event("level_won", "abc123"))
        call("Tracking.logEvent", event("level_lost"))
        waitUntil("Analytics to log both events") {
            // Both level_won and level_lost match the prefix, so a count of 2 means both were
            // logged.
            logs("FA").count { it.startsWith("Logging event: origin=app,name=level_") } == 2
        }
        // Only the event with a token reaches Adjust, and the parameter 3 arrives as the string
        // "3".
        assertEquals(listOf("logEvent : abc123 obj: {\"level\":\"3\"}"), logs("ADJUST_EVT_SENT"))
    }

    @Test
    fun purchaseIsLoggedOnlyWithAValidCurrency() {
        launch()
        val purchase = JSONObject().put("price", "4.99").put("sku", "seed_pack").put("token", "pur123")
            .put("orderId", "GPA.1234")
        // The four-letter "EURO" gives a nonzero code and sends nothing to Adjust; the
        // three-letter "EUR" below is accepted.
        assertNotEquals(0, call("Tracking.logPurchase", purchase.put("currency", "EURO")).getInt("code"))
        assertEquals(emptyList<String>(), logs("ADJUST_EVT_SENT"))

        assertEquals(0, call("Tracking.logPurchase", purchase.put("currency", "EUR")).getInt("code"))
        // The sent line combines token, price, currency and order id.
        assertEquals(listOf("Purchased: pur123 (4.99 EUR) - OrderId: GPA.1234"), logs("ADJUST_EVT_SENT"))
    }

    @Test
    fun attributionIsWhatAdjustReportedUntilCleared() {
        launch()
        // as the attribution listener stores what Adjust reports
        AdjustAttributionHelper.set(activity, AdjustAttributionData(trackerToken = "abc", network = "Organic", costAmountVal = 0.5))
        val attribution = value("Tracking.getAttribution") as JSONObject
        assertEquals("Organic", attribution.getString("network"))
        // A delta of 0.0 requires the stored cost to come back exactly.
        assertEquals(0.5, attribution.getDouble("costAmountVal"), 0.0)

        assertEquals(true, value("Tracking.clearAttribution"))
        // Once cleared, attribution reads as an empty JSON object.
        assertEquals("{}", value("Tracking.getAttribution").toString())
    }
}
