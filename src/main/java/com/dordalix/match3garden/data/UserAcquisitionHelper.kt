package com.dordalix.match3garden.data

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dordalix.match3garden.bridges.types.TrackingData
import com.dordalix.match3garden.tracking.AdjustEvents
import com.dordalix.match3garden.tracking.Tracking
import com.dordalix.match3garden.tracking.UserAcquisitionKeys
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A helper to log install day events through [Tracking], using the [AdjustEvents] tokens.
 */
class UserAcquisitionHelper(private val activity: AppCompatActivity) : DefaultLifecycleObserver {

    /**
     * True when the current device's date matches the saved install date
     */
    var isFirstInstallDate: Boolean = false
        private set

    /**
     * True when no ads have been watched on the install day yet
     */
    var isFirstTimeUser: Boolean = false
        private set

    // Number of sessions on the install day; events fire at fixed counts.
    var sessionCount: Int = 0

    // Only used when a user is playing on their first install date
    var secondCount: Int = 0

    private val calendar = Calendar.getInstance()
    private var installDate: String? = null
    /**
     * Only day, month and year are kept, so equal strings mean the same calendar day regardless of
     * the time.
     */
    private val dateFormatter = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)

    /**
     * Captured once at construction, so a session that runs past midnight still compares against
     * the day the helper was created.
     */
    private val todayDate: String = dateFormatter.format(calendar.time)
    private var tracking: Tracking? = null

    private val ioDispatcher = Dispatchers.IO

    // Drives the per-second play time counter; null while paused
    private var looperHandler: Handler? = null

    override fun onResume(owner: LifecycleOwner) {
        // Log the time played on their first install date.
        if (isFirstInstallDate && looperHandler == null) {
            activity.lifecycleScope.launch(ioDispatcher) {
                updateTime()
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        // The handler is only ever set on the install date, so other days have nothing to stop.
        if (!isFirstInstallDate) return
        looperHandler?.removeCallbacksAndMessages(null)
        looperHandler = null
    }

    /**
     * Loads the saved install date and, when today is the install date, starts
     * the install day tracking.
     */
    suspend fun setFirstTimeInstall(activity: Activity, tracking: Tracking) {
        this.tracking = tracking

        // Get the saved date, or the current date when none is saved.
        installDate = AppDataStore.getString(activity, UserAcquisitionKeys.INSTALL_DAY, todayDate)

        // Returns 0 if the key does not exist
        val adsWatched = AppDataStore.getInt(activity, UserAcquisitionKeys.INSTALL_DAY_ADS_WATCHED, 0)
        isFirstTimeUser = adsWatched == 0

        if (todayDate == installDate) {
            isFirstInstallDate = true

            // If today is the install date, save it, and start counting
            // the amount of time played on their first install date.
            saveDateNowAsInstallTime(activity, todayDate)
            incrementInstallDaySessionCount(activity, tracking)
            updateTime()
        }
    }

    /**
     * Adds a second to the total time of gameplay on the user's first install date.
     */
    private fun updateTime() {
        // onPause drops the pending tick and clears this field, which the runnable reschedules
        // through, so the per-second chain stops after a pause and a new handler restarts it.
        looperHandler = Handler(Looper.getMainLooper())

        activity.lifecycleScope.launch(ioDispatcher) {
            // Loads the stored total asynchronously; ticks that run before it finishes are
            // overwritten by the loaded value.
            secondCount = AppDataStore.getInt(activity, UserAcquisitionKeys.INSTALL_DAY_TIME_PLAYED, 0)
        }

        // Repeats every second while the handler is set
        looperHandler?.post(object : Runnable {
            override fun run() {
                // Each tick persists the new total and checks it against the play-time milestones.
                val seconds = ++secondCount
                looperHandler?.postDelayed(this, 1000L)
                activity.lifecycleScope.launch(ioDispatcher) {
                    AppDataStore.save(activity, UserAcquisitionKeys.INSTALL_DAY_TIME_PLAYED, seconds)
                    logDayOnePlayDuration(seconds)
                }
            }
        })
    }

    private suspend fun saveDateNowAsInstallTime(context: Context, date: String) {
        if (context is AppCompatActivity) {
            context.lifecycleScope.launch(ioDispatcher) {
                AppDataStore.save(context, UserAcquisitionKeys.INSTALL_DAY, date)
            }
        }
    }

    /**
     * Reads the stored count, adds this session and saves it, so the total survives restarts
     * within the same day.
     */
    private suspend fun incrementInstallDaySessionCount(context: Context, tracking: Tracking) {
        // Sessions are only counted and reported on the install date.
        if (!isFirstInstallDate) return
        sessionCount = AppDataStore.getInt(context, UserAcquisitionKeys.INSTALL_DAY_SESSIONS, 0)
        sessionCount++
        if (context is AppCompatActivity) {
            context.lifecycleScope.launch(ioDispatcher) {
                AppDataStore.save(context, UserAcquisitionKeys.INSTALL_DAY_SESSIONS, sessionCount)
            }
        }
        // Exact matches only, so each milestone fires on the one launch that reaches 5, 10 or 15
        // sessions.
        when (sessionCount) {
            5 -> tracking.logEvent(TrackingData(
                AdjustEvents.DAY_ONE_05_SESSIONS.toString().lowercase(),
                null,
                adjust_token = AdjustEvents.DAY_ONE_05_SESSIONS.event
            ))
            10 -> tracking.logEvent(TrackingData(
                AdjustEvents.DAY_ONE_10_SESSIONS.toString().lowercase(),
                null,
                adjust_token = AdjustEvents.DAY_ONE_10_SESSIONS.event
            ))
            15 -> tracking.logEvent(TrackingData(
                AdjustEvents.DAY_ONE_15_SESSIONS.toString().lowercase(),
                null,
                adjust_token = AdjustEvents.DAY_ONE_15_SESSIONS.event
            ))
        }
    }

    suspend fun incrementInstallDayAdsWatched(cxt: Context, tracking: Tracking) {
        // Ads are only counted on the install date, so the stored count never grows on later days.
        if (!isFirstInstallDate) return
        val adsWatched = AppDataStore.getInt(cxt, UserAcquisitionKeys.INSTALL_DAY_ADS_WATCHED, 0)
        // Reflects the count before this ad, so it stays true for the call that records the first
        // ad.
        isFirstTimeUser = adsWatched == 0
        val updatedAdsCount = adsWatched + 1
        AppDataStore.save(cxt, UserAcquisitionKeys.INSTALL_DAY_ADS_WATCHED, updatedAdsCount)
        // Exact matches, so each of the 5, 10 and 15 ad milestones is logged once as the count
        // passes it.
        when (updatedAdsCount) {
            5 -> {
                tracking.logEvent(TrackingData(
                    AdjustEvents.DAY_ONE_5_ADS_PLAYED.toString().lowercase(
                        Locale.ROOT
                    ),
                    null,
                    adjust_token = AdjustEvents.DAY_ONE_5_ADS_PLAYED.event
                ))
            }
            10 -> {
                tracking.logEvent(TrackingData(
                    AdjustEvents.DAY_ONE_10_ADS_PLAYED.toString().lowercase(
                        Locale.ROOT
                    ),
                    null,
                    adjust_token = AdjustEvents.DAY_ONE_10_ADS_PLAYED.event
                ))
            }
            15 -> {
                tracking.logEvent(TrackingData(
                    AdjustEvents.DAY_ONE_15_ADS_PLAYED.toString().lowercase(
                        Locale.ROOT
                    ),
                    null,
                    adjust_token = AdjustEvents.DAY_ONE_15_ADS_PLAYED.event
                ))
            }
        }
    }

    /**
     * Called every second with the running total; 1800, 2700 and 3600 seconds are 30, 45 and 60
     * minutes.
     */
    fun logDayOnePlayDuration(seconds: Int) {
        if (!isFirstInstallDate) return
        when (seconds) {
            // tracking stays null until setFirstTimeInstall runs, in which case nothing is logged.
            1800 -> tracking?.logEvent(TrackingData(
                AdjustEvents.DAY_ONE_30_MINUTES.toString().lowercase(
                    Locale.ROOT
                ),
                null,
                adjust_token = AdjustEvents.DAY_ONE_30_MINUTES.event
            ))
            2700 -> tracking?.logEvent(TrackingData(
                AdjustEvents.DAY_ONE_45_MINUTES.toString().lowercase(
                    Locale.ROOT
                ),
                null,
                adjust_token = AdjustEvents.DAY_ONE_45_MINUTES.event
            ))
            3600 -> tracking?.logEvent(TrackingData(
                AdjustEvents.DAY_ONE_60_MINUTES.toString().lowercase(
                    Locale.ROOT
                ),
                null,
                adjust_token = AdjustEvents.DAY_ONE_60_MINUTES.event
            ))
        }
    }
}
