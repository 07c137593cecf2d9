/*
 * Formats millisecond values as text: durations as minutes, seconds and milliseconds, and epoch
 * times as local clock or date-time strings.
 */
package com.brabedor.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Fmt {
    fun duration(ms: Long): String {
        // For 83456 ms: m = 1, s = 23, ms3 = 456, giving "1:23.456"; under a minute the minutes
        // part is dropped, as in "5.007".
        val m = ms / 60_000
        val s = (ms / 1000) % 60
        val ms3 = ms % 1000
        return if (m > 0) String.format(Locale.US, "%d:%02d.%03d", m, s, ms3)
        else String.format(Locale.US, "%d.%03d", s, ms3)
    }

    fun clock(epochMs: Long): String =
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(epochMs))

    fun dateTime(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(epochMs))
}
