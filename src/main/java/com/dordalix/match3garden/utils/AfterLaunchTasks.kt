/*
 * Runs startup chores for the host activity: on Android 13 and later it asks for the notification
 * permission, it swallows back presses, and after a delay it starts server-time setup and
 * first-install tracking off the main thread.
 */
package com.dordalix.match3garden.utils

import android.Manifest
import android.os.Build
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dordalix.match3garden.data.UserAcquisitionHelper
import com.dordalix.match3garden.tracking.Tracking
import com.dordalix.match3garden.utils.time.initServerTime
import com.dordalix.match3garden.utils.time.setTimeOut
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

fun afterLaunchTasks(activity: AppCompatActivity, tracking: Tracking, userAcquisitionHelper: UserAcquisitionHelper, defaultDispatcher: CoroutineDispatcher) {
    // The result callback is empty, so a grant or denial is not acted on here, and registration
    // must happen before the activity reaches STARTED or it throws.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {}.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // An enabled callback with an empty body consumes every back press, so system back never
    // closes the activity.
    val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // do nothing.
        }
    }

    activity.onBackPressedDispatcher.addCallback(activity, callback)

    setTimeOut("AfterLaunchTasks", "Start Up", 1500 ) {
        // lifecycleScope cancels this coroutine if the activity is destroyed first, and the two
        // calls below run in this order within it.
        activity.lifecycleScope.launch(defaultDispatcher) {
            initServerTime(activity)
            userAcquisitionHelper.setFirstTimeInstall(activity, tracking)
        }
    }
}
