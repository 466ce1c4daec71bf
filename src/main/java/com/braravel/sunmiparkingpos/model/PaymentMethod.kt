/*
 * Lists the payment methods, each pairing a stored string with a display label.
 */
package com.braravel.sunmiparkingpos.model

enum class PaymentMethod(
    val storageValue: String,
    val label: String,
) {
    CASH(storageValue = "cash", label = "Cash"),
    ONLINE(storageValue = "online", label = "Online"),
    ;

    companion object {
        /**
         * Matches case-insensitively; a null or unknown value yields null.
         */
        fun fromStorage(value: String?): PaymentMethod? {
            return entries.firstOrNull { entry ->
                entry.storageValue.equals(value, ignoreCase = true)
            }
        }
    }
}
