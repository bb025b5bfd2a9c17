/*
 * Carries one tracking event as built by TrackingBridge.logEvent. Every field is nullable,
 * defaults to null, and is marked for serialization.
 */
package com.dordalix.match3garden.bridges.types

import com.dordalix.match3garden.utils.reflection.annotations.SerializeField

import org.json.JSONObject

data class TrackingData(
    @SerializeField var event: String? = null,
    @SerializeField var parameters: JSONObject? = null,
    @SerializeField var adjust_token: String? = null,
    @SerializeField var value: Double? = null
)
