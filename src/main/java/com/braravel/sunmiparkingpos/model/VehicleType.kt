/*
 * Vehicle categories, each with a stored string and a display label.
 */
package com.braravel.sunmiparkingpos.model

enum class VehicleType(
    val storageValue: String,
    val label: String,
) {
    TWO_WHEELER(storageValue = "two_wheeler", label = "Two Wheeler"),
    FOUR_WHEELER(storageValue = "four_wheeler", label = "Four Wheeler"),
    ;

    companion object {
        /**
         * Case-sensitive match; any unrecognised value falls back to TWO_WHEELER.
         */
        fun fromStorage(value: String): VehicleType {
            return entries.firstOrNull { type -> type.storageValue == value } ?: TWO_WHEELER
        }
    }
}
