/*
 * Holds the attribution fields that Adjust reports, each marked with SerializeField. AdjustHelper
 * fills them from an Adjust attribution, and AdjustAttributionHelper turns them into JSON. Every
 * field is nullable and defaults to an empty string or zero.
 */
package com.dordalix.match3garden.tracking

import com.dordalix.match3garden.utils.reflection.annotations.SerializeField

data class AdjustAttributionData (
    @SerializeField
    var trackerToken: String? = "",
    @SerializeField
    var trackerName: String? = "",
    @SerializeField
    var network: String? = "",
    @SerializeField
    var campaign: String? = "",
    @SerializeField
    var adgroup: String? = "",
    @SerializeField
    var creative: String? = "",
    @SerializeField
    var clickLabel: String? = "",
    @SerializeField
    var adId: String? = "",
    @SerializeField
    var costType: String? = "",
    @SerializeField
    var costAmountVal: Number? = 0,
    @SerializeField
    var costCurrency: String? = "",
)
