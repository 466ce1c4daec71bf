/*
 * Concrete Room database behind AppDatabase. Its open delegate creates, drops and validates the
 * tickets table, the invalidation tracker watches that table, and the four auto-migration steps
 * are registered in version order. Room drives the flow: a new file gets createAllTables, an older
 * file runs onPreMigrate, the migrations, then onValidateSchema, and opening finishes in onOpen.
 * The ticket DAO is built on first request and reused for the life of this database object.
 */
package com.braravel.sunmiparkingpos.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first ticketDao call and then shared; lazy's default mode synchronizes that first
   * build, so two threads never get different DAOs.
   */
  private val ticketDaoLazy: Lazy<TicketDao> = lazy {
    TicketDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 5 must equal the @Database version; Room compares the identity stored in
    // room_master_table with these strings to tell whether the file matches this schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "24d8e38dba6ec859563882f4a3252a6a", "57ede8afc9af9ec07ead03b7f781638d") {
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // Column list must stay in step with TicketEntity, the migrations and onValidateSchema; IF
        // NOT EXISTS keeps a repeat call from failing.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tickets` (`ticketId` TEXT NOT NULL, `vehicleType` TEXT NOT NULL, `vehicleNumber` TEXT NOT NULL DEFAULT '', `entryTimeMillis` INTEGER NOT NULL, `exitTimeMillis` INTEGER, `status` TEXT NOT NULL, `feeNpr` INTEGER, `prepaidAmountNpr` INTEGER NOT NULL DEFAULT 0, `paymentMethod` TEXT DEFAULT NULL, `deletedAtMillis` INTEGER DEFAULT NULL, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `lastSyncStatus` TEXT NOT NULL, PRIMARY KEY(`ticketId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single identity row, overwriting it instead of failing when it
        // already exists.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '24d8e38dba6ec859563882f4a3252a6a')")
      }

      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        // Drops only tickets; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `tickets`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        // Starts change tracking on this connection so observers of tickets hear about later
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Removes full-text sync triggers before migrating; no FTS table is declared here.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Builds the expected shape of tickets and compares it with what read finds in the file; a
      // mismatch in columns fails the open with both shapes in the message.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTickets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, notNull, primary-key position and default; only ticketId has
        // position 1, so it is the single-column key.
        _columnsTickets.put("ticketId", TableInfo.Column("ticketId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTickets.put("vehicleType", TableInfo.Column("vehicleType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Quoted defaults here and below mirror the DEFAULT clauses the migrations added, e.g. "0"
        // for prepaidAmountNpr.
        _columnsTickets.put("vehicleNumber", TableInfo.Column("vehicleNumber", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsTickets.put("entryTimeMillis", TableInfo.Column("entryTimeMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTickets.put("exitTimeMillis", TableInfo.Column("exitTimeMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTickets.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTickets.put("feeNpr", TableInfo.Column("feeNpr", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTickets.put("prepaidAmountNpr", TableInfo.Column("prepaidAmountNpr", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsTickets.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsTickets.put("deletedAtMillis", TableInfo.Column("deletedAtMillis", "INTEGER", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY))
        _columnsTickets.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTickets.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTickets.put("lastSyncStatus", TableInfo.Column("lastSyncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected table has no foreign keys or indices.
        val _foreignKeysTickets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTickets: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTickets: TableInfo = TableInfo("tickets", _columnsTickets, _foreignKeysTickets, _indicesTickets)
        val _existingTickets: TableInfo = read(connection, "tickets")
        if (!_infoTickets.equals(_existingTickets)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tickets(com.braravel.sunmiparkingpos.data.TicketEntity).
              | Expected:
              |""".trimMargin() + _infoTickets + """
              |
              | Found:
              |""".trimMargin() + _existingTickets)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No shadow tables or views, so the tracker watches only tickets.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tickets")
  }

  public override fun clearAllTables() {
    // Deletes every row of tickets without dropping it; false because the schema declares no
    // foreign keys.
    super.performClear(false, "tickets")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TicketDao::class, TicketDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty because each of the four auto-migrations only adds a column and needs no rename or
    // delete spec.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Room chains these by from and to version, so a file at version 2 runs 2 to 3, 3 to 4, then 4
   * to 5.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(AppDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_3_4_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_4_5_Impl())
    return _autoMigrations
  }

  public override fun ticketDao(): TicketDao = ticketDaoLazy.value
}
