/*
 * Result of closing a ticket: closed with its computed fee, already closed, or no matching ticket.
 */
package com.braravel.sunmiparkingpos.data

import com.braravel.sunmiparkingpos.model.ParkingFee

sealed interface CloseTicketResult {
    data class Closed(val ticket: TicketEntity, val fee: ParkingFee) : CloseTicketResult
    data class AlreadyClosed(val ticket: TicketEntity) : CloseTicketResult
    data object NotFound : CloseTicketResult
}
