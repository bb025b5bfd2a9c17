/*
 * Reads the player id preference, passing a newly generated random UUID as the default on every
 * call.
 */
package com.dordalix.match3garden.utils

import android.app.Activity
import com.dordalix.match3garden.R
import com.dordalix.match3garden.utils.preferences.PreferenceHelper
import java.util.UUID

fun getDeviceUID(act: Activity): String {
    return PreferenceHelper.getString(act, R.string.player_id, UUID.randomUUID().toString())
}
