/*
 * Turns entry and exit timestamps into a ParkingFee. calculate rounds the elapsed time up to whole
 * billed minutes, with a floor of one minute. A positive prepaid amount sends the total to
 * prepaidFee; otherwise it goes to baseFee. baseFee charges the flat half-hour rate for up to 30
 * minutes and the hourly rate for each started hour after that. prepaidFee charges nothing inside
 * the 720-minute package and bills only the overstay through baseFee.
 */
package com.braravel.sunmiparkingpos.pricing

import com.braravel.sunmiparkingpos.model.ParkingFee
import com.braravel.sunmiparkingpos.model.VehicleRates
import kotlin.math.max

object PricingCalculator {
    const val NIGHT_PACKAGE_MINUTES = 720L
    private const val MILLIS_PER_MINUTE = 60_000L
    private const val HALF_HOUR_MINUTES = 30L
    private const val MINUTES_PER_HOUR = 60L

    fun calculate(
        rates: VehicleRates,
        entryTimeMillis: Long,
        exitTimeMillis: Long,
        prepaidAmountNpr: Int = 0
    ): ParkingFee {
        // If exit is earlier than entry, the elapsed time clamps to zero, so the fee still falls
        // to the one-minute floor.
        val elapsedMillis = max(0L, exitTimeMillis - entryTimeMillis)
        // Partial minutes round up, so 61,000 ms gives 2 billed minutes, and zero elapsed time
        // still bills 1 minute.
        val billedMinutes = max(1L, ceilDiv(elapsedMillis, MILLIS_PER_MINUTE))
        return if (prepaidAmountNpr > 0) {
            prepaidFee(rates, billedMinutes, prepaidAmountNpr)
        } else {
            baseFee(rates, billedMinutes)
        }
    }

    // The prepaid package covers the first NIGHT_PACKAGE_MINUTES; only the overstay is charged at base rates.
    private fun prepaidFee(rates: VehicleRates, billedMinutes: Long, prepaidAmountNpr: Int): ParkingFee {
        if (billedMinutes <= NIGHT_PACKAGE_MINUTES) {
            return ParkingFee(
                amountNpr = 0,
                durationMinutes = billedMinutes,
                billedHours = 0,
                halfHourApplied = false,
                prepaidAmountNpr = prepaidAmountNpr,
                overstayMinutes = 0
            )
        }

        val overstayMinutes = billedMinutes - NIGHT_PACKAGE_MINUTES
        // For example, 750 billed minutes leaves 30 overstay minutes, which are charged the
        // half-hour rate; copy then puts the full duration back on the result.
        return baseFee(rates, overstayMinutes).copy(
            durationMinutes = billedMinutes,
            prepaidAmountNpr = prepaidAmountNpr,
            overstayMinutes = overstayMinutes
        )
    }

    private fun baseFee(rates: VehicleRates, billedMinutes: Long): ParkingFee {
        return if (billedMinutes <= HALF_HOUR_MINUTES) {
            ParkingFee(rates.halfHourNpr, billedMinutes, 0, true)
        } else {
            // For example, 61 minutes rounds up to 2 hours, so the fee is 2 × hourlyNpr.
            val hours = ceilDiv(billedMinutes, MINUTES_PER_HOUR)
            ParkingFee((hours * rates.hourlyNpr).toInt(), billedMinutes, hours, false)
        }
    }

    /**
     * This ceiling division by adding and then dividing expects a non-negative numerator and a
     * positive denominator.
     */
    private fun ceilDiv(numerator: Long, denominator: Long): Long =
        (numerator + denominator - 1) / denominator
}
