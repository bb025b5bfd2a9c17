/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), whose API artifact no registry here serves.
 * There is no ad network behind it: a load answers on the main thread with an ad for any
 * non-blank ad unit id and fails for a blank one; showing an ad over a resumed activity reports it
 * shown, then dismissed, and over any other fails to show.
 */
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.rewarded.RewardItem

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdValue(val valueMicros: Long, val currencyCode: String, val precisionType: Int)

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String, val cause: LoadAdError? = null) : AdError(code, message)

class ResponseInfo(val mediationAdapterClassName: String?)

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

/**
 * What the interstitial and rewarded stand-ins share.
 */
abstract class FullScreenAd internal constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    val responseInfo = ResponseInfo(null)

    // No ad network pays here, so the listener never fires.
    fun setOnPaidEventListener(listener: OnPaidEventListener?) {}

    internal fun present(activity: Activity, onShown: () -> Unit = {}) {
        if ((activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == false) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(3, "The app is not in the foreground"))
            return
        }
        // Shown, reward and dismissed all fire inside show here; the real SDK reports dismissal
        // only when the user closes the ad.
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        onShown()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    internal companion object {
        fun <AdT> loadFor(adUnitId: String, callback: AdLoadCallback<AdT>, create: (String) -> AdT) {
            Handler(Looper.getMainLooper()).post {
                if (adUnitId.isBlank()) {
                    callback.onAdFailedToLoad(LoadAdError(1, "Invalid request: blank ad unit id"))
                } else {
                    callback.onAdLoaded(create(adUnitId))
                }
            }
        }
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = listOf<String>()

        fun setTestDeviceIds(testDeviceIds: List<String>) = apply { this.testDeviceIds = testDeviceIds }

        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdInspectorError(val code: Int, val message: String) {
    override fun toString() = "$code: $message"
}

fun interface OnAdInspectorClosedListener {
    fun onAdInspectorClosed(error: AdInspectorError?)
}

object MobileAds {
    // There is no ad network to configure.
    @JvmStatic
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {}

    // There is no ad inspector here: the listener is answered with an error.
    @JvmStatic
    fun openAdInspector(context: Context, listener: OnAdInspectorClosedListener) {
        Handler(Looper.getMainLooper()).post {
            listener.onAdInspectorClosed(AdInspectorError(0, "No ad inspector in the AdMob stand-in"))
        }
    }
}
