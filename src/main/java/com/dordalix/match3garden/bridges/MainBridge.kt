/*
 * Supplies the WebView game with facts about the device and its environment: device id, language,
 * time, GDPR scope and a first-launch flag. It also fades the native splash image in and out over
 * the page. JavaScript interface methods run off the UI thread, so the splash calls post their
 * view work to the main looper, and they complete their handler only when the fade animation ends.
 * The EU flag is looked up asynchronously in the constructor and cached for isEUState.
 */
package com.dordalix.match3garden.bridges

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.ImageView
import androidx.core.os.ConfigurationCompat
import com.instacart.library.truetime.TrueTime
import com.dordalix.match3garden.data.UserAcquisitionHelper
import com.dordalix.match3garden.nativebridge.Async
import com.dordalix.match3garden.nativebridge.CompletionHandler
import com.dordalix.match3garden.nativebridge.JsKotlinInterface
import com.dordalix.match3garden.utils.getDeviceUID
import com.dordalix.match3garden.utils.isEuUser
import java.util.Calendar

public class MainBridge : JsKotlinInterface {
    private var activity: Activity
    private val gameSplashScreenId: Int
    private val userAcquisitionHelper: UserAcquisitionHelper
    /**
     * Stays false until the isEuUser callback sets it, so any read before then reports a non-EU
     * user.
     */
    private var isEUState: Boolean = false;

    constructor(activity: Activity, gameSplashScreenId: Int, userAcquisitionHelper: UserAcquisitionHelper) {
        this.activity = activity
        this.gameSplashScreenId = gameSplashScreenId
        this.userAcquisitionHelper = userAcquisitionHelper

        // The callback may run after the constructor returns; it only updates the cached flag.
        isEuUser(activity) { it -> this.isEUState = it; }
    }

//       --------------------------------     Get Device Id       --------------------------------

    @JavascriptInterface
    public fun getDeviceId(msg: Any): Any? {
        // The id is also written to the debug log.
        var uid = getDeviceUID(activity);

        Log.d("MainBridge", "deviceID ${uid}");

        return uid
    }

//        // --------------------------------    Close Splash Screen       --------------------------------

    @JavascriptInterface
    @Async
    public fun closeSplashScreen(msg: Any, handler: CompletionHandler<Boolean>) {
        // Views may only be touched on the main thread, so the lookup and the animation are posted
        // to the main looper.
        Handler(Looper.getMainLooper()).post {
            val splashImageView = this.activity.findViewById<ImageView>(this.gameSplashScreenId);

            if (splashImageView == null) {
                return@post
            } else {
                // Fades to fully transparent over 250 ms; the view is set to GONE only after the
                // fade ends, so it stays visible while fading out and then stops taking layout
                // space and touches.
                splashImageView.animate().alpha(0f).setStartDelay(0).setDuration(250 // millisec
                ).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        splashImageView.visibility = View.GONE
                        handler.complete(true)
                    }
                })
            }
        }
    }

    // --------------------------------    Display Splash Screen       --------------------------------

    @JavascriptInterface
    @Async
    public fun displaySplashScreen(obj: Any, handler: CompletionHandler<Boolean>) {
        Handler(Looper.getMainLooper()).post {
            val splashImageView = activity.findViewById<ImageView>(gameSplashScreenId);

            if (splashImageView == null) {
                return@post
            } else {
                // When the fade begins, the view is made visible and its alpha is set to 0; the
                // handler completes once the 250 ms animation to full opacity finishes.
                splashImageView.animate().alpha(1f).setStartDelay(0).setDuration(250 // millis
                ).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        handler.complete(true)
                    }

                    override fun onAnimationStart(animation: Animator) {
                        splashImageView.visibility = View.VISIBLE
                        splashImageView.setAlpha(0f);
                    }
                })
            }
        }
    }

    // --------------------------------    Get Locale in ISO Format       --------------------------------

    @JavascriptInterface
    public fun getLocale(obj: Any): String {
        val resources = activity.resources
        val config = resources.configuration
        // Index 0 is the first locale in the configuration's list, which is the user's top
        // preference.
        val localeList = ConfigurationCompat.getLocales(config)
        val locale = localeList.get(0)
        // Keeps the first two characters of the language code; for example, a locale of en_US
        // gives "en".
        val languageCode = locale?.language.toString().substring(0, 2)

        return languageCode
    }

    // --------------------------------    Get Server Timestamp       --------------------------------

    @JavascriptInterface
    public fun getServerTime(msg: Any): Long {
        // TrueTime.now throws when TrueTime has not been initialised; the catch then falls back to
        // the device clock. Both paths return milliseconds since the epoch.
        return try {
            TrueTime.now().getTime();
        } catch (e: Exception) {
            Calendar.getInstance().getTime().getTime();
        }
    }

    // --------------------------------    Open an URL       --------------------------------

    @JavascriptInterface
    public fun openUrl(url: Any): Unit {
        val link = (url as String)
        // ACTION_VIEW lets the system choose an app that handles the URI's scheme; startActivity
        // throws ActivityNotFoundException when no app can handle it.
        val openUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link));

        activity.startActivity(openUrlIntent);
    }

    // --------------------------------    Return if user is under the GDPR scope       --------------------------------

    @JavascriptInterface
    public fun isEUState(msg: Any): Boolean {
        // Returns the value cached by the constructor's callback, or false if that callback has
        // not run yet.
        return this.isEUState;
    }

    // --------------------------------    Return if user is a first time user       --------------------------------

    @JavascriptInterface
    public fun isFirstTimeUser(msg: Any): Boolean {
        // Reads the helper's property on every call, so it reflects any change the helper makes
        // after construction.
        return this.userAcquisitionHelper.isFirstTimeUser;
    }
}
