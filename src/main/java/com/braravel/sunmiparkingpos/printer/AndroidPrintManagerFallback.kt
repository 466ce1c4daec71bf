/*
 * Sends a fixed test text to the Android print framework as a monochrome A7 job with no margins.
 * The outcome comes back as a PrintResult, and no exception is thrown to the caller.
 */
package com.braravel.sunmiparkingpos.printer

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager

object AndroidPrintManagerFallback {
    fun printTest(activity: Activity): PrintResult {
        // If the service is missing or is not a PrintManager, this returns a failure result at
        // once.
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            ?: return PrintResult(false, "Android PrintManager is not available")

        val text = buildString {
            appendLine("Parking POS Test Print")
            appendLine("Android PrintManager fallback")
            appendLine("Use the built-in vendor PrintService")
            appendLine("If prompted, select SRPrinter/HardWare Settings.")
        }

        // Any exception raised while starting the job becomes a failed result with its message, or
        // with a default text when the message is null.
        return runCatching {
            printManager.print(
                "Parking POS Test Print",
                TextReceiptPrintAdapter(text),
                PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A7)
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build()
            )
            // Success here only means print() returned without throwing, not that anything
            // printed.
            PrintResult(true, "Android PrintManager test opened")
        }.getOrElse { throwable ->
            PrintResult(false, throwable.message ?: "Android PrintManager test failed")
        }
    }
}
