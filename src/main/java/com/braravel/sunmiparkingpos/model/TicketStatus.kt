/*
 * Ticket lifecycle states, each with its stored string value.
 */
package com.braravel.sunmiparkingpos.model

enum class TicketStatus(val storageValue: String) {
    OPEN("open"),
    CLOSED("closed"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match; an unknown value defaults to OPEN.
         */
        fun fromStorage(value: String): TicketStatus {
            return entries.firstOrNull { status -> status.storageValue == value } ?: OPEN
        }
    }
}
