/*
 * Sends a purchase to the "verifyPurchase" Firebase callable function and turns its reply into a
 * PurchaseValidationStatus that is passed to the callback. Each path through the listener calls
 * the callback exactly once.
 */
package com.dordalix.match3garden.services.firebase

import com.google.firebase.functions.FirebaseFunctions
import com.dordalix.match3garden.billing.PurchaseValidationStatus

/**
 * Firebase functions, primarily for purchase validation.
 */
object RemoteFunctions {
    private var functions: FirebaseFunctions = FirebaseFunctions.getInstance()

    /**
     * Verify purchase.
     */
    fun validatePurchase(
        productId: String,
        packageName: String,
        purchaseToken: String,
        callback: (PurchaseValidationStatus) -> Unit
    ) {
        val data = hashMapOf(
            "productId" to productId,
            "token" to purchaseToken,
            "packageName" to packageName
        )

        functions
            .getHttpsCallable("verifyPurchase")
            .call(data)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    val result = it.result?.data as HashMap<*, *>
                    // For example, {status: 200, purchaseType: 0} gives Test and {status: 200,
                    // purchaseType: 1} gives Success. {status: 500} gives Error, and any other
                    // status, such as 404, gives Failed.
                    if (result["status"] == 200) {
                        if (result["purchaseType"] == 0) {
                            callback(PurchaseValidationStatus.Test)
                        } else {
                            callback(PurchaseValidationStatus.Success)
                        }
                    } else if (result["status"] == 500) {
                        callback(PurchaseValidationStatus.Error)
                    } else {
                        callback(PurchaseValidationStatus.Failed)
                    }
                } else {
                    // A failed call, such as a network error, reports Error, the same as a status
                    // of 500.
                    callback(PurchaseValidationStatus.Error)

                }
            }
    }
}
