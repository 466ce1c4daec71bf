/*
 * Bundles the text segments, optional QR bitmap and data, and footer segments for one receipt.
 */
package com.braravel.sunmiparkingpos.printer

import android.graphics.Bitmap

data class ReceiptContent(
    val segments: List<ReceiptSegment>,
    val qrBitmap: Bitmap?,
    val footerSegments: List<ReceiptSegment> = emptyList(),
    val qrData: String? = null
)
