/*
 * Manages parking tickets by keeping them in the local ticket store, pushing changes to the remote
 * sync client, and pricing them with the current site rates. Each new or closed ticket is written
 * locally first and then sent to the sync client. The client's result is saved as that ticket's
 * sync status, and retryPendingSync later resends the tickets the store reports as pending. Remote
 * data comes in through three paths: lookups of unknown ticket IDs, deletion batches fetched from
 * a cursor, and site configuration refreshes.
 */
package com.braravel.sunmiparkingpos.data

import com.braravel.sunmiparkingpos.model.ParkingFee
import com.braravel.sunmiparkingpos.model.PaymentMethod
import com.braravel.sunmiparkingpos.model.TicketStatus
import com.braravel.sunmiparkingpos.model.VehicleType
import com.braravel.sunmiparkingpos.pricing.PricingCalculator
import com.braravel.sunmiparkingpos.sync.RemoteSyncClient
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject

class ParkingRepository(
    private val ticketDao: TicketDao,
    private val syncClient: RemoteSyncClient,
    private val ticketIdGenerator: TicketIdGenerator,
    private val siteConfig: SiteConfigStore
) {
    fun recentTickets(): Flow<List<TicketEntity>> = ticketDao.recentTickets()

    fun openTicketCount(): Flow<Int> = ticketDao.openTicketCount()

    fun openTicketCount(vehicleType: VehicleType): Flow<Int> =
        ticketDao.openTicketCountByVehicle(vehicleType.storageValue)

    fun unsyncedCount(): Flow<Int> = ticketDao.unsyncedCount()

    suspend fun createTicket(
        vehicleType: VehicleType,
        vehicleNumber: String = "",
        nightPrepaid: Boolean = false
    ): TicketEntity {
        // One timestamp serves as entry, creation and update time, so a new ticket's three times
        // are identical.
        val now = System.currentTimeMillis()
        val ticket = TicketEntity(
            ticketId = ticketIdGenerator.next(),
            vehicleType = vehicleType.storageValue,
            vehicleNumber = vehicleNumber.trim().uppercase(),
            entryTimeMillis = now,
            prepaidAmountNpr = if (nightPrepaid) {
                // The night flat rate is copied into the ticket when it is created. Later changes
                // to the site profile therefore do not change what was prepaid, and calculateFee
                // passes this amount to the pricing calculator as prepaidAmountNpr.
                siteConfig.profile().rates(vehicleType).nightFlatNpr
            } else {
                0
            },
            createdAtMillis = now,
            updatedAtMillis = now
        )
        // The ticket is inserted before syncing, so it exists locally even if the push fails.
        // syncCreated then overwrites its sync status with the client's result.
        ticketDao.insert(ticket)
        syncCreated(ticket)
        return ticket
    }

    suspend fun getTicket(ticketId: String): TicketEntity? {
        return ticketDao.getTicket(ticketId.trim())
    }

    suspend fun getTicketOrRemote(ticketId: String): TicketEntity? {
        val cleanId = ticketId.trim()
        // A local row always wins. The remote service is asked only when the ID is unknown
        // locally.
        ticketDao.getTicket(cleanId)?.let { return it }

        val remoteJson = syncClient.fetchTicket(cleanId) ?: return null
        val ticket = remoteJson.toEntity() ?: return null
        // Any insert error is swallowed. The re-read returns the stored row when there is one, and
        // otherwise the parsed remote ticket.
        runCatching { ticketDao.insert(ticket) }
        return ticketDao.getTicket(cleanId) ?: ticket
    }

    /**
     * Rates are read from the current site profile on every call, so the fee reflects today's
     * rates for the ticket's vehicle rather than the rates at entry.
     */
    fun calculateFee(ticket: TicketEntity, exitTimeMillis: Long = System.currentTimeMillis()): ParkingFee {
        return PricingCalculator.calculate(
            rates = siteConfig.profile().rates(ticket.vehicle),
            entryTimeMillis = ticket.entryTimeMillis,
            exitTimeMillis = exitTimeMillis,
            prepaidAmountNpr = ticket.prepaidAmountNpr
        )
    }

    suspend fun closeTicket(
        ticketId: String,
        paymentMethod: PaymentMethod,
        exitTimeMillis: Long = System.currentTimeMillis()
    ): CloseTicketResult {
        val ticket = ticketDao.getTicket(ticketId.trim()) ?: return CloseTicketResult.NotFound
        // Returning early for closed tickets skips fee calculation and leaves the stored fee
        // untouched.
        if (ticket.ticketStatus == TicketStatus.CLOSED) {
            return CloseTicketResult.AlreadyClosed(ticket)
        }

        val fee = calculateFee(ticket, exitTimeMillis)
        val rowsUpdated = ticketDao.closeOpenTicket(
            ticketId = ticket.ticketId,
            exitTimeMillis = exitTimeMillis,
            feeNpr = fee.amountNpr,
            paymentMethod = paymentMethod.storageValue,
            updatedAtMillis = System.currentTimeMillis()
        )
        // No row changed: the ticket was closed elsewhere in the meantime.
        if (rowsUpdated == 0) {
            val latest = ticketDao.getTicket(ticket.ticketId) ?: ticket
            return CloseTicketResult.AlreadyClosed(latest)
        }

        // The row is re-read to return what the store holds. The copy built from the computed
        // values is used only if that read comes back null.
        val closed = ticketDao.getTicket(ticket.ticketId)
            ?: ticket.copy(
                exitTimeMillis = exitTimeMillis,
                status = TicketStatus.CLOSED.storageValue,
                feeNpr = fee.amountNpr,
                paymentMethod = paymentMethod.storageValue
            )
        syncClosed(closed)
        return CloseTicketResult.Closed(closed, fee)
    }

    /**
     * Open tickets are resent as creations and all other statuses as closures. The return value
     * counts only results stored as "synced".
     */
    suspend fun retryPendingSync(): Int {
        val pending = ticketDao.pendingSync()
        var synced = 0
        pending.forEach { ticket ->
            val result = if (ticket.ticketStatus == TicketStatus.OPEN) {
                syncClient.syncTicketCreated(ticket)
            } else {
                syncClient.syncTicketClosed(ticket)
            }
            ticketDao.updateSyncStatus(ticket.ticketId, result.storageValue)
            if (result.storageValue == "synced") synced += 1
        }
        return synced
    }

    suspend fun syncServerDeletions(): Int {
        // If the fetch returns null, this returns 0 and the cursor is not advanced.
        val deletions = syncClient.fetchDeletedTickets(syncClient.deletionCursorMillis()) ?: return 0
        var localMarked = 0
        // Each distinct deletion time gets one markDeleted call. For example, five tickets spread
        // over two timestamps make two calls, and their returned row counts are summed.
        deletions.tickets.groupBy { it.deletedAtMillis }.forEach { (deletedAtMillis, group) ->
            localMarked += ticketDao.markDeleted(group.map { it.ticketId }, deletedAtMillis)
        }
        // The cursor moves to the server's time only after every group has been marked, so an
        // exception above leaves the same deletions to be fetched again.
        syncClient.markDeletionSyncComplete(deletions.serverTimeMillis)
        return localMarked
    }

    suspend fun refreshSiteConfig(): Boolean {
        // A null response leaves the saved config unchanged and reports false.
        val json = syncClient.fetchSiteConfig() ?: return false
        siteConfig.saveFromJson(json)
        return true
    }

    private suspend fun syncCreated(ticket: TicketEntity) {
        ticketDao.updateSyncStatus(ticket.ticketId, syncClient.syncTicketCreated(ticket).storageValue)
    }

    private suspend fun syncClosed(ticket: TicketEntity) {
        ticketDao.updateSyncStatus(ticket.ticketId, syncClient.syncTicketClosed(ticket).storageValue)
    }

    /**
     * A blank or missing ticketId yields null. Missing times default to now and a missing vehicle
     * type to two-wheeler. The nullable fields stay null when isNull is true, which covers both an
     * absent key and a JSON null. The ticket is marked "synced" because it came from the server.
     */
    private fun JSONObject.toEntity(): TicketEntity? {
        val ticketId = optString("ticketId").trim()
        if (ticketId.isEmpty()) return null
        val now = System.currentTimeMillis()
        return TicketEntity(
            ticketId = ticketId,
            vehicleType = optString("vehicleType", VehicleType.TWO_WHEELER.storageValue),
            vehicleNumber = optString("vehicleNumber", ""),
            entryTimeMillis = optLong("entryTimeMillis", now),
            exitTimeMillis = if (isNull("exitTimeMillis")) null else optLong("exitTimeMillis"),
            status = optString("status", TicketStatus.OPEN.storageValue),
            feeNpr = if (isNull("feeNpr")) null else optInt("feeNpr"),
            prepaidAmountNpr = optInt("prepaidAmountNpr", 0),
            paymentMethod = if (isNull("paymentMethod")) null else optString("paymentMethod"),
            deletedAtMillis = if (isNull("deletedAtMillis")) null else optLong("deletedAtMillis"),
            createdAtMillis = optLong("createdAtMillis", now),
            updatedAtMillis = optLong("updatedAtMillis", now),
            lastSyncStatus = "synced"
        )
    }
}
