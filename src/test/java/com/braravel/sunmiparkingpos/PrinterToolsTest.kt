/*
 * Covers the printer and scanner tools on the main screen. These are Test Print with a printer
 * service or with none, Printer Diagnostics reporting which printer services resolve, and the Scan
 * Log view of ScanDebugLog. Services are installed into the Robolectric application before or
 * between screens, and reset in tearDown clears ScanDebugLog between tests.
 */
package com.braravel.sunmiparkingpos

import com.braravel.sunmiparkingpos.qr.ScanDebugLog
import com.braravel.sunmiparkingpos.stubs.SenraisePrinterStandIn
import com.braravel.sunmiparkingpos.stubs.SunmiPrinterStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrinterToolsTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun testPrintReachesThePrinterPaper() {
        // Only SenraisePrinterStandIn is installed, so the test receipt is expected on its paper.
        val senraise = SenraisePrinterStandIn.install(app)
        val activity = AppTestSupport.launch()
        AppTestSupport.tap(activity, "Test Print")
        AppTestSupport.waitForToast("Test receipt printed")
        assertTrue(senraise.paper.toString(), senraise.paper.contains("TEST PRINT"))
    }

    @Test
    fun withNoPrinterServiceTheAndroidPrintFallbackRunsAndItsMessageIsShown() {
        val activity = AppTestSupport.launch()
        AppTestSupport.tap(activity, "Test Print")
        // Any toast ends the wait; only its prefix is checked.
        AppTestSupport.waitUntil { ShadowToast.shownToastCount() > 0 }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Android PrintManager"))
    }

    @Test
    fun diagnosticsSayWhichPrinterServicesResolve() {
        SunmiPrinterStandIn.install(app)
        val activity = AppTestSupport.launch()
        AppTestSupport.tap(activity, "Printer Diagnostics")
        var text = AppTestSupport.screenText(activity)
        assertTrue(text, text.contains("Sunmi service resolved: true"))
        assertTrue(text, text.contains("Senraise service resolved: false"))

        // Installed after the first visit, so the diagnostics screen is left and reopened to show
        // the new result.
        SenraisePrinterStandIn.install(app)
        AppTestSupport.tap(activity, "Back")
        AppTestSupport.tap(activity, "Printer Diagnostics")
        text = AppTestSupport.screenText(activity)
        assertTrue(text, text.contains("Senraise service resolved: true"))
        assertTrue(text, text.contains("Printer services: recieptservice.com.recieptservice/"))
    }

    @Test
    fun scanLogShowsRecordedEventsUntilCleared() {
        // Recorded before launch; the log outlives the activity, which shows these events when
        // Scan Log opens.
        ScanDebugLog.cameraState("previewing")
        ScanDebugLog.parseError("hello", "not a ticket id")
        val activity = AppTestSupport.launch()
        AppTestSupport.tap(activity, "Scan Log")
        var text = AppTestSupport.screenText(activity)
        assertTrue(text, text.contains("Last error: not a ticket id"))
        assertTrue(text, text.contains("parse error (not a ticket id) for: hello"))

        // The events are cleared while the camera state is still shown.
        AppTestSupport.tap(activity, "Clear Log")
        text = AppTestSupport.screenText(activity)
        assertTrue(text, text.contains("No events"))
        assertTrue(text, text.contains("Camera: previewing"))
    }
}
