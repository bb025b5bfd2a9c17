/*
 * Loads and shows one AdMob rewarded ad for an activity, reporting each outcome through a one-shot
 * Boolean handler. loadRewarded stores its handler, then either answers at once from an ad already
 * held or starts a load on the activity's lifecycle scope. A successful load stores the ad,
 * attaches its full-screen callbacks, answers the handler and registers a paid-event listener that
 * forwards revenue to Adjust. showRewarded stores its handler and presents the ad; dismissal,
 * failure to show and having no ad all end in showCallback, which drops the ad so the next show
 * needs a fresh load.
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
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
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

class RewardedAdManager(
    private val activity: AppCompatActivity,
    private val tracking: Tracking,
    private val userAcquisitionHelper: UserAcquisitionHelper,
    private val appStateLogger: AppStateLogger,
) {

    companion object {
        private const val TAG = "RewardedAdManager"
    }

    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val adRequest = AdRequest.Builder().build()
    /**
     * The one ad held; non-null is what isAdLoaded reports as ready, and it is cleared after a
     * failed load and after every show outcome.
     */
    private var mRewardedAd: RewardedAd? = null
    /**
     * Each handler slot holds one pending caller; a second call before the first resolves
     * overwrites it, so only the latest handler is answered.
     */
    private var loadHandler: ((Boolean) -> Unit)? = null
    private var showHandler: ((Boolean) -> Unit)? = null

    fun loadRewarded(adUnit: String, handler: (Boolean) -> Unit) {
        // Stored before the ready check because loadCallback reads the handler from this field
        // rather than taking it as an argument.
        loadHandler = handler
        // An already loaded ad answers this caller at once.
        if (isAdLoaded()) {
            loadCallback(true)
            return
        }
        // The catch only sees exceptions thrown while starting the load; load failures reported by
        // the SDK arrive through onAdFailedToLoad instead.
        activity.lifecycleScope.launch(mainDispatcher) {
            try {
                load(adUnit)
            } catch (e: Exception) {
                Log.d(TAG, "Load rewarded ad fail: $e")
                appStateLogger.logAction(LogActions.LoadRewardedAdError.action)
                Sentry.captureException(e)
                Sentry.clearBreadcrumbs()
            }
        }
    }

    private fun load(adUnit: String) {
        appStateLogger.logAction(LogActions.LoadRewardedAdStart.action)
        RewardedAd.load(
            activity,
            adUnit,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    appStateLogger.logAction(LogActions.LoadRewardedAdFail.action)
                    Log.d(
                        TAG,
                        "Rewarded Ad was NOT loaded. ${adError.message} | Cause: ${adError.cause} | Code: ${adError.code}"
                    )
                    Sentry.addBreadcrumb(
                        Breadcrumb().apply {
                            category = "Ad networks"
                            message =
                                "Rewarded Ad FailedToLoad. Message: ${adError.message} | Cause: ${adError.cause} | Code: ${adError.code}"
                            level = SentryLevel.INFO
                        }
                    )
                    // Leaves no ad behind, so isAdLoaded turns false and a later loadRewarded
                    // starts a new request.
                    mRewardedAd = null
                    loadCallback(false)
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Log.d(TAG, "Rewarded Ad was loaded.")
                    appStateLogger.logAction(LogActions.LoadRewardedAdComplete.action)
                    mRewardedAd = rewardedAd
                    // Callbacks are attached before the load handler runs, so a show started from
                    // that handler already reports its outcome.
                    attachCallbacks()
                    loadCallback(true)
                    trackEstimatedAdRevenueToAdjust(rewardedAd)
                }
            }
        )
    }

    /**
     * A dismissed ad answers the show handler with true, one that fails to show with false.
     */
    private fun attachCallbacks() {
        mRewardedAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    Log.d(TAG, "Ad was shown. Player is currently watching Ad.")
                    appStateLogger.logAction(LogActions.ShowRewardedAdStart.action)
                }

                // Only dismissal reports success; onAdShowedFullScreenContent just logs, so the
                // show handler waits until the player closes the ad.
                override fun onAdDismissedFullScreenContent() {
                    Log.d(TAG, "Ad was watched and dismissed.")
                    appStateLogger.logAction(LogActions.ShowRewardedAdComplete.action)
                    showCallback(true)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    appStateLogger.logAction(LogActions.ShowRewardedAdError.action)
                    Log.d(TAG, "Show rewarded ad fail: ${adError.message}")
                    showCallback(false)
                }
            }
    }

    fun showRewarded(handler: (Boolean) -> Unit) {
        showHandler = handler
        // Any exception while showing is turned into showCallback(false), so the caller still gets
        // an answer and the ad is dropped.
        activity.lifecycleScope.launch(mainDispatcher) {
            try {
                show()
            } catch (e: Exception) {
                appStateLogger.logAction(LogActions.ShowRewardedAdError.action)
                Log.d(TAG, "Show rewarded ad fail: $e")
                showCallback(false)
            }
        }
    }

    private fun show() {
        if (mRewardedAd != null) {
            // The lambda is the reward listener: it runs when the player earns the reward, logging
            // a general and a rewarded impression event.
            mRewardedAd?.show(activity) { rewardItem ->
                tracking.logEvent(
                    TrackingData(AdjustEvents.AD_IMPRESSION.toString(), null, AdjustEvents.AD_IMPRESSION.event)
                )
                tracking.logEvent(
                    TrackingData(
                        AdjustEvents.REWARDED_AD_IMPRESSION.toString(),
                        null,
                        AdjustEvents.REWARDED_AD_IMPRESSION.event
                    )
                )
                // Runs on the IO dispatcher, and counts ads watched only while
                // userAcquisitionHelper reports the first install date.
                activity.lifecycleScope.launch(ioDispatcher) {
                    if (userAcquisitionHelper.isFirstInstallDate) {
                        userAcquisitionHelper.incrementInstallDayAdsWatched(activity, tracking)
                    }
                }
            }
        } else {
            Log.d(TAG, "The rewarded ad wasn't ready yet. mRewardedAd was null")
            showCallback(false)
        }
    }

    private fun loadCallback(success: Boolean) {
        // Invoking and then nulling makes each handler answer at most once; a later answer with no
        // handler set does nothing.
        this.loadHandler?.invoke(success)
        this.loadHandler = null
    }

    private fun showCallback(success: Boolean) {
        this.showHandler?.invoke(success)
        this.showHandler = null
        // The ad is dropped on every show outcome, success or failure, so isAdLoaded is false
        // until the next load succeeds.
        mRewardedAd = null
        // Each show outcome also passes the activity window to hideUiWithDelay with a 2500 ms
        // delay.
        hideUiWithDelay(activity.window, 2500L)
    }

    fun isAdLoaded(): Boolean = mRewardedAd != null

    private fun trackEstimatedAdRevenueToAdjust(ad: RewardedAd) {
        // Set on each newly loaded ad; runs whenever the SDK reports a paid event for it,
        // independent of the show handler.
        ad.setOnPaidEventListener { adValue ->
            val mediationAdapterClassName = ad.responseInfo.mediationAdapterClassName

            val msg = "REWARDED: " +
                    String.format(
                        "Paid event of value %d microcents in currency %s of precision %s%n"
                                + " occurred for ad unit %s from ad network %s.",
                        adValue.valueMicros,
                        adValue.currencyCode,
                        adValue.precisionType,
                        ad.adUnitId,
                        mediationAdapterClassName
                    )
            Log.d("AdMob_Adjust_LTV", msg)

            val adjustAdRevenue = AdjustAdRevenue("admob_sdk")
            // valueMicros is divided by one million to give currency units, for example 12500
            // becomes 0.0125 in adValue.currencyCode.
            adjustAdRevenue.setRevenue(
                adValue.valueMicros.toDouble() / 1000000,
                adValue.currencyCode
            )
            // Track ad revenue
            Adjust.trackAdRevenue(adjustAdRevenue)
        }
    }
}
