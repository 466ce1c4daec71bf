/*
 * Holds one snapshot of printer availability, built by PrinterDiagnostics.inspect. Each of the two
 * derived flags is true only when both its package check and its service check hold.
 */
package com.braravel.sunmiparkingpos.printer

data class PrinterDebugInfo(
    val sunmiPackageExists: Boolean,
    val sunmiServiceResolved: Boolean,
    val sunmiServiceConnected: Boolean,
    val senraisePackageExists: Boolean,
    val senraisePrinterServiceResolved: Boolean,
    val senraiseServiceConnected: Boolean,
    val enabledPrintServices: String,
    val detectedPackages: List<String>,
    val detectedServices: List<String>,
    val lastPrintError: String?
) {
    val sunmiAidlPossible: Boolean
        get() = sunmiPackageExists && sunmiServiceResolved

    val directVendorPrinterPossible: Boolean
        get() = senraisePackageExists && senraisePrinterServiceResolved
}
