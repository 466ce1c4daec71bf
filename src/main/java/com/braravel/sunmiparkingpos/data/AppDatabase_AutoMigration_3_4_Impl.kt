/*
 * Upgrades tickets from version 3 to 4 by adding a nullable paymentMethod text column, left null
 * on existing rows.
 */
package com.braravel.sunmiparkingpos.data

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_3_4_Impl : Migration(3, 4) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `tickets` ADD COLUMN `paymentMethod` TEXT DEFAULT NULL")
    }
}
