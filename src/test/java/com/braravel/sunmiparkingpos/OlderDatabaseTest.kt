/*
 * Writes a version-1 tickets table by hand into the app's database file, then opens the file
 * through AppDatabase. It checks that the upgrade to version 5 keeps the old row and fills the
 * later columns.
 */
package com.braravel.sunmiparkingpos

import android.database.sqlite.SQLiteDatabase
import com.braravel.sunmiparkingpos.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OlderDatabaseTest {
    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun schemaVersionOneFileUpgradesToFiveAndKeepsItsTickets() {
        val app = RuntimeEnvironment.getApplication()
        // The raw file must sit under the same name AppDatabase opens, and must be written before
        // AppDatabase is first opened in this application; reset in tearDown closes it afterwards.
        val file = app.getDatabasePath("parking_pos.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE tickets (ticketId TEXT NOT NULL, vehicleType TEXT NOT NULL, " +
                    "entryTimeMillis INTEGER NOT NULL, exitTimeMillis INTEGER, status TEXT NOT NULL, " +
                    "feeNpr INTEGER, createdAtMillis INTEGER NOT NULL, updatedAtMillis INTEGER NOT NULL, " +
                    "lastSyncStatus TEXT NOT NULL, PRIMARY KEY(ticketId))"
            )
            // One open four-wheeler row with only the version-1 columns; its exit time and fee
            // stay NULL.
            db.execSQL(
                "INSERT INTO tickets VALUES (?, ?, ?, NULL, ?, NULL, ?, ?, ?)",
                arrayOf<Any>("PK-B-0000007", "four_wheeler", 1_000L, "open", 1_000L, 1_000L, "synced")
            )
            // The SQLite user version of 1 marks the file as the old schema, so opening it through
            // AppDatabase runs the upgrade path.
            db.version = 1
        }

        val ticket = runBlocking { AppDatabase.get(app).ticketDao().getTicket("PK-B-0000007") }!!

        assertEquals("four_wheeler", ticket.vehicleType)
        // Columns added after version 1 read back as the defaults asserted here.
        assertEquals("", ticket.vehicleNumber)
        assertEquals(0, ticket.prepaidAmountNpr)
        assertNull(ticket.paymentMethod)
        assertEquals(5, AppDatabase.get(app).openHelper.readableDatabase.version)
    }
}
