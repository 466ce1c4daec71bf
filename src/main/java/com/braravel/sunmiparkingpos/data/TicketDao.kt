/*
 * Stores and queries parking tickets in the Room table tickets. Rows are soft-deleted by setting
 * deletedAtMillis, which hides them from lookups, counts and the recent list. The sync queries do
 * not check deletedAtMillis, so deleted rows are still picked up for sending. Closing or deleting
 * a ticket resets lastSyncStatus to 'pending', so the row comes back in pendingSync until
 * updateSyncStatus records a new status.
 */
package com.braravel.sunmiparkingpos.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TicketDao {
    /**
     * REPLACE overwrites the whole row when the ticketId already exists, including a closed
     * status, fee or deletion mark.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(ticket: TicketEntity)

    /**
     * A soft-deleted ticket returns null, just like a missing one.
     */
    @Query("SELECT * FROM tickets WHERE ticketId = :ticketId AND deletedAtMillis IS NULL LIMIT 1")
    suspend fun getTicket(ticketId: String): TicketEntity?

    @Query(
        """
        UPDATE tickets
        SET status = 'closed',
            exitTimeMillis = :exitTimeMillis,
            feeNpr = :feeNpr,
            paymentMethod = :paymentMethod,
            updatedAtMillis = :updatedAtMillis,
            lastSyncStatus = 'pending'
        WHERE ticketId = :ticketId AND status = 'open' AND deletedAtMillis IS NULL
        """
    )
    /**
     * Only an open ticket is closed; returns rows changed, so 0 means the ticket is missing, deleted
     * or already closed and a second close never overwrites the fee.
     */
    suspend fun closeOpenTicket(
        ticketId: String,
        exitTimeMillis: Long,
        feeNpr: Int,
        paymentMethod: String?,
        updatedAtMillis: Long
    ): Int

    /**
     * Room re-emits the count whenever the tickets table changes.
     */
    @Query("SELECT COUNT(*) FROM tickets WHERE status = 'open' AND deletedAtMillis IS NULL")
    fun openTicketCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM tickets WHERE status = 'open' AND vehicleType = :vehicleType AND deletedAtMillis IS NULL")
    fun openTicketCountByVehicle(vehicleType: String): Flow<Int>

    /**
     * Closed tickets are ranked by exit time and open ones by entry time. For example, a ticket in
     * at 10:00 and out at 12:00 comes before one still open since 11:00.
     */
    @Query(
        """
        SELECT * FROM tickets
        WHERE deletedAtMillis IS NULL
        ORDER BY COALESCE(exitTimeMillis, entryTimeMillis) DESC
        LIMIT :limit
        """
    )
    fun recentTickets(limit: Int = 10): Flow<List<TicketEntity>>

    /**
     * A null, blank, 'pending', 'failed' or 'local_only' status all count as unsent, and the
     * oldest updates are returned first.
     */
    @Query(
        """
        SELECT * FROM tickets
        WHERE lastSyncStatus IN ('pending', 'failed', 'local_only')
           OR lastSyncStatus IS NULL
           OR TRIM(lastSyncStatus) = ''
        ORDER BY updatedAtMillis ASC
        LIMIT :limit
        """
    )
    suspend fun pendingSync(limit: Int = 100): List<TicketEntity>

    /**
     * Has no deletedAtMillis filter. Bumping updatedAtMillis moves a row that failed to the back
     * of the pendingSync order.
     */
    @Query("UPDATE tickets SET lastSyncStatus = :syncStatus, updatedAtMillis = :updatedAtMillis WHERE ticketId = :ticketId")
    suspend fun updateSyncStatus(ticketId: String, syncStatus: String, updatedAtMillis: Long = System.currentTimeMillis())

    @Query("SELECT COUNT(*) FROM tickets WHERE lastSyncStatus IN ('pending', 'failed', 'local_only') OR lastSyncStatus IS NULL OR TRIM(lastSyncStatus) = ''")
    fun unsyncedCount(): Flow<Int>

    /**
     * Uses the same rule as unsyncedCount, but gives a one-time value instead of a Flow.
     */
    @Query("SELECT COUNT(*) FROM tickets WHERE lastSyncStatus IN ('pending', 'failed', 'local_only') OR lastSyncStatus IS NULL OR TRIM(lastSyncStatus) = ''")
    suspend fun unsyncedCountNow(): Int

    @Query(
        """
        UPDATE tickets
        SET deletedAtMillis = :deletedAtMillis,
            updatedAtMillis = :updatedAtMillis,
            lastSyncStatus = 'pending'
        WHERE ticketId IN (:ticketIds) AND deletedAtMillis IS NULL
        """
    )
    /**
     * Rows that are already deleted are skipped, so the returned count can be smaller than
     * ticketIds.size.
     */
    suspend fun markDeleted(
        ticketIds: List<String>,
        deletedAtMillis: Long,
        updatedAtMillis: Long = System.currentTimeMillis()
    ): Int
}
