/*
 * Stores the sync configuration in the private "parking_sync" shared preferences. Each value is
 * normalized on write and read fresh on every get, so separate instances see the same data.
 * isEnabled is derived from baseUrl rather than stored.
 */
package com.braravel.sunmiparkingpos.sync

import android.content.Context
import androidx.core.content.edit
import java.util.Locale

class SyncSettings(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("parking_sync", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = preferences.getString(KEY_BASE_URL, DEFAULT_BASE_URL).orEmpty()
        set(value) {
            preferences.edit {
                putString(KEY_BASE_URL, value.trim().trimEnd('/'))
            }
        }

    var apiKey: String
        get() = preferences.getString(KEY_API_KEY, "").orEmpty()
        set(value) {
            preferences.edit {
                putString(KEY_API_KEY, value.trim())
            }
        }

    var deviceCode: String
        get() = preferences.getString(KEY_DEVICE_CODE, DEFAULT_DEVICE_CODE).orEmpty()
        set(value) {
            val normalized = value.trim().uppercase(Locale.ROOT)
            preferences.edit {
                // Codes outside A to D fall back to "A", so " b " is stored as "B" but "E" is
                // stored as "A".
                putString(KEY_DEVICE_CODE, if (normalized in ALLOWED_DEVICE_CODES) normalized else DEFAULT_DEVICE_CODE)
            }
        }

    var lastDeletionSyncMillis: Long
        get() = preferences.getLong(KEY_LAST_DELETION_SYNC_MILLIS, 0L)
        set(value) {
            preferences.edit {
                // Negative values are stored as 0, which is also the value read when nothing was
                // ever saved.
                putLong(KEY_LAST_DELETION_SYNC_MILLIS, value.coerceAtLeast(0L))
            }
        }

    val isEnabled: Boolean
        get() = baseUrl.startsWith("http://") || baseUrl.startsWith("https://")

    companion object {
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_API_KEY = "api_key"
        private const val KEY_DEVICE_CODE = "device_code"
        private const val KEY_LAST_DELETION_SYNC_MILLIS = "last_deletion_sync_millis"
        val ALLOWED_DEVICE_CODES = listOf("A", "B", "C", "D")
        const val DEFAULT_DEVICE_CODE = "A"
        const val DEFAULT_BASE_URL = "https://parking-pos.example/api"
    }
}
