/*
 * Room-backed data access for the `tickets` table. It covers inserting a ticket, looking one up by
 * id, live counts and lists exposed as Flows, a queue of rows awaiting sync, closing an open
 * ticket with its fee and payment, and soft deletion. Writes go through `performSuspending` with
 * the read-only flag off and the transaction flag on; one-shot reads run read-only outside a
 * transaction. Every SELECT skips rows whose `deletedAtMillis` is set, so `markDeleted` hides rows
 * from all readers without removing them. Each Flow is tied to the `tickets` table and re-runs its
 * query after any write to that table, including writes made through this class.
 */
package com.braravel.sunmiparkingpos.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements `TicketDao` by preparing SQL on connections from the given database. Each query maps
 * result columns back to `TicketEntity` by name, with no type converters.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class TicketDao_Impl(
  __db: RoomDatabase,
) : TicketDao {
  /**
   * Source of every connection used below; the adapter and all queries depend on it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused on every `insert`, so the INSERT text and its binding logic
   * live in one place.
   */
  private val __insertAdapterOfTicketEntity: EntityInsertAdapter<TicketEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfTicketEntity = object : EntityInsertAdapter<TicketEntity>() {
      // With OR ABORT, a row that breaks a table constraint such as a unique key makes the
      // statement fail and throws out of `insert`. The existing row is neither replaced nor kept
      // silently.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `tickets` (`ticketId`,`vehicleType`,`vehicleNumber`,`entryTimeMillis`,`exitTimeMillis`,`status`,`feeNpr`,`prepaidAmountNpr`,`paymentMethod`,`deletedAtMillis`,`createdAtMillis`,`updatedAtMillis`,`lastSyncStatus`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 13 follow the column list in `createQuery` exactly, so a column added
      // there must be bound here at the matching index. Nullable fields bind SQL NULL explicitly
      // rather than a default value.
      protected override fun bind(statement: SQLiteStatement, entity: TicketEntity) {
        statement.bindText(1, entity.ticketId)
        statement.bindText(2, entity.vehicleType)
        statement.bindText(3, entity.vehicleNumber)
        statement.bindLong(4, entity.entryTimeMillis)
        val _tmpExitTimeMillis: Long? = entity.exitTimeMillis
        if (_tmpExitTimeMillis == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpExitTimeMillis)
        }
        statement.bindText(6, entity.status)
        val _tmpFeeNpr: Int? = entity.feeNpr
        if (_tmpFeeNpr == null) {
          statement.bindNull(7)
        } else {
          // SQLite integers are 64-bit and the statement only offers `bindLong`, so the Int fee is
          // widened; reads narrow it back with `toInt()`.
          statement.bindLong(7, _tmpFeeNpr.toLong())
        }
        statement.bindLong(8, entity.prepaidAmountNpr.toLong())
        val _tmpPaymentMethod: String? = entity.paymentMethod
        if (_tmpPaymentMethod == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPaymentMethod)
        }
        val _tmpDeletedAtMillis: Long? = entity.deletedAtMillis
        if (_tmpDeletedAtMillis == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpDeletedAtMillis)
        }
        statement.bindLong(11, entity.createdAtMillis)
        statement.bindLong(12, entity.updatedAtMillis)
        statement.bindText(13, entity.lastSyncStatus)
      }
    }
  }

  /**
   * Runs as a write inside a transaction (read-only false, transaction true), so a failed insert
   * leaves no partial state.
   */
  public override suspend fun insert(ticket: TicketEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTicketEntity.insert(_connection, ticket)
  }

  /**
   * Returns null both when no row has this id and when the row exists but is soft-deleted. Callers
   * cannot tell those two cases apart from the result.
   */
  public override suspend fun getTicket(ticketId: String): TicketEntity? {
    val _sql: String = "SELECT * FROM tickets WHERE ticketId = ? AND deletedAtMillis IS NULL LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ticketId)
        // With `SELECT *`, positions are resolved by column name rather than assumed, and a
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfVehicleType: Int = getColumnIndexOrThrow(_stmt, "vehicleType")
        val _columnIndexOfVehicleNumber: Int = getColumnIndexOrThrow(_stmt, "vehicleNumber")
        val _columnIndexOfEntryTimeMillis: Int = getColumnIndexOrThrow(_stmt, "entryTimeMillis")
        val _columnIndexOfExitTimeMillis: Int = getColumnIndexOrThrow(_stmt, "exitTimeMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFeeNpr: Int = getColumnIndexOrThrow(_stmt, "feeNpr")
        val _columnIndexOfPrepaidAmountNpr: Int = getColumnIndexOrThrow(_stmt, "prepaidAmountNpr")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt, "deletedAtMillis")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfLastSyncStatus: Int = getColumnIndexOrThrow(_stmt, "lastSyncStatus")
        val _result: TicketEntity?
        if (_stmt.step()) {
          val _tmpTicketId: String
          _tmpTicketId = _stmt.getText(_columnIndexOfTicketId)
          val _tmpVehicleType: String
          _tmpVehicleType = _stmt.getText(_columnIndexOfVehicleType)
          val _tmpVehicleNumber: String
          _tmpVehicleNumber = _stmt.getText(_columnIndexOfVehicleNumber)
          val _tmpEntryTimeMillis: Long
          _tmpEntryTimeMillis = _stmt.getLong(_columnIndexOfEntryTimeMillis)
          val _tmpExitTimeMillis: Long?
          if (_stmt.isNull(_columnIndexOfExitTimeMillis)) {
            _tmpExitTimeMillis = null
          } else {
            _tmpExitTimeMillis = _stmt.getLong(_columnIndexOfExitTimeMillis)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpFeeNpr: Int?
          if (_stmt.isNull(_columnIndexOfFeeNpr)) {
            _tmpFeeNpr = null
          } else {
            // The stored value is read as Long and narrowed, so a value outside Int range would
            // wrap per Kotlin's `Long.toInt()`. A NULL fee stays null rather than becoming 0.
            _tmpFeeNpr = _stmt.getLong(_columnIndexOfFeeNpr).toInt()
          }
          val _tmpPrepaidAmountNpr: Int
          _tmpPrepaidAmountNpr = _stmt.getLong(_columnIndexOfPrepaidAmountNpr).toInt()
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtMillis)) {
            _tmpDeletedAtMillis = null
          } else {
            _tmpDeletedAtMillis = _stmt.getLong(_columnIndexOfDeletedAtMillis)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpLastSyncStatus: String
          _tmpLastSyncStatus = _stmt.getText(_columnIndexOfLastSyncStatus)
          // Arguments are positional, so this order must match `TicketEntity`'s constructor
          // parameters; swapping two same-typed fields such as the two timestamps would compile
          // and silently mix them.
          _result = TicketEntity(_tmpTicketId,_tmpVehicleType,_tmpVehicleNumber,_tmpEntryTimeMillis,_tmpExitTimeMillis,_tmpStatus,_tmpFeeNpr,_tmpPrepaidAmountNpr,_tmpPaymentMethod,_tmpDeletedAtMillis,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpLastSyncStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closes the statement even when a column read throws, so prepared statements are not left
        // open on the connection.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the newest non-deleted tickets by `entryTimeMillis`, at most `limit` of them. For
   * example, limit 20 with 35 live rows emits the 20 latest entries. SQLite treats a negative
   * LIMIT as no upper bound.
   */
  public override fun recentTickets(limit: Int): Flow<List<TicketEntity>> {
    val _sql: String = "SELECT * FROM tickets WHERE deletedAtMillis IS NULL ORDER BY entryTimeMillis DESC LIMIT ?"
    // The `arrayOf("tickets")` argument is the invalidation set: any write to that table causes
    // this block to run again and emit a fresh list.
    return createFlow(__db, false, arrayOf("tickets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfVehicleType: Int = getColumnIndexOrThrow(_stmt, "vehicleType")
        val _columnIndexOfVehicleNumber: Int = getColumnIndexOrThrow(_stmt, "vehicleNumber")
        val _columnIndexOfEntryTimeMillis: Int = getColumnIndexOrThrow(_stmt, "entryTimeMillis")
        val _columnIndexOfExitTimeMillis: Int = getColumnIndexOrThrow(_stmt, "exitTimeMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFeeNpr: Int = getColumnIndexOrThrow(_stmt, "feeNpr")
        val _columnIndexOfPrepaidAmountNpr: Int = getColumnIndexOrThrow(_stmt, "prepaidAmountNpr")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt, "deletedAtMillis")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfLastSyncStatus: Int = getColumnIndexOrThrow(_stmt, "lastSyncStatus")
        val _result: MutableList<TicketEntity> = mutableListOf()
        // Reads every returned row in query order; an empty table yields an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: TicketEntity
          val _tmpTicketId: String
          _tmpTicketId = _stmt.getText(_columnIndexOfTicketId)
          val _tmpVehicleType: String
          _tmpVehicleType = _stmt.getText(_columnIndexOfVehicleType)
          val _tmpVehicleNumber: String
          _tmpVehicleNumber = _stmt.getText(_columnIndexOfVehicleNumber)
          val _tmpEntryTimeMillis: Long
          _tmpEntryTimeMillis = _stmt.getLong(_columnIndexOfEntryTimeMillis)
          val _tmpExitTimeMillis: Long?
          if (_stmt.isNull(_columnIndexOfExitTimeMillis)) {
            _tmpExitTimeMillis = null
          } else {
            _tmpExitTimeMillis = _stmt.getLong(_columnIndexOfExitTimeMillis)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpFeeNpr: Int?
          if (_stmt.isNull(_columnIndexOfFeeNpr)) {
            _tmpFeeNpr = null
          } else {
            _tmpFeeNpr = _stmt.getLong(_columnIndexOfFeeNpr).toInt()
          }
          val _tmpPrepaidAmountNpr: Int
          _tmpPrepaidAmountNpr = _stmt.getLong(_columnIndexOfPrepaidAmountNpr).toInt()
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtMillis)) {
            _tmpDeletedAtMillis = null
          } else {
            _tmpDeletedAtMillis = _stmt.getLong(_columnIndexOfDeletedAtMillis)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpLastSyncStatus: String
          _tmpLastSyncStatus = _stmt.getText(_columnIndexOfLastSyncStatus)
          _item = TicketEntity(_tmpTicketId,_tmpVehicleType,_tmpVehicleNumber,_tmpEntryTimeMillis,_tmpExitTimeMillis,_tmpStatus,_tmpFeeNpr,_tmpPrepaidAmountNpr,_tmpPaymentMethod,_tmpDeletedAtMillis,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpLastSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live count of tickets with status `open` that are not soft-deleted. It changes when
   * `closeOpenTicket` or `markDeleted` modifies a row.
   */
  public override fun openTicketCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM tickets WHERE status = 'open' AND deletedAtMillis IS NULL"
    return createFlow(__db, false, arrayOf("tickets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // `COUNT(*)` always produces exactly one row, so the 0 branch is only a fallback and a
        // table with no matches still yields 0 from the row itself.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the single COUNT value; it is read as Long and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same count as `openTicketCount`, restricted to rows whose `vehicleType` equals the argument
   * exactly. An unknown type simply yields 0.
   */
  public override fun openTicketCountByVehicle(vehicleType: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM tickets WHERE status = 'open' AND vehicleType = ? AND deletedAtMillis IS NULL"
    return createFlow(__db, false, arrayOf("tickets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, vehicleType)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot batch of rows still needing upload, meaning those marked `pending` or `sync_failed`,
   * oldest `updatedAtMillis` first. For example, rows updated at 100, 300 and 200 with limit 2
   * return the rows at 100 and 200. A row that failed and is not touched again keeps its place
   * near the front.
   */
  public override suspend fun pendingSync(limit: Int): List<TicketEntity> {
    // `trimMargin()` strips everything up to each `|`; the leftover newlines and spaces are
    // whitespace that SQLite ignores.
    val _sql: String = """
        |
        |        SELECT * FROM tickets
        |        WHERE lastSyncStatus IN ('pending', 'sync_failed')
        |          AND deletedAtMillis IS NULL
        |        ORDER BY updatedAtMillis ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Read-only and outside a transaction, so the batch is a snapshot; rows changed after it
    // returns are not reflected in the list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfTicketId: Int = getColumnIndexOrThrow(_stmt, "ticketId")
        val _columnIndexOfVehicleType: Int = getColumnIndexOrThrow(_stmt, "vehicleType")
        val _columnIndexOfVehicleNumber: Int = getColumnIndexOrThrow(_stmt, "vehicleNumber")
        val _columnIndexOfEntryTimeMillis: Int = getColumnIndexOrThrow(_stmt, "entryTimeMillis")
        val _columnIndexOfExitTimeMillis: Int = getColumnIndexOrThrow(_stmt, "exitTimeMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFeeNpr: Int = getColumnIndexOrThrow(_stmt, "feeNpr")
        val _columnIndexOfPrepaidAmountNpr: Int = getColumnIndexOrThrow(_stmt, "prepaidAmountNpr")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfDeletedAtMillis: Int = getColumnIndexOrThrow(_stmt, "deletedAtMillis")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfLastSyncStatus: Int = getColumnIndexOrThrow(_stmt, "lastSyncStatus")
        val _result: MutableList<TicketEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TicketEntity
          val _tmpTicketId: String
          _tmpTicketId = _stmt.getText(_columnIndexOfTicketId)
          val _tmpVehicleType: String
          _tmpVehicleType = _stmt.getText(_columnIndexOfVehicleType)
          val _tmpVehicleNumber: String
          _tmpVehicleNumber = _stmt.getText(_columnIndexOfVehicleNumber)
          val _tmpEntryTimeMillis: Long
          _tmpEntryTimeMillis = _stmt.getLong(_columnIndexOfEntryTimeMillis)
          val _tmpExitTimeMillis: Long?
          if (_stmt.isNull(_columnIndexOfExitTimeMillis)) {
            _tmpExitTimeMillis = null
          } else {
            _tmpExitTimeMillis = _stmt.getLong(_columnIndexOfExitTimeMillis)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpFeeNpr: Int?
          if (_stmt.isNull(_columnIndexOfFeeNpr)) {
            _tmpFeeNpr = null
          } else {
            _tmpFeeNpr = _stmt.getLong(_columnIndexOfFeeNpr).toInt()
          }
          val _tmpPrepaidAmountNpr: Int
          _tmpPrepaidAmountNpr = _stmt.getLong(_columnIndexOfPrepaidAmountNpr).toInt()
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpDeletedAtMillis: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtMillis)) {
            _tmpDeletedAtMillis = null
          } else {
            _tmpDeletedAtMillis = _stmt.getLong(_columnIndexOfDeletedAtMillis)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpLastSyncStatus: String
          _tmpLastSyncStatus = _stmt.getText(_columnIndexOfLastSyncStatus)
          _item = TicketEntity(_tmpTicketId,_tmpVehicleType,_tmpVehicleNumber,_tmpEntryTimeMillis,_tmpExitTimeMillis,_tmpStatus,_tmpFeeNpr,_tmpPrepaidAmountNpr,_tmpPaymentMethod,_tmpDeletedAtMillis,_tmpCreatedAtMillis,_tmpUpdatedAtMillis,_tmpLastSyncStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live counterpart of `unsyncedCountNow`, and the two SQL strings are identical. A change to
   * which statuses count as unsynced must be made in both, and in `pendingSync`, or the badge and
   * the batch will disagree.
   */
  public override fun unsyncedCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM tickets WHERE lastSyncStatus IN ('pending', 'sync_failed') AND deletedAtMillis IS NULL"
    return createFlow(__db, false, arrayOf("tickets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single read of the same count for code that needs a value now instead of a stream.
   */
  public override suspend fun unsyncedCountNow(): Int {
    val _sql: String = "SELECT COUNT(*) FROM tickets WHERE lastSyncStatus IN ('pending', 'sync_failed') AND deletedAtMillis IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves one ticket from `open` to `closed`, recording its exit time, fee and payment method and
   * queueing it for sync by setting `lastSyncStatus` to `pending`. It returns the number of rows
   * changed. That is 1 on success and 0 if the id is unknown, the ticket is already closed, or it
   * is soft-deleted, so a second call for the same ticket returns 0 and leaves the first fee in
   * place.
   */
  public override suspend fun closeOpenTicket(
    ticketId: String,
    exitTimeMillis: Long,
    feeNpr: Int,
    paymentMethod: String?,
    updatedAtMillis: Long,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE tickets
        |        SET status = 'closed',
        |            exitTimeMillis = ?,
        |            feeNpr = ?,
        |            paymentMethod = ?,
        |            updatedAtMillis = ?,
        |            lastSyncStatus = 'pending'
        |        WHERE ticketId = ? AND status = 'open' AND deletedAtMillis IS NULL
        |        
        """.trimMargin()
    // The write runs in a transaction so the row update and the changed-row count are read on the
    // same connection without other writes in between.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Indices follow the order of `?` in the SQL: four SET values, then the ticket id in WHERE
        // at position 5.
        _stmt.bindLong(_argIndex, exitTimeMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, feeNpr.toLong())
        _argIndex = 3
        // A null payment method is stored as SQL NULL, overwriting any earlier value in that
        // column.
        if (paymentMethod == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, paymentMethod)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, updatedAtMillis)
        _argIndex = 5
        _stmt.bindText(_argIndex, ticketId)
        // An UPDATE returns no rows, so one `step()` is enough to execute it.
        _stmt.step()
        // Counts rows changed by the statement just stepped on this connection, so it must stay
        // right after `step()` and before any other statement runs there.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the sync status and timestamp for the id with no filter on status or
   * `deletedAtMillis`, so it also changes closed and soft-deleted rows. Nothing is returned, and
   * an unknown id is a silent no-op.
   */
  public override suspend fun updateSyncStatus(
    ticketId: String,
    syncStatus: String,
    updatedAtMillis: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE tickets
        |        SET lastSyncStatus = ?,
        |            updatedAtMillis = ?
        |        WHERE ticketId = ?
        |        
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, syncStatus)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtMillis)
        _argIndex = 3
        _stmt.bindText(_argIndex, ticketId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft-deletes every listed ticket by stamping `deletedAtMillis`, and sets `lastSyncStatus` to
   * `synced` so the rows drop out of the unsynced counts and `pendingSync`. It returns how many
   * rows changed; a repeated or unknown id in the list does not add to that count.
   */
  public override suspend fun markDeleted(
    ticketIds: List<String>,
    deletedAtMillis: Long,
    updatedAtMillis: Long,
  ): Int {
    // The SQL is built per call because the number of `?` marks in the IN list depends on how many
    // ids are passed.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE tickets")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET deletedAtMillis = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            updatedAtMillis = ")
    _stringBuilder.append("?")
    _stringBuilder.append(",")
    _stringBuilder.append("\n")
    _stringBuilder.append("            lastSyncStatus = 'synced'")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE ticketId IN (")
    val _inputSize: Int = ticketIds.size
    // Appends one comma-separated `?` per id; for example, 3 ids produce `?,?,?` inside the
    // parentheses.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    // Runs as one statement in a transaction, so either all listed rows are marked or none are.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, deletedAtMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAtMillis)
        // The two timestamps occupy indices 1 and 2, so ids bind from 3 onward. With 3 ids they
        // take indices 3, 4 and 5, matching the placeholders appended above.
        _argIndex = 3
        for (_item in ticketIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        // Returns the rows actually changed, which can be fewer than `ticketIds.size` when some
        // ids do not exist.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every mapped column is read and bound directly as text or an
     * integer, with no custom type conversion.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
