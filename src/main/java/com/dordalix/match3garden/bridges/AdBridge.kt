/*
 * Lets JavaScript in a WebView load, check and show ads. Each call is sent to a rewarded or an
 * interstitial manager, chosen by the "type" field of its JSON argument; both managers are built
 * in the constructor. The async methods answer through the handler with the Boolean that the
 * chosen manager's callback reports. The constructor also starts a lookup of the Google ad id and
 * caches the result for later reads.
 */
package com.dordalix.match3garden.bridges

import android.util.Log
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AppCompatActivity
import com.adjust.sdk.Adjust
import com.dordalix.match3garden.ads.InterstitialAdManager
import com.dordalix.match3garden.ads.RewardedAdManager
import com.dordalix.match3garden.data.UserAcquisitionHelper
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.nativebridge.Async
import com.dordalix.match3garden.nativebridge.CompletionHandler
import com.dordalix.match3garden.nativebridge.JsKotlinInterface
import com.dordalix.match3garden.tracking.Tracking
import com.dordalix.match3garden.utils.connectedToNetwork
import org.json.JSONObject

public class AdBridge : JsKotlinInterface {
    private var activity: AppCompatActivity
    private val interstitialAdManager: InterstitialAdManager
    private val rewardedAdManager: RewardedAdManager
    /**
     * Set by the Adjust lookup started in the constructor; any read before that lookup delivers
     * gets this initial value.
     */
    private var googleAdID = ""

    constructor(
        activity: AppCompatActivity,
        tracking: Tracking,
        userAcquisitionHelper: UserAcquisitionHelper,
        appStateLogger: AppStateLogger
    ) {
        this.activity = activity
        this.interstitialAdManager = InterstitialAdManager(activity, tracking, userAcquisitionHelper, appStateLogger)
        this.rewardedAdManager = RewardedAdManager(activity, tracking, userAcquisitionHelper, appStateLogger)
        // The lookup runs asynchronously, so the constructor returns before the id is known; a
        // null result leaves the field unchanged.
        Adjust.getGoogleAdId(activity) {
            if (it != null)
                this.googleAdID = it
        }
    }

//       --------------------------------     Load an Ad       --------------------------------

    @JavascriptInterface
    @Async
    public fun loadAd(obj: Any, handler: CompletionHandler<Boolean>) {
        // With no network connection, no load is attempted and the caller gets false at once.
        if (!connectedToNetwork(this.activity)) {
            handler.complete(false);
            return;
        }

        // The argument must be a JSONObject with string fields "type" and "id"; a missing key
        // makes org.json's get throw, and a value of another type fails the cast.
        val args = obj as JSONObject
        val adType = args.get("type") as String;
        val adUnitId = args.get("id") as String;

        // Only the exact string "rewarded" selects the rewarded manager; every other type,
        // including a misspelling, goes to the interstitial manager.
        if (adType == "rewarded") {
            rewardedAdManager.loadRewarded(adUnitId) {
                handler.complete(it);
            }
        } else {
            interstitialAdManager.loadInterstitial(adUnitId) {
                handler.complete(it)
            }
        }
    }
//       --------------------------------     Check if an Ad is Loaded       --------------------------------

    @JavascriptInterface
    public fun isAdLoaded(obj: Any): Boolean {
        val args = obj as JSONObject
        val adType = args.get("type") as String;
        Log.d("AdBridge", "isAdLoaded: ${args}");

        // Uses the same routing as loadAd but answers synchronously with the manager's current
        // state, so JavaScript can check before calling showAd.
        return if (adType == "rewarded")
            rewardedAdManager.isAdLoaded();
        else
            interstitialAdManager.isAdLoaded();
    }
//       --------------------------------     Show an Ad       --------------------------------

    @JavascriptInterface
    @Async
    public fun showAd(obj: Any, handler: CompletionHandler<Boolean>) {
        val adType = (obj as JSONObject).get("type") as String;
        Log.d("AdBridge", "showAd: ${obj}");

        // Unlike loadAd, there is no connectivity check; whether the show worked is left to the
        // manager's callback.
        if (adType == "rewarded") {
            rewardedAdManager.showRewarded {
                handler.complete(it);
            };
        } else {
            interstitialAdManager.playInterstitial {
                handler.complete(it);
            };
        }
    }
//       --------------------------------     Get Google Ad id        --------------------------------

    @JavascriptInterface
    public fun getGoogleAdId(obj: Any): String {
        // Ignores its argument; the result depends on whether the constructor's lookup has
        // finished.
        return googleAdID;
    }
}
