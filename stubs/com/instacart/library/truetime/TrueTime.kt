/*
 * Replacement for TrueTime (com.instacart.library.truetime is not served), doing the real work
 * with commons-net: initialize() asks an NTP server for the clock offset, and now() is the device
 * clock plus that offset. The server is the system property truetime.host (tests and CI point it
 * at 127.0.0.1), else a public NTP pool.
 */
package com.instacart.library.truetime

import java.io.IOException
import java.net.InetAddress
import java.time.Duration
import java.util.Date
import org.apache.commons.net.ntp.NTPUDPClient

class TrueTime private constructor() {
    @Throws(IOException::class)
    fun initialize() {
        val client = NTPUDPClient()
        client.setDefaultTimeout(Duration.ofSeconds(5))
        try {
            client.open()
            val timeInfo = client.getTime(InetAddress.getByName(System.getProperty("truetime.host", "pool.ntp.org")))
            timeInfo.computeDetails()
            clockOffset = timeInfo.offset ?: throw IOException("The NTP answer gave no clock offset")
        } finally {
            client.close()
        }
    }

    companion object {
        private val instance = TrueTime()

        @Volatile
        private var clockOffset: Long? = null

        @JvmStatic
        fun build() = instance

        @JvmStatic
        fun now(): Date {
            val offset = clockOffset ?: throw IllegalStateException("TrueTime has not been initialized")
            // A device clock change after initialize() moves this; TrueTime counts from uptime
            // instead.
            return Date(System.currentTimeMillis() + offset)
        }
    }
}
