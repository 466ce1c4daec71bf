/*
 * Upgrades tickets from version 1 to 2 by adding vehicleNumber as non-null text, so existing rows
 * take the column default.
 */
package com.braravel.sunmiparkingpos.data

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `tickets` ADD COLUMN `vehicleNumber` TEXT NOT NULL DEFAULT ''")
    }
}
