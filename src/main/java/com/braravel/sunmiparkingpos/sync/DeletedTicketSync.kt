/*
 * Groups a list of deleted tickets with a server timestamp in milliseconds.
 */
package com.braravel.sunmiparkingpos.sync

data class DeletedTicketSync(
    val tickets: List<DeletedTicket>,
    val serverTimeMillis: Long
)
