/*
 * Names the settings; each becomes a package-prefixed key in PreferenceHelper.
 */
package com.dordalix.match3garden.utils.preferences

enum class Preference {
    Alarms,
    AutoSubscribedToPushNotifications,
}
