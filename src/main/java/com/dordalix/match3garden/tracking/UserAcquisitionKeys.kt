package com.dordalix.match3garden.tracking

/**
 * Storage keys for install-day user acquisition counters; key holds the stored name.
 */
enum class UserAcquisitionKeys(val key: String) {
    //key to save install date
    INSTALL_DAY("installed_day"),

    //key to save install + some date sessions
    INSTALL_DAY_SESSIONS("installed_day_sessions"),

    //key to save install + some time played
    INSTALL_DAY_TIME_PLAYED("installed_day_time_played"),

    //key to save install + some ads count
    INSTALL_DAY_ADS_WATCHED("installed_day_ads_watched")
}
