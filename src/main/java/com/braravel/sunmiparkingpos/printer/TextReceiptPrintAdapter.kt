/*
 * Renders a plain text string as a one-page PDF for the Android print framework. onLayout reports
 * a single-page document whatever attributes are requested. onWrite then draws the first line as a
 * bold title, the remaining lines in monospace, then a rule and a fixed footer, and streams the
 * PDF into the destination the framework passes. Text is neither wrapped nor paginated, so long
 * lines or many lines run off the page.
 */
package com.braravel.sunmiparkingpos.printer

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileOutputStream

internal class TextReceiptPrintAdapter(
    private val receiptText: String,
) : PrintDocumentAdapter() {

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }

        val info = PrintDocumentInfo.Builder("parking_pos_test_print.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(1)
            .build()
        // Passing true marks the layout as changed, so the framework goes on to request onWrite.
        callback.onLayoutFinished(info, true)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback,
    ) {
        if (cancellationSignal?.isCanceled == true) {
            callback.onWriteCancelled()
            return
        }

        // Any exception while drawing or writing is reported through onWriteFailed, with a
        // fallback message when the exception has none.
        runCatching {
            val document = PdfDocument()
            // The page is sized from PAGE_WIDTH and PAGE_HEIGHT in PDF points and numbered 1.
            val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create()
            val page = document.startPage(pageInfo)
            val canvas = page.canvas

            val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = 22f
                typeface = Typeface.DEFAULT_BOLD
            }
            val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = 18f
                typeface = Typeface.MONOSPACE
            }

            // First line is drawn as the title, the rest in monospace body text.
            var y = 44f
            // Baselines step 32 after the title and 26 after each body line. Three lines sit at
            // 44, 76 and 102, leaving y at 128, so the rule lands at 152 and the footer at 180.
            receiptText.lines().forEachIndexed { index, line ->
                val paint = if (index == 0) titlePaint else bodyPaint
                canvas.drawText(line, 18f, y, paint)
                y += if (index == 0) 32f else 26f
            }

            y += 24f
            canvas.drawLine(18f, y, PAGE_WIDTH - 18f, y, bodyPaint)
            y += 28f
            canvas.drawText("Printed from custom APK", 18f, y, bodyPaint)

            document.finishPage(page)
            // The PDF is streamed into the descriptor the framework supplied; the stream and the
            // document are closed once writing ends, even when it fails.
            try {
                FileOutputStream(destination.fileDescriptor).use { output ->
                    document.writeTo(output)
                }
            } finally {
                document.close()
            }
            // All pages are reported written whatever ranges were requested; the document has one
            // page.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }.getOrElse { error ->
            callback.onWriteFailed(error.message ?: "Failed to write test print PDF")
        }
    }

    private companion object {
        private const val PAGE_WIDTH = 384
        private const val PAGE_HEIGHT = 520
    }
}
