/*
 * Upgrades tickets from version 2 to 3 by adding prepaidAmountNpr as a non-null integer; rows
 * already stored read 0.
 */
package com.braravel.sunmiparkingpos.data

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `tickets` ADD COLUMN `prepaidAmountNpr` INTEGER NOT NULL DEFAULT 0")
    }
}
