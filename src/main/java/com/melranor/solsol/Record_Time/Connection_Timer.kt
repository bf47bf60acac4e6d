/*
 * Measures how long the service has run. Creating the service stamps start_time, and each read of
 * timer_value1 stamps end_time with the current time and formats the gap as HH:MM:SS into
 * timer_value.
 */
package com.melranor.solsol.Record_Time

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class Connection_Timer: Service() {
    companion object{
        var  start_time: Date? = null
        var  end_time: Date? = null
        var  timer_value: String? = null
        /**
         * Reading this moves end_time to now. Example: 3,725,000 ms gives 3725 s, 62 min and 1 h,
         * so seconds 5 and minutes 2 yield "01:02:05". With no start_time it returns the previous
         * timer_value, initially null.
         */
        val timer_value1: String? get() {
            end_time = Calendar.getInstance().time

            if (start_time != null && end_time != null) {
                val different: Long = end_time!!.getTime() - start_time!!.getTime()
                val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(different)
                val totalMinutes = TimeUnit.MILLISECONDS.toMinutes(different)
                val elapsedHours = TimeUnit.MILLISECONDS.toHours(different)
                val elapsedSeconds = if (totalSeconds >= 60L) totalSeconds % 60 else totalSeconds
                val elapsedMinutes = if (totalMinutes >= 60L) totalMinutes % 60 else totalMinutes
                timer_value = (formatTime(elapsedHours) + ":"
                        + formatTime(elapsedMinutes) + ":"
                        + formatTime(elapsedSeconds))

            }
            return timer_value
        }

        /**
         * Pads a single digit to two. Three or more digits, such as 100 hours, come out as "00".
         */
        fun formatTime(time: Long): String {
            return if (time.toString().isEmpty()) {
                "00"
            } else {
                if (time.toString().length == 1) {
                    "0$time"
                } else {
                    if (time.toString().length == 2) {
                        "$time"
                    } else "00"
                }
            }
        }
    }



    override fun onCreate() {
        super.onCreate()
        start_time = Calendar.getInstance().time
    }
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
