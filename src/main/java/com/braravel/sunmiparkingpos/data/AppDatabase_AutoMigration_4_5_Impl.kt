/*
 * Upgrades tickets from version 4 to 5 by adding nullable deletedAtMillis, so each existing row
 * starts with no deletion time.
 */
package com.braravel.sunmiparkingpos.data

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_4_5_Impl : Migration(4, 5) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `tickets` ADD COLUMN `deletedAtMillis` INTEGER DEFAULT NULL")
    }
}
