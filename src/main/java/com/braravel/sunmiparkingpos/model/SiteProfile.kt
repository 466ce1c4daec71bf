/*
 * Holds a site's contact details, per-vehicle rates, lost-ticket fee and payment QR data, with a
 * default for each field.
 */
package com.braravel.sunmiparkingpos.model

data class SiteProfile(
    val name: String = "Example Lot",
    val location: String = "Example District",
    val phone: String = "9800000000",
    val twoWheeler: VehicleRates = VehicleRates(15, 30, 200),
    val fourWheeler: VehicleRates = VehicleRates(30, 70, 500),
    val lostTicketFeeNpr: Int = 200,
    val paymentQrDataUri: String = "",
) {
    /**
     * The when lists both vehicle types, so it needs no fallback branch.
     */
    fun rates(vehicleType: VehicleType): VehicleRates = when (vehicleType) {
        VehicleType.TWO_WHEELER -> twoWheeler
        VehicleType.FOUR_WHEELER -> fourWheeler
    }
}
