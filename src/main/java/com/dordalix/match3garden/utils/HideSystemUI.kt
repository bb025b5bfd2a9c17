/*
 * Puts the window into immersive full-screen and keeps it there: hideSystemUI sets the flags once
 * and installs a listener that re-applies them 2500 ms after the system bars reappear.
 */
package com.dordalix.match3garden.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window

fun hideSystemUI(window: Window) {
    hideUi(window)
    uiChangeListener(window)
}

private fun hideUi(window: Window) {
    Log.d("UI", "hideUI()")
    // The layout flags let content sit behind the bars, so it does not jump when they toggle.
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN
}

fun hideUiWithDelay(window: Window, delay: Long) {
    Handler(Looper.getMainLooper()).postDelayed(
        {
            hideUi(window)
        },
        delay
    )
}

private fun uiChangeListener(window: Window) {
    // Re-hides only when the fullscreen bit is cleared in the reported visibility.
    window.decorView
        .setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) hideUiWithDelay(
                window,
                2500
            )
        }
}
