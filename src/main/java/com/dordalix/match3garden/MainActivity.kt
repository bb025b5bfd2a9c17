/*
 * Hosts the game's single screen, a NativeWebView, and ties it to the Android activity lifecycle.
 * Helper objects are created lazily on first use. The user-acquisition helper and the app-state
 * logger also observe the lifecycle. onCreate sets up the WebView, then starts Firebase Remote
 * Config, then runs the post-launch tasks. Later callbacks pass pause, resume, destroy and state
 * save and restore on to the WebView.
 */
package com.dordalix.match3garden

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.dordalix.match3garden.data.PlayerDataHelper
import com.dordalix.match3garden.data.UserAcquisitionHelper
import com.dordalix.match3garden.log.AppStateLogger
import com.dordalix.match3garden.nativebridge.NativeWebView
import com.dordalix.match3garden.services.firebase.FirebaseData
import com.dordalix.match3garden.services.google.PlayServices
import com.dordalix.match3garden.tracking.Tracking
import com.dordalix.match3garden.utils.IntentHelper
import com.dordalix.match3garden.utils.afterLaunchTasks
import com.dordalix.match3garden.utils.hideSystemUI
import com.dordalix.match3garden.utils.setupWebView
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class MainActivity : AppCompatActivity() {

    private lateinit var remoteConfig: FirebaseRemoteConfig
    private lateinit var webView: NativeWebView
    private val appStateLogger by lazy { AppStateLogger() }
    private val firebaseData by lazy { FirebaseData() }
    private val userAcquisitionHelper by lazy { UserAcquisitionHelper(this) }
    /**
     * Creating playerDataHelper on first access also creates firebaseData and appStateLogger if
     * they do not exist yet.
     */
    private val playerDataHelper by lazy { PlayerDataHelper(this, firebaseData, appStateLogger) }
    private val tracking by lazy { Tracking(this) }
    private val googlePlayServices by lazy { PlayServices(this, appStateLogger) }
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are registered before setContentView, so both observers receive lifecycle events
        // starting from ON_CREATE.
        lifecycle.addObserver(userAcquisitionHelper)
        lifecycle.addObserver(appStateLogger)

        hideSystemUI(window)

        setContentView(R.layout.activity_main)

        // webView is lateinit, so it must be assigned here before any later lifecycle callback
        // uses it. An earlier access throws UninitializedPropertyAccessException.
        webView = setupWebView(this, application,
            findViewById(R.id.webview), userAcquisitionHelper, playerDataHelper, tracking, appStateLogger, googlePlayServices, savedInstanceState)

        setupRemoteConfig()

        afterLaunchTasks(this, tracking, userAcquisitionHelper, defaultDispatcher)

        // Intent extras are checked only on a fresh launch; when the activity is recreated with a
        // saved bundle, they are skipped.
        if (savedInstanceState == null) IntentHelper.checkForExtras(this, intent)
    }



    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        webView.saveState(bundle)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.requestFocus()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only requestCode and data are passed to PlayServices; resultCode is not.
        googlePlayServices.onActivityResult(requestCode, data)
    }

    private fun setupRemoteConfig() {
        remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // 3600 seconds is one hour; fetches within that window use cached values.
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // fetchAndActivate completes asynchronously, so the next line may log a default or
        // previously activated value.
        remoteConfig.fetchAndActivate()
        Log.i("MainActivity", "remoteConfig.IS_LOCAL_PUSH_NOTIFICATIONS_ENABLED = " + Firebase.remoteConfig.getBoolean("IS_LOCAL_PUSH_NOTIFICATIONS_ENABLED"))
    }
}
