/*
 * Room database holding the single tickets table at schema version 5, reached from older files
 * through four chained auto-migrations and handed out as one process-wide instance by get.
 */
package com.braravel.sunmiparkingpos.data

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TicketEntity::class], version = 5, autoMigrations = [AutoMigration(from = 1, to = 2), AutoMigration(from = 2, to = 3), AutoMigration(from = 3, to = 4), AutoMigration(from = 4, to = 5)])
abstract class AppDatabase : RoomDatabase() {
    abstract fun ticketDao(): TicketDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second null
         * check inside synchronized stops two threads from both building a database;
         * applicationContext keeps no Activity alive.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "parking_pos.db",
            ).build().also { instance = it }
        }
    }
}
