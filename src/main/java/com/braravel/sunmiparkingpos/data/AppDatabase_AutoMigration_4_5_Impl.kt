package com.braravel.sunmiparkingpos.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_4_5_Impl : Migration(4, 5) {
    override fun migrate(connection: SQLiteConnection) {
        // Old rows start with a null deletion time.
        SQLite.execSQL(connection, "ALTER TABLE `tickets` ADD COLUMN `deletedAtMillis` INTEGER DEFAULT NULL")
    }
}
