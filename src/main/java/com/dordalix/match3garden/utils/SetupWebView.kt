/*
 * Wires the game's web view to native code: it sets up debugging, tracking and logging, exposes
 * eight bridge objects to JavaScript under fixed names, loads the game page on a fresh start, then
 * initialises Adjust with the prepared view. The bridges share the tracking, logger and
 * acquisition helpers passed in, and the logger receives both the view and the log bridge. The
 * same NativeWebView instance that came in is returned.
 */
package com.dordalix.match3garden.utils

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.dordalix.match3garden.R
import com.dordalix.match3garden.bridges.AdBridge
import com.dordalix.match3garden.bridges.DataBridge
import com.dordalix.match3garden.bridges.LogBridge
import com.dordalix.match3garden.bridges.MainBridge
import com.dordalix.match3garden.bridges.NotificationBridge
import com.dordalix.match3garden.bridges.PurchaseBridge
import com.dordalix.match3garden.bridges.ServicesBridge
import com.dordalix.match3garden.bridges.TrackingBridge
import com.dordalix.match3garden.config.Config
import com.dordalix.match3garden.data.PlayerDataHelper
import com.dordalix.match3garden.data.UserAcquisitionHelper
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.nativebridge.NativeWebView
import com.dordalix.match3garden.services.google.PlayServices
import com.dordalix.match3garden.tracking.AdjustHelper
import com.dordalix.match3garden.tracking.Tracking

fun setupWebView(
    activity: AppCompatActivity,
    application: Application,
    nativeWebView: NativeWebView,
    userAcquisitionHelper: UserAcquisitionHelper,
    playerDataHelper: PlayerDataHelper,
    tracking: Tracking,
    appStateLogger: AppStateLogger,
    googlePlayServices: PlayServices,
    savedInstanceState: Bundle?,
 ): NativeWebView {

    // Remote web-contents debugging is on only when the app is built as debuggable.
    nativeWebView.setNativeWebContentsDebuggingEnabled(
        (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    )
    nativeWebView.setTracking(tracking)
    nativeWebView.setLogging(appStateLogger)

    val mainBridge = MainBridge(activity, R.id.gameSplashScreen, userAcquisitionHelper)
    val ad = AdBridge(activity, tracking, userAcquisitionHelper, appStateLogger)
    val data = DataBridge(playerDataHelper)
    val purchase = PurchaseBridge(activity, appStateLogger)
    val notifications = NotificationBridge(activity, tracking)
    val services = ServicesBridge(activity, googlePlayServices, appStateLogger)
    val trackingBridge = TrackingBridge(activity, tracking)
    val logBridge = LogBridge()

    // The logger receives the view and the log bridge before the game page load below is issued.
    appStateLogger.addWebView(nativeWebView)
    appStateLogger.addLogBridge(logBridge)

    // Each string is the name the page's JavaScript uses to reach that bridge.
    nativeWebView.addJavascriptObject(mainBridge, "Main")
    nativeWebView.addJavascriptObject(ad, "Ad")
    nativeWebView.addJavascriptObject(data, "Data")
    nativeWebView.addJavascriptObject(purchase, "Purchase")
    nativeWebView.addJavascriptObject(notifications, "Notifications")
    nativeWebView.addJavascriptObject(services, "Services")
    nativeWebView.addJavascriptObject(trackingBridge, "Tracking")
    nativeWebView.addJavascriptObject(logBridge, "Log")

    nativeWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

    // Only a fresh launch loads the game page; when savedInstanceState is present, no load is
    // issued here.
    if (savedInstanceState == null) {
        nativeWebView.loadUrl(Config.GAME_PATH)
        nativeWebView.reload()
    }


    nativeWebView.requestFocus()

    // Adjust is initialised last, after every bridge is attached and the load has been requested.
    AdjustHelper().getInstance().init(activity, application, nativeWebView)

    return nativeWebView
}

/**
 * Applies a test-device configuration to Mobile Ads, then opens the ad inspector and logs any
 * error it reports.
 */
private fun testAdMobMediation(act: Activity) {
    // Mediation debugger - this should only be used in testing application
    val testDeviceIds = listOf("DE33214766A911B9689900DC6E10E809")
    val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
    MobileAds.setRequestConfiguration(configuration)

    MobileAds.openAdInspector(act) { error ->
        Log.d("testAdMobMediation", "error $error")
    }
}
