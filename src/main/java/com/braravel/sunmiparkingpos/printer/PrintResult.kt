/*
 * Outcome of one print attempt; on failure, its message becomes lastError.
 */
package com.braravel.sunmiparkingpos.printer

data class PrintResult(
    val success: Boolean,
    val message: String
)
