/*
 * Wraps the Play Billing client for one activity. It connects, loads in-app product details,
 * launches purchases, lists owned purchases, and consumes a purchase before sending it for server
 * validation. initialize must succeed first, because loadProducts returns an empty array while the
 * client is not ready. getCatalog stores the requested ids and caches the returned details, and
 * purchase can only launch a flow for an id found in that cache. Flow results arrive through
 * purchasesUpdatedListener, which passes each purchase as JSON to the handler stored by purchase.
 * Each public method takes a callback and logs an action through appStateLogger.
 */
package com.dordalix.match3garden.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.queryPurchasesAsync
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.log.LogActions
import com.dordalix.match3garden.services.firebase.RemoteFunctions
import org.json.JSONArray
import org.json.JSONObject

class BillingManager(
    private val activity: Activity,
    val appStateLogger: AppStateLogger
){
    val tag ="BillingManager"
    /**
     * Product ids from the latest getCatalog call; loadProducts queries exactly these ids.
     */
    private var skuList: MutableList<String> = mutableListOf()
    /**
     * Details from the last successful query. purchase looks products up here, so it stays empty
     * until getCatalog has succeeded.
     */
    private var mSkuDetailsList: List<SkuDetails> = listOf()
    /**
     * Callback of the pending purchase, set by purchase. It is cleared only after a failure has
     * been reported to it.
     */
    private var purchasesHandler: ((purchase: JSONObject)->Unit)? = null

    // Must be initialized before billingClient, which registers it
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                appStateLogger.logAction(LogActions.PurchasesUpdatedListenerSuccess.action)

                // The handler is called once per purchase, so one update with several purchases
                // calls it several times.
                for (purchase in purchases){
                    val purchaseJsonObject = JSONObject(purchase.originalJson)
                    purchasesHandler?.invoke(purchaseJsonObject)
                }
            } else {
                appStateLogger.logAction(LogActions.PurchasesUpdatedListenerFail.action)

                // On an error or cancellation, the handler gets an empty JSON object and is then
                // dropped, so later updates do not reach it.
                purchasesHandler?.invoke(JSONObject())
                purchasesHandler = null
            }
        }

    private var billingClient: BillingClient = BillingClient.newBuilder(activity)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build()

    fun initialize(callback: (status:Boolean) -> Unit){
        // When the client is already connected, success is reported at once without starting a new
        // connection.
        if (billingClient.isReady){
            callback(true)
            appStateLogger.logAction(LogActions.BillingApiInitialize.action)
            return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(tag, "BILLING | startConnection | RESULT: ${billingResult.responseCode}")

                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                        callback(true)
                    } else{
                        callback(false)
                    }
                    appStateLogger.logAction(LogActions.BillingApiInitialize.action)
                } else{
                    Log.d(tag, "BILLING API FAILED TO INITIALIZE!")
                    callback(false)
                    appStateLogger.logAction(LogActions.BillingApiInitializeFailed.action)
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }
    /**
     * Expects objects with a "sku" key. For example, [{"sku":"gems"},{"sku":5}] queries only
     * "gems", because values that are not strings are skipped. A null array returns an empty
     * result without touching the client.
     */
    fun getCatalog(skuList: JSONArray?, callback: (JSONArray) -> Unit) {
        if (skuList == null){
            callback(JSONArray())
            appStateLogger.logAction(LogActions.GetCatalogReturnedEmpty.action)
            return
        }

        // The list is replaced rather than appended, so ids from an earlier catalog request are
        // not queried again.
        this.skuList = mutableListOf()
        for (i in 0 until skuList.length()) {
          val sku = skuList.getJSONObject(i)["sku"]
          if (sku is String){
              this.skuList.add(sku)
          }
        }

        loadProducts{ products ->
            callback(products)
            appStateLogger.logAction(LogActions.GetCatalogReturnedSkus.action)
        }
    }
    /**
     * Suspends on queryPurchasesAsync. Each output element is the purchase's raw JSON string, not
     * a parsed object. Any exception yields an empty array.
     */
    suspend fun getPurchases(callback: (out: JSONArray) -> Unit) {
        try {
            val response = billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )

            val arr = JSONArray()

            for (purchase in response.purchasesList) {
                arr.put(purchase.originalJson)
            }
            callback(arr)

            appStateLogger.logAction(LogActions.GetPurchasesDetailsSuccess.action)

        } catch (e: kotlin.Exception){
            Log.d(tag, "Error getting purchases: $e")
            callback(JSONArray())
            appStateLogger.logAction(LogActions.GetPurchasesDetailsError.action)
        }
    }
    fun purchase(sku: String, callback: (purchase: JSONObject)->Unit){
        // The handler is stored before the lookup, so both the failure path below and the listener
        // can reach it.
        purchasesHandler = callback
        val skuDetails: SkuDetails? = mSkuDetailsList.find { e -> e.sku == sku}
        if (skuDetails != null){
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()

            // Launch the billing flow
            val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).responseCode

            // The launch code is only logged. The caller learns the outcome when
            // purchasesUpdatedListener calls the handler.
            Log.d(tag, "Response code: $responseCode")
            appStateLogger.logAction(LogActions.PurchaseBillingFlowStarted.action)

        }else{
            // A product id missing from the cached details gets an empty JSON object at once.
            purchasesHandler?.invoke(JSONObject())
            purchasesHandler = null
            appStateLogger.logAction(LogActions.PurchaseBillingFlowFailed.action)
        }
    }

    /**
     * Converts details into objects with productId, title, description, price and
     * priceCurrencyCode.
     */
    private fun parseSkuDetails(skuDetailsList: List<SkuDetails>): JSONArray {
        val arr =  mutableListOf<HashMap<String, String>>()

        for (skuDetails in skuDetailsList){
            val sku = HashMap<String, String>()
            sku["productId"] = skuDetails.sku
            sku["title"] = skuDetails.title
            sku["description"] = skuDetails.description
            sku["price"] = skuDetails.price
            sku["priceCurrencyCode"] = skuDetails.priceCurrencyCode
            // Inserting at index 0 reverses the order: details [A, B, C] come out as [C, B, A].
            arr.add(0, sku)
        }

        appStateLogger.logAction(LogActions.BillingApiParseSkuDetails.action)

        return JSONArray(arr)
    }
    fun consumePurchase(purchase: Purchase, callback: (status: String) -> Unit) {
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        // Only state 1 (PURCHASED) is consumed. Pending or unspecified purchases get Error without
        // contacting the client.
        if (purchase.purchaseState != 1 ){
            callback(PurchaseValidationStatus.Error.value)
            appStateLogger.logAction(LogActions.ConsumePurchaseError.action)
            return
        }
        // Consumption happens before validation, so the item is already consumed when validation
        // reports its status.
        billingClient.consumeAsync(consumeParams){ billingResult, purchaseToken ->
            if (billingResult.responseCode !=  BillingClient.BillingResponseCode.OK){
                callback(PurchaseValidationStatus.Failed.value)
                appStateLogger.logAction(LogActions.ConsumePurchaseFailed.action)
                return@consumeAsync
            }
            // Only the first product id of the purchase is sent. The validation status's string
            // value is what reaches the caller.
            RemoteFunctions.validatePurchase(
                purchase.skus[0],
                purchase.packageName,
                purchaseToken
            ) { validationStatus ->
                Log.d(tag, "Purchase validation status: ${validationStatus.value}")
                appStateLogger.logAction(LogActions.ConsumePurchaseSentForValidation.action)
                callback(validationStatus.value)
            }
        }
    }
    private fun loadProducts(callback: (products:JSONArray) -> Unit) {
        // Without a ready connection, the product query is not attempted and the caller gets an
        // empty array.
        if (!billingClient.isReady) {
            callback(JSONArray())
            appStateLogger.logAction(LogActions.LoadProductsNotReady.action)
            return
        }
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)
            .build()

        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList  ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Process the result.
                if (skuDetailsList != null) {
                    // The cache changes only on a successful, non-null result, so a failed query
                    // keeps the previous details.
                    mSkuDetailsList = skuDetailsList.toMutableList()
                }
                val parsedSkuDetails = parseSkuDetails(skuDetailsList as List<SkuDetails>)
                callback(parsedSkuDetails)
                appStateLogger.logAction(LogActions.LoadProductsSuccess.action)
            } else{
                callback(JSONArray())
                appStateLogger.logAction(LogActions.LoadProductsFailed.action)
            }
        }
    }
}
