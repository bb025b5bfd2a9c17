package com.dordalix.match3garden.utils

import android.app.Activity
import android.telephony.TelephonyManager
import java.util.Locale

// The EU and EEA states and the United Kingdom, where the GDPR applies.
private val gdprCountries = setOf(
    "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
    "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"
)

/**
 * Answers whether the user's country, taken from the SIM, else the network, else the device
 * locale, is one where the GDPR applies.
 */
fun isEuUser(activity: Activity, callback: (Boolean) -> Unit) {
    val telephonyManager = activity.getSystemService(TelephonyManager::class.java)
    // Empty or missing values fall through to the next source. If all three are empty, "" matches
    // nothing and the answer is false.
    val country = listOf(telephonyManager?.simCountryIso, telephonyManager?.networkCountryIso, Locale.getDefault().country)
        .firstOrNull { !it.isNullOrEmpty() } ?: ""
    // SIM and network codes are lowercase, hence uppercasing. The callback runs before this
    // function returns.
    callback(country.uppercase(Locale.ROOT) in gdprCountries)
}
