/*
 * Holds a single compile-time boolean flag, set to false, for local push notifications.
 */
package com.dordalix.match3garden.config

object FeatureToggle {
    const val IS_LOCAL_PUSH_NOTIFICATIONS_ENABLED = false
}
