package com.dordalix.match3garden.tracking

/**
 * Event keys for local notification tracking; key holds the name string.
 */
enum class TrackingEvents(val key: String){
    //Used for schedule local notifications
    LocalNotificationScheduled("local_notification_scheduled"),

    //Used for track clicks on notification
    LocalNotificationOpened("local_notification_opened")
}
