/*
 * Pairs a ticket id with its deletion time in milliseconds.
 */
package com.braravel.sunmiparkingpos.sync

data class DeletedTicket(
    val ticketId: String,
    val deletedAtMillis: Long
)
