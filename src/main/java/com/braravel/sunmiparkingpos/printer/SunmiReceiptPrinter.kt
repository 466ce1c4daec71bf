/*
 * Prints parking receipts on a SUNMI built-in thermal printer by binding to its AIDL service.
 * Construction only asks the service to start; each public print call moves to the IO dispatcher,
 * builds a ReceiptContent from the ticket and site profile, and hands it to printReceipt, which
 * gets a connected service (binding on demand) and sends text segments, an optional centered QR
 * bitmap, footer segments, a line feed and a cut. The ServiceConnection callbacks,
 * connectPrinterService and clearConnection share printerService, isBound and pendingConnection,
 * and the bind and unbind steps run under connectionLock. A print that throws drops the binding so
 * the next print rebinds, and the failure text stays available through lastError().
 */
package com.braravel.sunmiparkingpos.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import com.braravel.sunmiparkingpos.data.SiteConfigStore
import com.braravel.sunmiparkingpos.data.TicketEntity
import com.braravel.sunmiparkingpos.model.ParkingFee

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

class SunmiReceiptPrinter(context: Context) : ReceiptPrinter {
    private val appContext = context.applicationContext
    /**
     * profile() is called inside each print method, so every receipt is built from the profile
     * returned at print time.
     */
    private val siteConfig = SiteConfigStore(appContext)
    /**
     * Guards pendingConnection and the unbind, start and bind sequence; printerService and isBound
     * are volatile and are also written outside this lock.
     */
    private val connectionLock = Any()

    @Volatile
    private var printerService: IWoyouService? = null

    @Volatile
    private var isBound: Boolean = false

    /**
     * The deferred a connect attempt is waiting on. It is completed with the service by
     * onServiceConnected or with null by clearConnection, and is read and replaced only under
     * connectionLock.
     */
    private var pendingConnection: CompletableDeferred<IWoyouService?>? = null

