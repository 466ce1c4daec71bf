/*
 * Turns a ticket, its fee and the site profile into ReceiptContent for the entry, night-prepaid,
 * exit and test receipts. Each one has a centred shop header, an optional QR bitmap and detail
 * lines, and all but the exit receipt also carry the same string the QR encodes. Every builder
 * starts from shopHeader, and detail rows go through kv or twoCol, which pad a label and a value
 * out to the 32-character WIDTH.
 */
package com.braravel.sunmiparkingpos.printer

import com.braravel.sunmiparkingpos.data.TicketEntity
import com.braravel.sunmiparkingpos.model.ParkingFee
import com.braravel.sunmiparkingpos.model.SiteProfile
import com.braravel.sunmiparkingpos.qr.QrCodeGenerator
import com.braravel.sunmiparkingpos.ui.TimeText

object ReceiptContentBuilder {

    /**
     * Used here only as text in the entry receipt's Valid line; nothing in this object enforces
     * the period.
     */
    const val NIGHT_PACKAGE_HOURS = 12

    private const val WIDTH = 32
    private const val RULE = "--------------------------------"

    /**
     * Pushes the value to the right edge. For "Rate" and "Rs 50/hr", pad = 32 - 4 - 8 = 20 spaces,
     * giving exactly 32 characters. When label and value already fill 32 or more, they are joined
     * by two spaces and the line runs past WIDTH.
     */
    private fun kv(label: String, value: String): String {
        val pad = WIDTH - label.length - value.length
        return if (pad < 1) "$label  $value" else "$label${" ".repeat(pad)}$value"
    }

    /**
     * Same padding as kv, but an overlong pair is joined by a single space.
     */
    private fun twoCol(left: String, right: String): String {
        val pad = WIDTH - left.length - right.length
        return if (pad < 1) "$left $right" else "$left${" ".repeat(pad)}$right"
    }

    private fun shopHeader(site: SiteProfile): List<ReceiptSegment> = listOf(
        ReceiptSegment(site.name, ReceiptSegment.Align.CENTER, bold = true),
        ReceiptSegment("${site.location}  ·  ${site.phone}", ReceiptSegment.Align.CENTER),
    )

    private fun lostTicketNotice(site: SiteProfile): List<ReceiptSegment> = listOf(
        ReceiptSegment(
            "Keep ticket. Lost fee: NPR ${site.lostTicketFeeNpr}",
            ReceiptSegment.Align.CENTER,
            bold = true,
        ),
    )

    fun entry(ticket: TicketEntity, site: SiteProfile): ReceiptContent {
        // The vehicle row falls back to the vehicle type's label when the typed number is blank.
        val details = mutableListOf(
            ReceiptSegment(twoCol(ticket.ticketId, TimeText.compactDateTime(ticket.entryTimeMillis))),
            ReceiptSegment(kv("V. No.", ticket.vehicleNumber.ifBlank { ticket.vehicle.label })),
        )
        // Night lines appear only for a positive prepaid amount; zero prints none.
        if (ticket.prepaidAmountNpr > 0) {
            details += ReceiptSegment(
                kv("Paid", "Rs ${ticket.prepaidAmountNpr} (night)"),
                bold = true,
            )
            details += ReceiptSegment(kv("Valid", "${NIGHT_PACKAGE_HOURS} hr from entry"))
        }
        details += lostTicketNotice(site)

        return ReceiptContent(
            shopHeader(site),
            QrCodeGenerator.createBitmap(ticket.ticketId),
            details,
            ticket.ticketId,
        )
    }

    fun nightPrepaid(ticket: TicketEntity, site: SiteProfile): ReceiptContent = ReceiptContent(
        shopHeader(site) +
            ReceiptSegment("NIGHT PARKING — PAID", ReceiptSegment.Align.CENTER, bold = true),
        QrCodeGenerator.createBitmap(ticket.ticketId),
        emptyList(),
        ticket.ticketId,
    )

    fun exit(ticket: TicketEntity, fee: ParkingFee, site: SiteProfile): ReceiptContent {
        val rates = site.rates(ticket.vehicle)
        val header = shopHeader(site) +
            ReceiptSegment("EXIT", ReceiptSegment.Align.CENTER, bold = true)
        // Check-Out uses the current time when the ticket has no exit time yet, so a receipt
        // printed before the exit is saved still shows a time.
        val details = mutableListOf(
            ReceiptSegment(kv("S.N", ticket.ticketId)),
            ReceiptSegment(kv("V. No.", ticket.vehicleNumber.ifBlank { ticket.vehicle.label })),
            ReceiptSegment(kv("Check-In", TimeText.dateTime(ticket.entryTimeMillis))),
            ReceiptSegment(kv("Check-Out", TimeText.dateTime(ticket.exitTimeMillis ?: System.currentTimeMillis()))),
            ReceiptSegment(kv("Duration", TimeText.duration(fee.durationMinutes))),
            ReceiptSegment(kv("Rate", "Rs ${rates.hourlyNpr}/hr")),
        )
        if (fee.prepaidAmountNpr > 0) {
            details += ReceiptSegment(kv("Prepaid", "Rs ${fee.prepaidAmountNpr} (night)"))
        }
        // A single-space segment acts as a blank line before the amount due.
        details += ReceiptSegment(" ")
        details += ReceiptSegment(kv("Amount Due", "NPR ${fee.amountNpr}"), bold = true)

        // Exit receipts carry no QR bitmap and leave the trailing argument at its default.
        return ReceiptContent(
            header,
            null,
            details,
        )
    }

    /**
     * nowMillis defaults to the clock but can be fixed by the caller; the QR and the trailing
     * argument use a constant string instead of a ticket id.
     */
    fun test(site: SiteProfile, nowMillis: Long = System.currentTimeMillis()): ReceiptContent = ReceiptContent(
        shopHeader(site) + ReceiptSegment("TEST PRINT", ReceiptSegment.Align.CENTER, bold = true),
        QrCodeGenerator.createBitmap("PARKING-POS-TEST"),
        listOf(
            ReceiptSegment(kv("Time", TimeText.dateTime(nowMillis))),
            ReceiptSegment(kv("Status", "Printer OK")),
        ),
        "PARKING-POS-TEST",
    )

}
