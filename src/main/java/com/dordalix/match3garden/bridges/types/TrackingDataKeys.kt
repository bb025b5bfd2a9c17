/*
 * Gives the JSON key names logEvent reads. TOKEN's key matches TrackingData's adjust_token field.
 */
package com.dordalix.match3garden.bridges.types

enum class TrackingDataKeys(val key: String) {
    EVENT("event"),
    TOKEN("adjust_token"),
    VALUE("value"),
    PARAMETERS("parameters")
}
