/*
 * Suspending contract for printing the four receipt kinds, each reporting its outcome as a
 * PrintResult.
 */
package com.braravel.sunmiparkingpos.printer

import com.braravel.sunmiparkingpos.data.TicketEntity
import com.braravel.sunmiparkingpos.model.ParkingFee

interface ReceiptPrinter {
    suspend fun printEntryReceipt(ticket: TicketEntity): PrintResult
    suspend fun printNightPrepaidReceipt(ticket: TicketEntity): PrintResult
    suspend fun printExitReceipt(ticket: TicketEntity, fee: ParkingFee): PrintResult
    suspend fun printTestReceipt(): PrintResult
}
