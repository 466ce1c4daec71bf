/*
 * One receipt line of text with its alignment, bold and large styling flags.
 */
package com.braravel.sunmiparkingpos.printer

data class ReceiptSegment(
    val text: String,
    val align: Align = Align.LEFT,
    val bold: Boolean = false,
    val large: Boolean = false,
) {
    enum class Align { LEFT, CENTER }
}
