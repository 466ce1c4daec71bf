/*
 * Groups one vehicle type's half-hour, hourly and night flat rates in NPR.
 */
package com.braravel.sunmiparkingpos.model

data class VehicleRates(
    val halfHourNpr: Int,
    val hourlyNpr: Int,
    val nightFlatNpr: Int,
)
