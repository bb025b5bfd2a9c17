/*
 * Tests the Purchase bridge calls where Play Billing is unavailable. Initialisation answers false,
 * and the catalog, purchase and purchases calls answer empty JSON. Consuming answers "Error" for a
 * state that is not purchased, and "Failed" when the billing client cannot connect.
 */
package com.dordalix.match3garden

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PurchaseTest : AppTest() {
    @Test
    fun catalogPurchaseAndPurchasesAnswerEmptyWhenPlayBillingIsUnavailable() {
        launch()
        assertEquals(false, callAsync("Purchase.initializePayments"))
        assertEquals("[]", callAsync("Purchase.getCatalog", JSONArray().put(JSONObject().put("sku", "seed_pack"))).toString())
        assertEquals("{}", callAsync("Purchase.purchase", "seed_pack").toString())
        assertEquals("[]", callAsync("Purchase.getPurchases").toString())
    }

    @Test
    fun onlyAPurchasedPurchaseIsConsumed() {
        launch()
        val purchase = JSONObject().put("orderId", "GPA.1234").put("packageName", "com.dordalix.match3garden")
            .put("productId", "seed_pack").put("purchaseTime", 1700000000000L).put("purchaseToken", "token-1")
        // put changes and returns the same object, so the next call resends this purchase with
        // purchaseState replaced by 0.
        assertEquals("Error", callAsync("Purchase.consumePurchase", purchase.put("purchaseState", 4)))
        // purchased, but the billing client cannot connect to consume it
        assertEquals("Failed", callAsync("Purchase.consumePurchase", purchase.put("purchaseState", 0)))
    }
}
