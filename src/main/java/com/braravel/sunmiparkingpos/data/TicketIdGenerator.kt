/*
 * Builds ticket IDs from the device code and a counter kept in private SharedPreferences. The
 * create factory reads the device code from SyncSettings each time an ID is made, so a changed
 * code shows up in the next ID.
 */
package com.braravel.sunmiparkingpos.data

import android.content.Context
import android.content.SharedPreferences

import com.braravel.sunmiparkingpos.sync.SyncSettings

class TicketIdGenerator(
    private val prefs: SharedPreferences,
    private val deviceCode: () -> String
) {
    @Synchronized
    fun next(): String {
        // The first call on empty prefs gives 1. apply writes to disk in the background, but the
        // in-memory value updates at once, so the next read sees it.
        val next = prefs.getLong(KEY_COUNTER, 0L) + 1L
        prefs.edit().putLong(KEY_COUNTER, next).apply()
        return format(deviceCode(), next)
    }

    companion object {
        private const val PREFS_NAME = "parking_pos_ticket_counter"
        private const val KEY_COUNTER = "next_ticket_number"

        fun create(context: Context): TicketIdGenerator {
            val appContext = context.applicationContext
            val settings = SyncSettings(appContext)
            return TicketIdGenerator(
                prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
                deviceCode = { settings.deviceCode }
            )
        }

        fun format(deviceCode: String, number: Long): String {
            // The number is zero-padded to seven digits. Device code "A1" and number 42 give
            // "PK-A1-0000042".
            return String.format("PK-$deviceCode-%07d", number)
        }
    }
}
