/*
 * Each call returns one Int from TicketDao.unsyncedCountNow, not a stream.
 */
package com.braravel.sunmiparkingpos

import com.braravel.sunmiparkingpos.data.TicketDao

internal class OnCreateUnsyncedCount(private val ticketDao: TicketDao) {
    suspend operator fun invoke(): Int = ticketDao.unsyncedCountNow()
}
