/*
 * Checks that the home screen reflects tickets created through the repository: the parked count
 * for each vehicle type, the pending upload count, the site name and the recent list.
 */
package com.braravel.sunmiparkingpos

import com.braravel.sunmiparkingpos.model.VehicleType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun ticketsCreatedThroughTheRepositoryShowInCountsAndRecentList() {
        val activity = AppTestSupport.launch()
        // With sync off, the first ticket gets PK-A-0000001, which is asserted at the end.
        val bike = AppTestSupport.await { activity.repository.createTicket(VehicleType.TWO_WHEELER, "ba 1 pa 42") }
        AppTestSupport.await { activity.repository.createTicket(VehicleType.FOUR_WHEELER) }
        AppTestSupport.await { activity.repository.createTicket(VehicleType.FOUR_WHEELER) }
        // All conditions are polled together because counts and the list refresh after each
        // insert; the recent row shows the id, two spaces, then the uppercased number.
        AppTestSupport.waitUntil {
            activity.parkedCarCount == 2 && activity.parkedBikeCount == 1 && activity.pendingUploadCount == 0 &&
                AppTestSupport.screenText(activity).contains("${bike.ticketId}  BA 1 PA 42")
        }

        val text = AppTestSupport.screenText(activity)
        assertTrue(text, text.contains("Example Lot"))
        // Labels and counts appear in this order in the collected screen text, one per line.
        assertTrue(text, text.contains("Two Wheeler parked\n1\nFour Wheeler parked\n2"))
        assertTrue(text, text.contains("All tickets uploaded"))
        assertEquals("PK-A-0000001", bike.ticketId)
    }
}
