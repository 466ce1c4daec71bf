/*
 * Pins PricingCalculator.calculate against fixed rates: 15 per half hour, 30 per hour and a 200
 * night flat rate. Durations are given as minutes and seconds after an entry at time 0.
 */
package com.braravel.sunmiparkingpos

import com.braravel.sunmiparkingpos.model.VehicleRates
import com.braravel.sunmiparkingpos.pricing.PricingCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PricingCalculatorTest {
    private val rates = VehicleRates(halfHourNpr = 15, hourlyNpr = 30, nightFlatNpr = 200)

    /**
     * The exit time is in milliseconds; for example, 30 minutes and 1 second is 1_801_000.
     */
    private fun fee(minutes: Long, seconds: Long = 0, prepaid: Int = 0) =
        PricingCalculator.calculate(rates, 0L, (minutes * 60 + seconds) * 1000, prepaid)

    @Test
    fun upToHalfAnHourPaysTheHalfHourRate() {
        val fee = fee(30)
        assertEquals(15, fee.amountNpr)
        assertTrue(fee.halfHourApplied)
    }

    @Test
    fun pastTheHalfHourEachStartedHourIsCharged() {
        // One second past 30 minutes bills one started hour, 30; 61 minutes starts a second hour,
        // 2 × 30 = 60.
        assertEquals(30, fee(30, seconds = 1).amountNpr)
        val fee = fee(61)
        assertEquals(60, fee.amountNpr)
        assertEquals(2L, fee.billedHours)
    }

    @Test
    fun nightPackageCoversTwelveHoursThenChargesTheOverstay() {
        val within = fee(720, prepaid = 200)
        assertEquals(0, within.amountNpr)
        assertTrue(within.isNightPrepaid)
        // 750 minutes is 30 past the 720-minute package, billed as one half hour, 15.
        val over = fee(750, prepaid = 200)
        assertEquals(15, over.amountNpr)
        assertEquals(30L, over.overstayMinutes)
        assertEquals(750L, over.durationMinutes)
    }

    @Test
    fun exitClockBeforeEntryBillsTheMinimum() {
        // An entry 10_000_000 ms after the exit still counts as one minute and is charged the
        // half-hour rate.
        val fee = PricingCalculator.calculate(rates, 10_000_000L, 0L)
        assertEquals(1L, fee.durationMinutes)
        assertEquals(15, fee.amountNpr)
    }
}
