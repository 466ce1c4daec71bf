package com.braravel.sunmiparkingpos.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Receipt and screen times in the device's time zone; each call makes its own formatter, since
 * SimpleDateFormat is not thread-safe.
 */
object TimeText {
    /** e.g. "12/12 14:05", short enough to share a 32-character row with a ticket id. */
    fun compactDateTime(millis: Long): String = format("dd/MM HH:mm", millis)

    /** e.g. "2026-12-12 14:05". */
    fun dateTime(millis: Long): String = format("yyyy-MM-dd HH:mm", millis)

    /** e.g. 45 gives "45 min" and 125 gives "2 hr 5 min". */
    fun duration(minutes: Long): String {
        val hours = minutes / 60
        val rest = minutes % 60
        return if (hours == 0L) "$rest min" else "$hours hr $rest min"
    }

    /**
     * Locale.US keeps the digits and separators the same whatever the device language. The time
     * zone still comes from the device default.
     */
    private fun format(pattern: String, millis: Long): String =
        SimpleDateFormat(pattern, Locale.US).format(Date(millis))
}
