/*
 * Drives the entry flow and AutoReceiptPrinter from outside. Tickets are issued by tapping the
 * screen while printer services are installed into the Robolectric application, then checked
 * through MainActivity's counts, the repository and the text on SunmiPrinterStandIn's paper.
 * Printer choice is tested on AutoReceiptPrinter directly, once with one service made unbindable
 * and once with none installed. Each test runs in a fresh application, and tearDown's reset drops
 * the database and WorkManager singletons that would otherwise point at the previous one.
 */
package com.braravel.sunmiparkingpos

import android.content.ComponentName
import com.braravel.sunmiparkingpos.data.TicketEntity
import com.braravel.sunmiparkingpos.printer.AutoReceiptPrinter
import com.braravel.sunmiparkingpos.printer.SenraiseReceiptPrinter
import com.braravel.sunmiparkingpos.stubs.SenraisePrinterStandIn
import com.braravel.sunmiparkingpos.stubs.SunmiPrinterStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EntryTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun twoWheelerEntryIssuesTicketRaisesCountAndPrintsItsReceipt() {
        // Installed before launch; the receipt printed by the tapped flow is then read back from
        // sunmi.paper.
        val sunmi = SunmiPrinterStandIn.install(app)
        val activity = AppTestSupport.launch()
        AppTestSupport.tap(activity, "Two Wheeler Entry")
        // Padded and lowercase on purpose: the receipt check below expects it trimmed and
        // uppercased as BA 2 PA 1234.
        AppTestSupport.type(activity, "Vehicle number", " ba 2 pa 1234 ")
        AppTestSupport.tap(activity, "Issue Ticket")
        // A fresh database with sync off gives the first id PK-A-0000001, and the toast joins that
        // id with the printer's message.
        AppTestSupport.waitForToast("Ticket PK-A-0000001: Entry receipt printed")

        // Polled rather than read once, since the count may lag behind the toast.
        AppTestSupport.waitUntil { activity.parkedBikeCount == 1 }
        val paper = sunmi.paper.toString()
        assertTrue(paper, paper.contains("PK-A-0000001"))
        assertTrue(paper, paper.contains("V. No.              BA 2 PA 1234"))
        assertTrue(paper, paper.contains("Keep ticket. Lost fee: NPR 200"))
        // A day ticket must not carry the night banner that the prepaid test expects.
        assertFalse(paper, paper.contains("NIGHT PARKING"))
    }

    @Test
    fun nightPrepaidEntryStoresTheNightRateAndPrintsBothReceipts() {
        val sunmi = SunmiPrinterStandIn.install(app)
        val activity = AppTestSupport.launch()
        AppTestSupport.tap(activity, "Four Wheeler Entry")
        // Choosing the NPR 500 night option makes the ticket prepaid, which both the stored row
        // and the paper are checked for.
        AppTestSupport.tap(activity, "Night prepaid (NPR 500)")
        AppTestSupport.tap(activity, "Issue Ticket")
        AppTestSupport.waitForToast("Night paid receipt printed")

        val ticket = AppTestSupport.await { activity.repository.getTicket("PK-A-0000001") }!!
        assertEquals(500, ticket.prepaidAmountNpr)
        AppTestSupport.waitUntil { activity.parkedCarCount == 1 }
        val paper = sunmi.paper.toString()
        assertTrue(paper, paper.contains("Paid              Rs 500 (night)"))
        assertTrue(paper, paper.contains("NIGHT PARKING — PAID"))
    }

    @Test
    fun failingSenraiseFallsBackToAConnectedSunmi() {
        val sunmi = SunmiPrinterStandIn.install(app)
        val printer = AutoReceiptPrinter(app)
        // A first successful print while only SunmiPrinterStandIn is installed, so the Sunmi
        // printer is already in use before the Senraise service appears.
        assertTrue(AppTestSupport.await { printer.printTestReceipt() }.success)
        // The Senraise service is now installed but refuses to bind.
        SenraisePrinterStandIn.install(app)
        // Senraise now resolves as a service but binding to it fails, so the entry print below
        // succeeds only if AutoReceiptPrinter moves on to the Sunmi printer.
        shadowOf(app).declareComponentUnbindable(
            ComponentName(SenraiseReceiptPrinter.VENDOR_PACKAGE, SenraiseReceiptPrinter.VENDOR_PRINTER_SERVICE)
        )

        val result = AppTestSupport.await { printer.printEntryReceipt(ticket()) }

        assertEquals("Entry receipt printed", result.message)
        assertTrue(sunmi.paper.contains("PK-A-0000042"))
    }

    @Test
    fun withNoPrinterTheFirstPrintersMessageIsReturnedAndKept() {
        val printer = AutoReceiptPrinter(app)

        val result = AppTestSupport.await { printer.printEntryReceipt(ticket()) }

        assertFalse(result.success)
        // With no service installed the result carries the first printer's failure message, and
        // lastError returns the same text.
        assertEquals("Printer service not connected", result.message)
        assertEquals(result.message, printer.lastError())
    }

    /**
     * A fixed id lets the fallback test find PK-A-0000042 on the paper; entry time 0 keeps the
     * ticket otherwise minimal.
     */
    private fun ticket() = TicketEntity(ticketId = "PK-A-0000042", vehicleType = "two_wheeler", entryTimeMillis = 0L)
}
