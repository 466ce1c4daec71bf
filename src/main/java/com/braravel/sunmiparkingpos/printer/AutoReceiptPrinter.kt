/*
 * Implements ReceiptPrinter by sending each receipt kind to whichever of two concrete printers
 * seems reachable, with one fallback to the other on failure. Each public print call wraps the
 * matching call on both printers as suspend lambdas and hands them to printWithBestAvailable. That
 * method orders the two attempts and records the outcome in lastError for callers to read.
 */
package com.braravel.sunmiparkingpos.printer

import android.content.Context
import com.braravel.sunmiparkingpos.data.TicketEntity
import com.braravel.sunmiparkingpos.model.ParkingFee

class AutoReceiptPrinter(context: Context) : ReceiptPrinter {
    val sunmiPrinter = SunmiReceiptPrinter(context)
    val senraisePrinter = SenraiseReceiptPrinter(context)

    /**
     * Volatile so a message written after a suspended print is seen by threads that call
     * lastError(); any successful print clears it.
     */
    @Volatile
    private var lastError: String? = null

    override suspend fun printEntryReceipt(ticket: TicketEntity): PrintResult =
        printWithBestAvailable(
            sunmiPrint = { sunmiPrinter.printEntryReceipt(ticket) },
            senraisePrint = { senraisePrinter.printEntryReceipt(ticket) }
        )

    override suspend fun printExitReceipt(ticket: TicketEntity, fee: ParkingFee): PrintResult =
        printWithBestAvailable(
            sunmiPrint = { sunmiPrinter.printExitReceipt(ticket, fee) },
            senraisePrint = { senraisePrinter.printExitReceipt(ticket, fee) }
        )

    override suspend fun printNightPrepaidReceipt(ticket: TicketEntity): PrintResult =
        printWithBestAvailable(
            sunmiPrint = { sunmiPrinter.printNightPrepaidReceipt(ticket) },
            senraisePrint = { senraisePrinter.printNightPrepaidReceipt(ticket) }
        )

    override suspend fun printTestReceipt(): PrintResult =
        printWithBestAvailable(
            sunmiPrint = { sunmiPrinter.printTestReceipt() },
            senraisePrint = { senraisePrinter.printTestReceipt() }
        )

    /**
     * Falls back to each printer's own error only when this wrapper holds none, checking the
     * Senraise printer before the Sunmi one.
     */
    fun lastError(): String? = lastError
        ?: senraisePrinter.lastError()
        ?: sunmiPrinter.lastError()

    // Prefers the Senraise service when available; the other printer is only tried if it looks usable.
    // On total failure the first printer's result is reported.
    private suspend fun printWithBestAvailable(
        sunmiPrint: suspend () -> PrintResult,
        senraisePrint: suspend () -> PrintResult
    ): PrintResult {
        val senraiseLooksAvailable = senraisePrinter.isServiceAvailable()
        val first = if (senraiseLooksAvailable) senraisePrint else sunmiPrint
        val second = if (senraiseLooksAvailable) sunmiPrint else senraisePrint

        val firstResult = first()
        if (firstResult.success) {
            lastError = null
            return firstResult
        }

        // Availability is checked again here, so a Senraise service that came up during the first
        // attempt can still be tried. For Sunmi, only an already connected service qualifies.
        val shouldTrySecond = if (senraiseLooksAvailable) {
            sunmiPrinter.isServiceConnected
        } else {
            senraisePrinter.isServiceAvailable()
        }
        if (!shouldTrySecond) {
            lastError = firstResult.message
            return firstResult
        }

        val secondResult = second()
        if (secondResult.success) {
            lastError = null
            return secondResult
        }
        lastError = firstResult.message
        return firstResult
    }
}
