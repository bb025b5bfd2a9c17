/*
 * Forwards in-app billing calls from script to a BillingManager and returns each result through
 * the async call's completion handler. Arguments arrive untyped and are cast to the shape each
 * billing call needs, so a wrong shape throws before billing is reached. Only getPurchases is
 * wrapped in a coroutine, launched on the main dispatcher within the activity's lifecycle scope.
 */
package com.dordalix.match3garden.bridges

import android.webkit.JavascriptInterface

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.android.billingclient.api.Purchase
import com.dordalix.match3garden.billing.BillingManager
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.nativebridge.Async
import com.dordalix.match3garden.nativebridge.CompletionHandler
import com.dordalix.match3garden.nativebridge.JsKotlinInterface

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class PurchaseBridge(
    private val activity: AppCompatActivity,
    appStateLogger: AppStateLogger) : JsKotlinInterface {

    /**
     * Built once with the bridge, so every call on this bridge reaches the same manager instance.
     */
    private val billingManager = BillingManager(
        activity,
        appStateLogger
    )

    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main

    //region API
    @JavascriptInterface
    @Async
    fun initializePayments(msg: Any, completionHandler: CompletionHandler<Boolean>) {
        billingManager.initialize { completionHandler.complete(it) }
    }

    @JavascriptInterface
    @Async
    fun getCatalog(msg: Any, completionHandler: CompletionHandler<JSONArray>) {
        val skus = msg as JSONArray
        billingManager.getCatalog(skus) { completionHandler.complete(it) }
    }

    @JavascriptInterface
    @Async
    fun getPurchases(msg: Any, completionHandler: CompletionHandler<JSONArray>) {
        // The launch belongs to lifecycleScope, so destroying the activity cancels it if it has
        // not started or is suspended, and the handler may then never complete.
        activity.lifecycleScope.launch(mainDispatcher) {
            billingManager.getPurchases {
                completionHandler.complete(it)
            }
        }
    }

    @JavascriptInterface
    @Async
    fun purchase(msg: Any, completionHandler: CompletionHandler<JSONObject>) {
        val sku = msg as String

        billingManager.purchase( sku ) { completionHandler.complete(it) }
    }

    @JavascriptInterface
    @Async
    fun consumePurchase(msg: Any, completionHandler: CompletionHandler<String>) {
        val jsonObject = msg as JSONObject

        // The purchase is rebuilt from its JSON with an empty signature.
        billingManager.consumePurchase( Purchase(jsonObject.toString(), "") ) {
            completionHandler.complete(it)
        }
    }
    //endregion API
}
