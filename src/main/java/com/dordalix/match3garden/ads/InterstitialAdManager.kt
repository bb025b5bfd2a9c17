/*
 * Loads and shows one AdMob interstitial at a time for the activity, and reports each outcome
 * through Boolean handlers that fire once. loadInterstitial stores a handler. It either answers at
 * once from the cached ad or starts load on the main dispatcher. A successful load caches the ad,
 * attaches full-screen callbacks and routes paid events to Adjust revenue. playInterstitial stores
 * a show handler and shows the cached ad. Dismissal or failure goes through showCallback, which
 * drops the cached ad, so every show needs a fresh load beforehand.
 */
package com.dordalix.match3garden.ads

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.dordalix.match3garden.bridges.types.TrackingData
import com.dordalix.match3garden.data.UserAcquisitionHelper
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.log.LogActions
import com.dordalix.match3garden.tracking.AdjustEvents
import com.dordalix.match3garden.tracking.Tracking
import com.dordalix.match3garden.utils.hideUiWithDelay
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InterstitialAdManager(internal var activity: AppCompatActivity,
                            internal var tracking: Tracking,
                            internal var userAcquisitionHelper: UserAcquisitionHelper,
                            private var appStateLogger: AppStateLogger) {
    /**
     * The ad that is ready to show, set in onAdLoaded and cleared in showCallback; isAdLoaded
     * reports whether it is non-null.
     */
    private var mInterstitialAd: InterstitialAd? = null
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val adRequest: AdRequest = AdRequest.Builder().build()
    /**
     * Pending result handlers, one for load and one for show; a new call replaces whatever handler
     * is still pending.
     */
    private var loadHandler: ((Boolean) -> Unit)? = null
    private var showHandler: ((Boolean) -> Unit)? = null

    fun loadInterstitial(adUnit: String, handler: (Boolean) -> Unit) {
        // The handler is stored before the cache check so that the early path and the async
        // callbacks both answer through loadCallback.
        loadHandler = handler

        // When an ad is already cached, no request is made and the handler receives true
        // synchronously.
        if (isAdLoaded()) {
            loadCallback(true)
            return
        }

        activity.lifecycleScope.launch(mainDispatcher) {
            try {
                load(adUnit)
            } catch (ex: Exception) {
                appStateLogger.logAction(LogActions.LoadInterstitialAdError.action)
                Log.d(TAG, "Load Interstitial ad fail: $ex")
                Sentry.captureException(ex)
                Sentry.clearBreadcrumbs()

            }
        }
    }

    private fun load(adUnit: String) {
        appStateLogger.logAction(LogActions.LoadInterstitialAdStart.action)
        InterstitialAd.load(
            activity, adUnit, adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Handle the error.
                    appStateLogger.logAction(LogActions.LoadInterstitialAdFail.action)
                    Log.d(TAG, "onAdFailedToLoad: ${loadAdError.message}")
                    // The breadcrumb keeps the failure message, cause and code, so later Sentry
                    // events carry this context.
                    val breadcrumb = Breadcrumb()
                    breadcrumb.category = "Ad networks"
                    breadcrumb.message =
                        "Interstitial Ad FailedToLoad. Message: ${loadAdError.message} | " +
                                "Cause: ${loadAdError.cause} | Code: ${loadAdError.code}"
                    breadcrumb.level = SentryLevel.INFO
                    Sentry.addBreadcrumb(breadcrumb)

                    loadCallback(false)
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    appStateLogger.logAction(LogActions.LoadInterstitialAdComplete.action)
                    Log.d(TAG, "onAdLoaded: Interstitial Ad was loaded.")
                    // The ad must be stored before attachCallbacks, because that method sets the
                    // callback through mInterstitialAd and does nothing while it is null.
                    mInterstitialAd = interstitialAd

                    attachCallbacks()
                    loadCallback(true)
                    // The paid-event listener is bound to this specific ad object, so each newly
                    // loaded ad gets its own listener.
                    trackEstimatedAdRevenueToAdjust(interstitialAd)
                }
            })
    }

    private fun attachCallbacks() {
        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            // A dismissal counts as a successful show, so the show handler receives true.
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Ad was dismissed.")
                appStateLogger.logAction(LogActions.ShowInterstitialComplete.action)

                showCallback(true)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                appStateLogger.logAction(LogActions.ShowInterstitialAdError.action)
                Log.d(TAG, "Show Interstitial ad fail: ${adError.message}")
                showCallback(false)
            }

            // Two impression events are logged each time an ad appears: a generic one and an
            // interstitial-specific one.
            override fun onAdShowedFullScreenContent() {
                appStateLogger.logAction(LogActions.ShowInterstitialAdStart.action)
                Log.d(TAG, "Ad showed fullscreen content. Player is currently watching Ad.")
                tracking.logEvent(
                    TrackingData(
                        AdjustEvents.AD_IMPRESSION.toString(),
                        null,
                        AdjustEvents.AD_IMPRESSION.event
                    )
                )
                tracking.logEvent(
                    TrackingData(
                        AdjustEvents.INTERSTITIAL_AD_IMPRESSION.toString(),
                        null,
                        AdjustEvents.INTERSTITIAL_AD_IMPRESSION.event
                    )
                )

                // The install-day counter runs on the IO dispatcher, and only while
                // isFirstInstallDate holds.
                activity.lifecycleScope.launch(ioDispatcher) {
                    if (userAcquisitionHelper.isFirstInstallDate) {
                        userAcquisitionHelper.incrementInstallDayAdsWatched(activity, tracking)
                    }
                }
            }
        }
    }

    private fun loadCallback(success: Boolean) {
        // Clearing the handler after invoking it means a repeated callback from the SDK cannot
        // reach the caller twice.
        loadHandler?.invoke(success)
        loadHandler = null
    }

    private fun showCallback(success: Boolean) {
        showHandler?.invoke(success)
        showHandler = null
        // Dropping the ad after any show outcome makes isAdLoaded false, so the next
        // playInterstitial fails until another load succeeds.
        mInterstitialAd = null

        // The system UI is hidden again 2500 ms after the ad closes or fails.
        hideUiWithDelay(activity.window, 2500L)
    }

    fun playInterstitial(handler: (Boolean) -> Unit) {
        showHandler = handler

        // With no cached ad, the handler gets false straight away and no show is attempted.
        if (mInterstitialAd != null) {
            activity.lifecycleScope.launch(mainDispatcher) {


                try {
                    // show only starts the display; the result reaches the handler later through
                    // the FullScreenContentCallback set in attachCallbacks.
                    mInterstitialAd?.show(activity)
                } catch (ex: Exception) {
                    appStateLogger.logAction(LogActions.ShowInterstitialAdError.action)
                    Log.d(TAG, "Show Interstitial ad fail: $ex")
                    showCallback(false)
                }
            }
        } else {
            showCallback(false)
        }
    }

    fun isAdLoaded(): Boolean {
        return mInterstitialAd != null
    }

    private fun trackEstimatedAdRevenueToAdjust(interstitialAd: InterstitialAd) {
        // Each paid event is logged with its value, currency, precision, ad unit and mediation
        // adapter before being forwarded to Adjust.
        interstitialAd.setOnPaidEventListener { adValue ->
            val log = String.format(
                "INTERSTITIAL: Paid event of value %d microcents in currency %s of precision %s%n " +
                        "occurred for ad unit %s from ad network %s.",
                adValue.valueMicros,
                adValue.currencyCode,
                adValue.precisionType,
                interstitialAd.adUnitId,
                interstitialAd.responseInfo.mediationAdapterClassName
            )

            Log.d("AdMob_Adjust_LTV", log)

            //Need to update Adjust with revenue generated from Ad
            val adRevenue = AdjustAdRevenue("admob_sdk")
            // Micros are converted to whole currency units; for example, 1250000 micros becomes
            // 1.25 in the reported currency code.
            adRevenue.setRevenue(adValue.valueMicros / 1000000.0, adValue.currencyCode)
            Adjust.trackAdRevenue(adRevenue)
        }
    }

    companion object {
        private const val TAG = "InterstitialAdManager"
    }

}
