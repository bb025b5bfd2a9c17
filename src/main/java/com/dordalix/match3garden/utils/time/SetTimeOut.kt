package com.dordalix.match3garden.utils.time

import android.util.Log
import java.util.Timer
import java.util.TimerTask

fun setTimeOut(tag: String, name: String, milliseconds: Long, callback: () -> Unit): TimerTask {
    // Non-daemon timer thread, so it keeps running until the task fires or is cancelled.
    val timer = Timer(name, false)
    val task = object : TimerTask() {
        override fun run() {
            Log.d(tag, "TIMEOUT was reached: ${name}")
            timer.cancel()
            callback()
        }

        override fun cancel(): Boolean {
            timer.cancel()
            return super.cancel()
        }
    }
    timer.schedule(task, milliseconds)
    // Cancelling the returned task stops the callback and ends the timer thread.
    return task
}
