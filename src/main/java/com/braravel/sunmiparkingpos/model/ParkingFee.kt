/*
 * Holds a computed parking charge with its billed time and any prepaid night amount.
 */
package com.braravel.sunmiparkingpos.model

data class ParkingFee(
    val amountNpr: Int,
    val durationMinutes: Long,
    val billedHours: Long,
    val halfHourApplied: Boolean,
    val prepaidAmountNpr: Int = 0,
    val overstayMinutes: Long = 0,
) {
    /**
     * True for any positive prepaid amount.
     */
    val isNightPrepaid: Boolean
        get() = prepaidAmountNpr > 0
}