    @Volatile
    private var lastError: String? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Stub.asInterface returns null for a null binder, in which case the waiting attempt
            // is completed with null.
            val connectedService = IWoyouService.Stub.asInterface(service)
            // Stored before taking the lock, so a connect loop that rechecks printerService sees a
            // late connection even after its deferred was replaced.
            printerService = connectedService
            synchronized(connectionLock) {
                pendingConnection?.complete(connectedService)
                pendingConnection = null
            }
        }

        // Disconnection, binding death and a null binding are all handled alike: the service is
        // dropped, any waiting attempt gets null, and the binding is released.
        override fun onServiceDisconnected(name: ComponentName?) {
            clearConnection()
        }

        override fun onBindingDied(name: ComponentName?) {
            clearConnection()
        }

        override fun onNullBinding(name: ComponentName?) {
            clearConnection()
        }
    }

    /**
     * Results arriving here are only logged; a print counts as successful once all calls return
     * without throwing.
     */
    private val callback = object : ICallback.Stub() {
        override fun onRunResult(isSuccess: Boolean) {
            Log.d(TAG, "SUNMI printer command result: $isSuccess")
        }

        override fun onReturnString(result: String?) {
            Log.d(TAG, "SUNMI printer returned: $result")
        }

        override fun onRaiseException(code: Int, msg: String?) {
            Log.w(TAG, "SUNMI printer exception $code: $msg")
        }

        override fun onPrintResult(code: Int, msg: String?) {
            Log.d(TAG, "SUNMI printer print result $code: $msg")
        }
    }

    init {
        // Only starts the service; binding waits until the first print needs it.
        startPrinterServiceIfPresent()
    }

    override suspend fun printEntryReceipt(ticket: TicketEntity): PrintResult =
        withContext(Dispatchers.IO) {
            printReceipt(
                content = ReceiptContentBuilder.entry(ticket, siteConfig.profile()),
                successMessage = "Entry receipt printed"
            )
        }

    override suspend fun printExitReceipt(ticket: TicketEntity, fee: ParkingFee): PrintResult =
        withContext(Dispatchers.IO) {
            printReceipt(
                content = ReceiptContentBuilder.exit(ticket, fee, siteConfig.profile()),
                successMessage = "Exit receipt printed"
            )
        }

    override suspend fun printNightPrepaidReceipt(ticket: TicketEntity): PrintResult =
        withContext(Dispatchers.IO) {
            printReceipt(
                content = ReceiptContentBuilder.nightPrepaid(ticket, siteConfig.profile()),
                successMessage = "Night paid receipt printed"
            )
        }

    override suspend fun printTestReceipt(): PrintResult = withContext(Dispatchers.IO) {
        printReceipt(
            content = ReceiptContentBuilder.test(siteConfig.profile()),
            successMessage = "Test receipt printed"
        )
    }

    /**
     * Renders the already-built [ReceiptContent] onto the SUNMI printer.
     */
    private suspend fun printReceipt(
        content: ReceiptContent,
        successMessage: String
    ): PrintResult {
        // If neither binding intent yields a service, the print fails without any printer call.
        val service = getConnectedService() ?: return printFailure(PRINTER_NOT_CONNECTED)

        return try {
            // Resets printer state before the first segment is written.
            service.printerInit(callback)

            for (segment in content.segments) {
                writeSegment(service, segment)
            }

            // The QR raster sits between the body segments and the footer segments.
            content.qrBitmap?.let { qr ->
                service.printBitmap(centerOnPaper(qr), callback)
            }

            if (content.footerSegments.isNotEmpty()) {
                // Footer segments are printed after the QR raster block.
                for (segment in content.footerSegments) {
                    writeSegment(service, segment)
                }
            }

            service.lineWrap(1, callback)
            // Cutter errors are swallowed inside this helper and never fail the print.
            cutPaperIfSupported(service)
            lastError = null
            PrintResult(true, successMessage)
        } catch (error: Throwable) {
            // Any error releases the binding so the next print starts a fresh bind. A
            // RemoteException maps to the fixed not-connected text; other errors use their own
            // message, or that same text when the message is null.
            clearConnection()
            val message = if (error is RemoteException) PRINTER_NOT_CONNECTED else error.message ?: PRINTER_NOT_CONNECTED
            printFailure(message)
        }
    }

    val isServiceConnected: Boolean
        get() = printerService != null

    fun lastError(): String? = lastError

    private suspend fun getConnectedService(): IWoyouService? {
        // Reuses a live service; only a null service triggers a bind.
        return printerService ?: connectPrinterService()
    }

    private suspend fun connectPrinterService(): IWoyouService? {
        // Tries the action-plus-package intent first, then the explicit component, returning the
        // first that produces a service.
        for (intent in printerBindingIntents()) {
            // Rechecked on each pass because a connection from a timed-out earlier attempt may
            // have arrived meanwhile.
            val service = printerService
            if (service != null) return service

            val connectionAttempt = CompletableDeferred<IWoyouService?>()
            // The deferred is registered before binding so an immediate onServiceConnected finds
            // it; any earlier binding is released first so only one is held. The block yields
            // bindService's result.
            val accepted = synchronized(connectionLock) {
                pendingConnection = connectionAttempt
                unbindPrinterServiceLocked()
                startPrinterServiceSafely(intent)
                bindPrinterServiceSafely(intent)
            }
            // A rejected bind only clears the deferred if no newer attempt has replaced it, then
            // moves to the next intent.
            if (!accepted) {
                synchronized(connectionLock) {
                    if (pendingConnection === connectionAttempt) pendingConnection = null
                }
                continue
            }

            // Falls back to printerService both on timeout and when the attempt was completed with
            // null.
            val connectedService = withTimeoutOrNull(CONNECTION_TIMEOUT_MS) {
                connectionAttempt.await()
            } ?: printerService

            if (connectedService != null) return connectedService

            // A timed-out attempt unbinds before the next intent is tried, so only one binding is
            // held at a time; a newer attempt's binding is left to it.
            synchronized(connectionLock) {
                if (pendingConnection === connectionAttempt) {
                    pendingConnection = null
                    unbindPrinterServiceLocked()
                }
            }
        }
        return null
    }

    private fun startPrinterServiceIfPresent() {
        // Only the first intent is used for this early start request.
        val intent = printerBindingIntents().firstOrNull()
        if (intent != null) startPrinterServiceSafely(intent)
    }

    private fun startPrinterServiceSafely(intent: Intent) {
        try {
            appContext.startService(intent)
        } catch (error: Throwable) {
            Log.d(TAG, "SUNMI printer service start skipped for ${intent.describe()}", error)
        }
    }

    private fun bindPrinterServiceSafely(intent: Intent): Boolean {
        try {
            // BIND_AUTO_CREATE creates the service if needed; isBound records whether
            // unbindService must be called later.
            val bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)
            isBound = bound
            Log.d(TAG, "SUNMI bind ${intent.describe()} accepted=$bound")
            return bound
        } catch (error: Throwable) {
            Log.w(TAG, "Could not bind SUNMI printer service with ${intent.describe()}", error)
            isBound = false
            return false
        }
    }

    private fun printerBindingIntents(): List<Intent> {
        return listOf(
            Intent(SUNMI_SERVICE_ACTION).apply { setPackage(SUNMI_SERVICE_PACKAGE) },
            Intent().apply {
                // The explicit component uses the action string as the class name.
                component = ComponentName(SUNMI_SERVICE_PACKAGE, SUNMI_SERVICE_ACTION)
            }
        )
    }

    private fun cutPaperIfSupported(service: IWoyouService) {
        try {
            // ESC/POS "GS V" paper cut command.
            service.sendRAWData(CUT_PAPER_COMMAND, callback)
        } catch (error: Throwable) {
            Log.d(TAG, "SUNMI cutter command ignored or unsupported", error)
        }
    }

    /**
     * Called from both the binder callbacks and the print path; completing with null wakes a
     * waiting connect attempt instead of leaving it to time out.
     */
    private fun clearConnection() {
        printerService = null
        synchronized(connectionLock) {
            pendingConnection?.complete(null)
            pendingConnection = null
            unbindPrinterServiceLocked()
        }
    }

    private fun unbindPrinterServiceLocked() {
        // Skips unbinding when no bind succeeded, since unbindService rejects a connection that is
        // not registered.
        if (!isBound) return

        try {
            appContext.unbindService(connection)
        } catch (error: Throwable) {
            Log.d(TAG, "SUNMI printer service unbind ignored", error)
        }
        isBound = false
    }

    /**
     * Centers a QR bitmap narrower than [paperWidthPx] on a white canvas of
     * that width; wider bitmaps are returned unchanged.
     */
    private fun centerOnPaper(qr: Bitmap, paperWidthPx: Int = 384): Bitmap {
        if (qr.width >= paperWidthPx) return qr
        val canvasBitmap = Bitmap.createBitmap(paperWidthPx, qr.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)
        canvas.drawColor(android.graphics.Color.WHITE)
        // Example: a 200 px QR gives left = (384 - 200) / 2 = 92; a 201 px QR gives 91, leaving
        // the odd pixel on the right.
        val left = (paperWidthPx - qr.width) / 2
        canvas.drawBitmap(qr, left.toFloat(), 0f, null)
        return canvasBitmap
    }

    private fun printFailure(message: String): PrintResult {
        // Records the message for lastError() as well as returning it.
        lastError = message
        return PrintResult(false, message)
    }

    /**
     * Adds a newline only when missing, so each segment ends its own line without a doubled blank
     * line; empty text becomes a single newline.
     */
    private fun ensureTrailingNewline(text: String): String =
        if (text.endsWith("\n")) text else "$text\n"

    private fun writeSegment(service: IWoyouService, segment: ReceiptSegment) {
        // Only CENTER maps to 1; every other alignment prints left-aligned as 0.
        val alignment = when (segment.align) {
            ReceiptSegment.Align.CENTER -> 1
            else -> 0
        }
        service.setAlignment(alignment, callback)
        // large takes precedence, so a segment that is both large and bold prints at 16.
        val fontSize = when {
            segment.large -> 16f
            segment.bold -> 13f
            else -> 11f
        }
        service.setFontSize(fontSize, callback)
        service.printText(ensureTrailingNewline(segment.text), callback)

        // Reset so the QR bitmap and next block aren't affected by this segment.
        service.setFontSize(11f, callback)
        service.setAlignment(0, callback)
    }

    private fun Intent.describe(): String {
        // The backticks are needed because package is a Kotlin keyword.
        return "action=$action package=${`package`} component=$component"
    }

    companion object {
        private const val TAG = "SunmiReceiptPrinter"
        private const val PRINTER_NOT_CONNECTED = "Printer service not connected"
        private const val SUNMI_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
        private const val SUNMI_SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
        /**
         * Applied per intent, so a failed connect can wait up to ten seconds across the two
         * intents.
         */
        private const val CONNECTION_TIMEOUT_MS = 5_000L
        private val CUT_PAPER_COMMAND = byteArrayOf(0x1D, 0x56, 0x42, 0x00)
    }
}
