/*
 * Runs the app's dashboard sync against DashboardStandIn, a local server whose tickets and site
 * JSON the tests read and change. Sync is turned on either through the Sync Settings dialog or by
 * launching with a base URL. The dialog saves URL, API key and device code and then pulls site
 * rates. Uploads are checked straight after a ticket is created, and also through
 * SyncRetryWorker's one-off unique work once the server is back. Dashboard edits (a deleted
 * ticket, new rates, a ticket only the server holds) are checked for their effect on home counts,
 * fees and the exit lookup.
 */
package com.braravel.sunmiparkingpos

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.braravel.sunmiparkingpos.host.announceNetwork
import com.braravel.sunmiparkingpos.model.VehicleType
import com.braravel.sunmiparkingpos.stubs.DashboardStandIn
import com.braravel.sunmiparkingpos.sync.SyncRetryWorker
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which tearDown
     * closes.
     */
    private val dashboard = DashboardStandIn(apiKey = "secret")

    @After
    fun tearDown() {
        dashboard.close()
        AppTestSupport.reset()
    }

    @Test
    fun theDialogPointsTheAppAtTheDashboardAndNewTicketsReachIt() {
        val activity = AppTestSupport.launch()
        // Saving the dialog triggers the site-rate pull, and its toast is awaited before any
        // ticket is made.
        saveSyncDialog(activity, dashboard.baseUrl, "secret")
        AppTestSupport.waitForToast("Site rates updated from dashboard")
        val ticket = AppTestSupport.await { activity.repository.createTicket(VehicleType.TWO_WHEELER, "ba 9 pa 1") }

        // The upload is expected to have arrived, with the uppercased vehicle number, by the time
        // createTicket returns.
        assertEquals("BA 9 PA 1", dashboard.tickets[ticket.ticketId]!!.getString("vehicleNumber"))
        // Device code c from the dialog replaces A in the id prefix.
        assertEquals("PK-C-0000001", ticket.ticketId)
        AppTestSupport.waitUntil { activity.pendingUploadCount == 0 }
        assertEquals("synced", AppTestSupport.await { activity.repository.getTicket(ticket.ticketId) }!!.lastSyncStatus)
    }

    @Test
    fun aTicketMadeWhileTheServerIsDownIsUploadedByTheWorkerOnceItIsBack() {
        // The port is the text after the last colon, so a base URL ending in :8123 gives 8123; the
        // server is closed first so the app's upload fails.
        val port = dashboard.baseUrl.substringAfterLast(':').toInt()
        dashboard.close()
        val activity = AppTestSupport.launch("http://127.0.0.1:$port")
        val ticket = AppTestSupport.await { activity.repository.createTicket(VehicleType.FOUR_WHEELER) }
        // The failed upload leaves the ticket counted as pending.
        AppTestSupport.waitUntil { activity.pendingUploadCount == 1 }

        // A new server on the same port, so the URL the app already holds reaches it; its key is
        // null here.
        DashboardStandIn(apiKey = null, port = port).use { revived ->
            SyncRetryWorker.runOnce(activity)
            AppTestSupport.waitUntil {
                // Announced on every poll, before the work state is read, so the network is seen
                // as up while the one-off work is still pending.
                announceNetwork(app)
                onceWorkState() == WorkInfo.State.SUCCEEDED
            }
            assertTrue(revived.tickets.containsKey(ticket.ticketId))
            AppTestSupport.waitUntil { activity.pendingUploadCount == 0 }
        }
    }

    @Test
    fun withSyncOffTheWorkerSucceedsWithoutWork() {
        val activity = AppTestSupport.launch()
        AppTestSupport.await { activity.repository.createTicket(VehicleType.TWO_WHEELER) }
        // With a blank URL the worker is expected to reach SUCCEEDED while the dashboard receives
        // nothing.
        SyncRetryWorker.runOnce(activity)
        AppTestSupport.waitUntil {
            announceNetwork(app)
            onceWorkState() == WorkInfo.State.SUCCEEDED
        }
        assertTrue(dashboard.tickets.isEmpty())
    }

    @Test
    fun aTicketDeletedOnTheDashboardLeavesHomeAfterTheSyncJob() {
        // Launched already pointed at the dashboard, then saved through the dialog to set the key
        // and the device code.
        val activity = AppTestSupport.launch(dashboard.baseUrl)
        saveSyncDialog(activity, dashboard.baseUrl, "secret")
        AppTestSupport.waitForToast("Site rates updated from dashboard")
        val ticket = AppTestSupport.await { activity.repository.createTicket(VehicleType.TWO_WHEELER) }
        AppTestSupport.waitUntil { activity.parkedBikeCount == 1 }
        // Removed only on the server; the local ticket stays until the next sync.
        dashboard.deleteTicket(ticket.ticketId)

        // Saving the dialog again starts the sync job that removes the deleted ticket locally.
        saveSyncDialog(activity, dashboard.baseUrl, "secret")
        AppTestSupport.waitForToast("Removed dashboard-deleted tickets")

        // The bike count and the ticket's row on screen must both be gone.
        AppTestSupport.waitUntil {
            activity.parkedBikeCount == 0 && !AppTestSupport.screenText(activity).contains(ticket.ticketId)
        }
    }

    @Test
    fun newSiteRatesFromTheDashboardChangeTheNextFee() {
        val activity = AppTestSupport.launch()
        val ticket = AppTestSupport.await { activity.repository.createTicket(VehicleType.TWO_WHEELER) }
        // Changed on the server before the dialog is saved, so the pull brings the new half-hour
        // rate and the site name.
        dashboard.site.put("rate2wHalf", 25).put("name", "Riverside Lot")

        saveSyncDialog(activity, dashboard.baseUrl, "secret")
        AppTestSupport.waitForToast("Site rates updated from dashboard")

        assertTrue(AppTestSupport.screenText(activity).contains("Riverside Lot"))
        // The just-created two-wheeler is inside its first half hour, so its fee is the new
        // half-hour rate, 25.
        assertEquals(25, activity.repository.calculateFee(ticket).amountNpr)
    }

    @Test
    fun aTicketOnlyTheDashboardHoldsIsFoundByTheExitLookup() {
        // Exists only on the server, entered 90 minutes before now, with no local row.
        dashboard.tickets["PK-B-0000099"] = JSONObject()
            .put("ticketId", "PK-B-0000099").put("vehicleType", "four_wheeler")
            .put("entryTimeMillis", System.currentTimeMillis() - 90 * 60_000).put("status", "open")
        val activity = AppTestSupport.launch()
        saveSyncDialog(activity, dashboard.baseUrl, "secret")
        AppTestSupport.waitForToast("Site rates updated from dashboard")

        AppTestSupport.tap(activity, "Exit by Ticket ID")
        AppTestSupport.type(activity, "Ticket ID", "PK-B-0000099")
        AppTestSupport.tap(activity, "Find Ticket")

        // Finding it at all shows that the exit lookup asks the dashboard when the local database
        // has no such id.
        AppTestSupport.waitUntil { AppTestSupport.screenText(activity).contains("Amount due: NPR 140") }
    }

    /**
     * Fields are found by hint because AppTestSupport searches the latest showing dialog; the
     * positive button is clicked directly, and the wait ends when the dialog closes.
     */
    private fun saveSyncDialog(activity: MainActivity, url: String, apiKey: String) {
        AppTestSupport.tap(activity, "Sync Settings")
        AppTestSupport.type(activity, "Dashboard URL", url)
        AppTestSupport.type(activity, "API key", apiKey)
        AppTestSupport.type(activity, "Device code (A-D)", "c")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.waitUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    /**
     * Blocks on WorkManager's future for the unique work, giving null until something is enqueued
     * under that name.
     */
    private fun onceWorkState(): WorkInfo.State? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("parking_sync_retry_once").get().firstOrNull()?.state
}
