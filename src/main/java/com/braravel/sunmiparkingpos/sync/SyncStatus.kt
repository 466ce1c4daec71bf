/*
 * Lists the sync outcomes, each with the string used when storing it.
 */
package com.braravel.sunmiparkingpos.sync

enum class SyncStatus(val storageValue: String) {
    DISABLED("sync_disabled"),
    SYNCED("synced"),
    FAILED("sync_failed")
}
