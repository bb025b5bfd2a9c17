/*
 * Stand-in for AdMob's interstitial ads (not served): see com.google.android.gms.ads.FullScreenAd.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

class InterstitialAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    fun show(activity: Activity) {
        present(activity)
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            // Context and request are ignored; unlike AdMob, nothing is fetched over a network.
            loadFor(adUnitId, loadCallback, ::InterstitialAd)
        }
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
