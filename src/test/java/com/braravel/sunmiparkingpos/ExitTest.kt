/*
 * Exercises ticket closing in three ways: lookup by a typed id on the exit screen, lookup from a
 * QR code fed through ScannerActivity's camera, and the repository's CloseTicketResult cases
 * together with the toasts that match them. Tickets are made straight through the repository off
 * the main thread with AppTestSupport.await. The UI is then driven by tapping visible labels and
 * typing into fields found by their hint.
 */
package com.braravel.sunmiparkingpos

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import com.braravel.sunmiparkingpos.data.CloseTicketResult
import com.braravel.sunmiparkingpos.host.qrPreviewFrame
import com.braravel.sunmiparkingpos.model.PaymentMethod
import com.braravel.sunmiparkingpos.model.VehicleType
import com.braravel.sunmiparkingpos.qr.ScanDebugLog
import com.braravel.sunmiparkingpos.qr.ScannerActivity
import com.braravel.sunmiparkingpos.stubs.SunmiPrinterStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ExitTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun exitByTypedIdClosesTheTicketWithItsFeeAndPrintsTheExitReceipt() {
        val sunmi = SunmiPrinterStandIn.install(app)
        val activity = AppTestSupport.launch()
        val ticket = AppTestSupport.await {
            activity.repository.createTicket(VehicleType.FOUR_WHEELER, "ba 3 cha 77")
        }
        AppTestSupport.tap(activity, "Exit by Ticket ID")
        // Tapped once with the field empty to check the prompt before a real id is entered.
        AppTestSupport.tap(activity, "Find Ticket")
        AppTestSupport.waitForToast("Enter a ticket ID")
        AppTestSupport.type(activity, "Ticket ID", ticket.ticketId)
        AppTestSupport.tap(activity, "Find Ticket")
        // NPR 30 is what the test expects for a four-wheeler closed straight after entry; the text
        // is polled because the lookup finishes off the main thread.
        AppTestSupport.waitUntil { AppTestSupport.screenText(activity).contains("Amount due: NPR 30") }
        // Choosing Online both closes the ticket and prints, and the toast carries id, fee, method
        // and printer message in that order.
        AppTestSupport.tap(activity, "Online")
        AppTestSupport.waitForToast("${ticket.ticketId} closed, NPR 30 Online: Exit receipt printed")

        val closed = AppTestSupport.await { activity.repository.getTicket(ticket.ticketId) }!!
        assertEquals(30, closed.feeNpr)
        assertEquals(PaymentMethod.ONLINE, closed.payment)
        // Closing takes the car out of the parked count.
        AppTestSupport.waitUntil { activity.parkedCarCount == 0 }
        assertTrue(sunmi.paper.toString(), sunmi.paper.contains("Amount Due                NPR 30"))
    }

    @Test
    fun aScannedTicketQrOpensItsExit() {
        // Camera permission is granted first; the test then expects Scan Exit to start
        // ScannerActivity for a result.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = AppTestSupport.launch()
        val ticket = AppTestSupport.await { activity.repository.createTicket(VehicleType.TWO_WHEELER) }
        AppTestSupport.tap(activity, "Scan Exit")
        // Robolectric records the started intent rather than launching it, so the scanner is built
        // by hand from that intent.
        val started = shadowOf(activity).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, started.intent).setup().get()
        // The scanner's private camera field is read by reflection so preview frames can be pushed
        // into its callback.
        val camera = ReflectionHelpers.getField<Camera>(scanner, "camera")

        // A frame whose text is not a ticket id counts as an attempt and logs parse_error without
        // finishing the scanner.
        shadowOf(camera).invokePreviewCallback(qrPreviewFrame("https://example.com", camera.parameters.previewSize))
        assertEquals("parse_error", ScanDebugLog.lastDecodeResult)
        shadowOf(camera).invokePreviewCallback(qrPreviewFrame(ticket.ticketId, camera.parameters.previewSize))
        assertTrue(scanner.isFinishing)
        // The scanner's result is delivered back to MainActivity by hand, which then opens the
        // exit screen for that id.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)

        AppTestSupport.waitUntil { AppTestSupport.screenText(activity).contains("Exit ${ticket.ticketId}") }
        // Both frames count, the rejected one and the accepted one, giving 2.
        assertEquals(2L, ScanDebugLog.totalScanAttempts)
        assertEquals(ticket.ticketId, ScanDebugLog.lastDecodeResult)
    }

    @Test
    fun unknownTicketIsNotFoundAndASecondCloseIsAlreadyClosed() {
        val activity = AppTestSupport.launch()
        val repository = activity.repository
        val ticket = AppTestSupport.await { repository.createTicket(VehicleType.TWO_WHEELER) }

        // PK-A-0009999 was never issued: the fresh database holds only the ticket just created,
        // PK-A-0000001.
        assertEquals(CloseTicketResult.NotFound, AppTestSupport.await { repository.closeTicket("PK-A-0009999", PaymentMethod.CASH) })
        // The first close returns Closed, and a repeat on the same id returns AlreadyClosed rather
        // than closing it again.
        assertTrue(AppTestSupport.await { repository.closeTicket(ticket.ticketId, PaymentMethod.CASH) } is CloseTicketResult.Closed)
        assertTrue(AppTestSupport.await { repository.closeTicket(ticket.ticketId, PaymentMethod.CASH) } is CloseTicketResult.AlreadyClosed)

        AppTestSupport.tap(activity, "Exit by Ticket ID")
        // The same two cases are then checked through the exit screen, where each maps to its own
        // toast.
        AppTestSupport.type(activity, "Ticket ID", "PK-A-0009999")
        AppTestSupport.tap(activity, "Find Ticket")
        AppTestSupport.waitForToast("Ticket PK-A-0009999 not found")
        // setText replaces the earlier id in the same field.
        AppTestSupport.type(activity, "Ticket ID", ticket.ticketId)
        AppTestSupport.tap(activity, "Find Ticket")
        AppTestSupport.waitForToast("Ticket ${ticket.ticketId} is already closed")
    }
}
