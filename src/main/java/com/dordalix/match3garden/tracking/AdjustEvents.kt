/*
 * Maps each tracked milestone to its Adjust event token, read through event. The milestones are ad
 * impressions and day-one thresholds for sessions, minutes played and ads played.
 */
package com.dordalix.match3garden.tracking

enum class AdjustEvents(val event: String) {
    INTEGRATION_TEST_EVENT("957lhn"),
    INTERSTITIAL_AD_IMPRESSION("mju819"),
    REWARDED_AD_IMPRESSION("sf1img"),
    AD_IMPRESSION("cdjld0"),
    DAY_ONE_05_SESSIONS("saewlj"),
    DAY_ONE_10_SESSIONS("wu1l8f"),
    DAY_ONE_15_SESSIONS("7mlz4m"),
    DAY_ONE_30_MINUTES("2wn7ke"),
    DAY_ONE_45_MINUTES("2qz1u6"),
    DAY_ONE_60_MINUTES("6wamuz"),
    DAY_ONE_5_ADS_PLAYED("k4jzz5"),
    DAY_ONE_10_ADS_PLAYED("1ng12j"),
    DAY_ONE_15_ADS_PLAYED("h38r8g")
}
