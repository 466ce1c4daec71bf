/*
 * Decodes a Base64 image, with or without a data-URI header, into a Bitmap; blank input or any
 * decode failure yields null.
 */
package com.braravel.sunmiparkingpos.qr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object PaymentQrImage {
    fun decode(dataUri: String?): Bitmap? {
        if (dataUri.isNullOrBlank()) return null
        val comma = dataUri.indexOf(',')
        // Only the text after the first comma is decoded.
        val base64 = if (comma >= 0) dataUri.substring(comma + 1) else dataUri
        return runCatching {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }
}
