/*
 * Builds a one-shot printer availability report from PackageManager queries and a secure setting,
 * and returns it as a PrinterDebugInfo. inspect does all the work: it filters installed package
 * names by keyword, merges several service queries into one list, and probes the Sunmi and
 * Senraise vendor components directly. The caller passes in the connection states and the last
 * error, and they are copied into the result unchanged. Each PackageManager call branches on API
 * 33, using the flag-object overloads there and the deprecated int overloads below it. The object
 * keeps no state between calls.
 */
package com.braravel.sunmiparkingpos.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

object PrinterDiagnostics {
    private const val SUNMI_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
    private const val SUNMI_SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
    private const val PRINT_SERVICE_ACTION = "android.printservice.PrintService"
    /**
     * These are matched as case-insensitive substrings. A package that hits several keywords still
     * appears once, because the names are filtered rather than collected per keyword; a name
     * containing "printer" also contains "print", for example.
     */
    private val packageKeywords = listOf(
        "printer",
        "print",
        "sunmi",
        "woyou",
        "pos",
        "hardware",
        "receipt",
        "reciept",
        "srprinter"
    )

    fun inspect(
        context: Context,
        sunmiServiceConnected: Boolean,
        senraiseServiceConnected: Boolean,
        lastPrintError: String?
    ): PrinterDebugInfo {
        val packageManager = context.packageManager
        val detectedPackages = installedPackages(packageManager)
            .filter { packageName ->
                packageKeywords.any { keyword -> packageName.contains(keyword, ignoreCase = true) }
            }
            .sorted()

        val detectedServices = detectedPrinterServices(packageManager)

        return PrinterDebugInfo(
            sunmiPackageExists = packageExists(packageManager, SUNMI_SERVICE_PACKAGE),
            sunmiServiceResolved = detectedServices.any {
                // Entries have the form package/class. This is true when any detected service is
                // in the Sunmi package, or when its class name contains the action string.
                it.contains(SUNMI_SERVICE_PACKAGE) || it.contains(SUNMI_SERVICE_ACTION)
            },
            sunmiServiceConnected = sunmiServiceConnected,
            senraisePackageExists = packageExists(packageManager, SenraiseReceiptPrinter.VENDOR_PACKAGE),
            senraisePrinterServiceResolved = serviceExists(
                packageManager,
                ComponentName(
                    SenraiseReceiptPrinter.VENDOR_PACKAGE,
                    SenraiseReceiptPrinter.VENDOR_PRINTER_SERVICE
                )
            ),
            senraiseServiceConnected = senraiseServiceConnected,
            enabledPrintServices = Settings.Secure.getString(
                context.contentResolver,
                "enabled_print_services"
            ) ?: "none",
            detectedPackages = detectedPackages,
            detectedServices = detectedServices,
            lastPrintError = lastPrintError
        )
    }

    private fun installedPackages(packageManager: PackageManager): List<String> {
        // Flags of 0 ask for basic package info only, and only the package names are kept.
        val installedPackages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstalledPackages(0)
        }

        return installedPackages.map { packageInfo -> packageInfo.packageName }
    }

    private fun detectedPrinterServices(packageManager: PackageManager): List<String> {
        // Merges three sources: services answering the platform print-service action,
        // Sunmi-package services answering its AIDL action, and the Senraise component if it
        // resolves. distinct removes a service found by more than one source, and the list is then
        // sorted.
        val printServices = queryServices(
            packageManager,
            Intent(PRINT_SERVICE_ACTION)
        )
        val sunmiServices = queryServices(
            packageManager,
            Intent(SUNMI_SERVICE_ACTION).apply {
                // Restricting the intent to the Sunmi package limits this query to that vendor's
                // own implementation of the action.
                setPackage(SUNMI_SERVICE_PACKAGE)
            }
        )
        val senraiseDirectService = ComponentName(
            SenraiseReceiptPrinter.VENDOR_PACKAGE,
            SenraiseReceiptPrinter.VENDOR_PRINTER_SERVICE
        )
        val directServices = if (serviceExists(packageManager, senraiseDirectService)) {
            listOf("${senraiseDirectService.packageName}/${senraiseDirectService.className}")
        } else {
            emptyList()
        }

        return (printServices + sunmiServices + directServices).distinct().sorted()
    }

    private fun queryServices(
        packageManager: PackageManager,
        intent: Intent
    ): List<String> {
        val services = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentServices(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentServices(
                intent,
                PackageManager.MATCH_ALL
            )
        }

        // Results without serviceInfo are dropped, so every entry has the package/class form that
        // inspect matches against.
        return services.mapNotNull { resolveInfo ->
            resolveInfo.serviceInfo?.let { serviceInfo ->
                "${serviceInfo.packageName}/${serviceInfo.name}"
            }
        }
    }

    private fun packageExists(packageManager: PackageManager, packageName: String): Boolean {
        // getPackageInfo throws when the package is not installed. runCatching turns that, or any
        // other failure, into false.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(
                    packageName,
                    0
                )
            }
        }.isSuccess
    }

    private fun serviceExists(packageManager: PackageManager, component: ComponentName): Boolean {
        // This follows the same pattern as packageExists: a component that cannot be looked up
        // reports false instead of throwing. MATCH_ALL asks the platform not to filter the lookup.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getServiceInfo(
                    component,
                    PackageManager.ComponentInfoFlags.of(PackageManager.MATCH_ALL.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getServiceInfo(
                    component,
                    PackageManager.MATCH_ALL
                )
            }
        }.isSuccess
    }
}
