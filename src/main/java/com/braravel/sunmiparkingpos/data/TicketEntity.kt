/*
 * Defines one row of the tickets table. Vehicle type, status and payment method are kept as
 * storage strings, and getters turn them into enums. A new ticket defaults to open, with no exit,
 * fee or payment, and its sync status set to pending.
 */
package com.braravel.sunmiparkingpos.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.braravel.sunmiparkingpos.model.PaymentMethod
import com.braravel.sunmiparkingpos.model.TicketStatus
import com.braravel.sunmiparkingpos.model.VehicleType

@Entity(tableName = "tickets")
data class TicketEntity(
    @PrimaryKey val ticketId: String,
    val vehicleType: String,
    val vehicleNumber: String = "",
    val entryTimeMillis: Long,
    val exitTimeMillis: Long? = null,
    val status: String = TicketStatus.OPEN.storageValue,
    val feeNpr: Int? = null,
    val prepaidAmountNpr: Int = 0,
    val paymentMethod: String? = null,
    val deletedAtMillis: Long? = null,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val updatedAtMillis: Long = System.currentTimeMillis(),
    val lastSyncStatus: String = "pending"
) {
    /**
     * These getters are not stored in the table. Each one converts the stored string through
     * fromStorage every time it is read.
     */
    val vehicle: VehicleType get() = VehicleType.fromStorage(vehicleType)
    val ticketStatus: TicketStatus get() = TicketStatus.fromStorage(status)
    val payment: PaymentMethod? get() = PaymentMethod.fromStorage(paymentMethod)
}
