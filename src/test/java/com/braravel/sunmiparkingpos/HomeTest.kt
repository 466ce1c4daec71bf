package com.braravel.sunmiparkingpos

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.braravel.sunmiparkingpos.model.VehicleType
import com.braravel.sunmiparkingpos.sync.SyncSettings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @After
    fun tearDown() = AppTestSupport.reset()

    @Test
    fun ticketsCreatedThroughTheRepositoryShowInCountsAndRecentList() {
        SyncSettings(RuntimeEnvironment.getApplication()).baseUrl = ""
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bike = runBlocking { activity.repository.createTicket(VehicleType.TWO_WHEELER, "ba 1 pa 42") }
        runBlocking { activity.repository.createTicket(VehicleType.FOUR_WHEELER) }
        runBlocking { activity.repository.createTicket(VehicleType.FOUR_WHEELER) }
        AppTestSupport.waitUntil { activity.parkedCarCount == 2 && activity.parkedBikeCount == 1 }

        val text = AppTestSupport.visibleText(activity.window.decorView)
        assertTrue(text, text.contains("Example Lot"))
        assertTrue(text, text.contains("${bike.ticketId}  BA 1 PA 42"))
        assertTrue(text, text.contains("All tickets uploaded"))
        assertEquals("PK-A-0000001", bike.ticketId)
    }
}
