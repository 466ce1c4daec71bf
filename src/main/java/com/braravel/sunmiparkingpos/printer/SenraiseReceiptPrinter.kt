/*
 * Prints parking receipts by binding to a printer service in another package and sending it raw
 * Binder transactions. Each public print call switches to the IO dispatcher and builds receipt
 * content from the ticket and the site profile. It then gets a live binder, either by reusing the
 * cached one or by binding anew and waiting for the connection callback. Next it sends init bytes,
 * styled text segments, an optional centered QR bitmap, footer segments and a cut command. The
 * connect path and the ServiceConnection callbacks share the pending deferred and the bound flag
 * under one lock; any print failure drops the binding so the next print reconnects.
 */
package com.braravel.sunmiparkingpos.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.util.Log

import com.braravel.sunmiparkingpos.data.SiteConfigStore
import com.braravel.sunmiparkingpos.data.TicketEntity
import com.braravel.sunmiparkingpos.model.ParkingFee

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Connects to the SENRAISE vendor printer service and prints receipt segments. */
class SenraiseReceiptPrinter(
    context: Context
) : ReceiptPrinter {
    /**
     * Bind and unbind both go through the application context, so the ServiceConnection is
     * registered and removed on the same context.
     */
    private val appContext = context.applicationContext
    private val siteConfig = SiteConfigStore(appContext)
    /**
     * Guards pendingConnection and every bind/unbind sequence; both the callbacks and
     * connectPrinterService take it.
     */
    private val connectionLock = Any()
    private val serviceComponent = ComponentName(VENDOR_PACKAGE, VENDOR_PRINTER_SERVICE)

    /**
     * Written by the connection callbacks, which run on the main thread, and read by print calls
     * on IO threads without the lock, hence volatile.
     */
    @Volatile
    private var printerBinder: IBinder? = null

    /**
     * True only after bindService accepted the request; unbindPrinterServiceLocked checks it so
     * unbindService is never called for an unregistered connection.
     */
    @Volatile
    private var isBound = false
    @Volatile
    private var lastError: String? = null
    /**
     * Deferred of the connect attempt now waiting; it is completed with the binder on connect or
     * with null on clearConnection, then reset so it completes only once.
     */
    private var pendingConnection: CompletableDeferred<IBinder?>? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The binder is stored before the deferred is completed, so an attempt that already
            // timed out can still pick it up as its fallback.
            printerBinder = service
            synchronized(connectionLock) {
                pendingConnection?.complete(service)
                pendingConnection = null
            }
        }

        // Disconnect, binding death and null binding all go through clearConnection, which wakes
        // any waiter with null and unbinds.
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
     * Every print variant runs on IO because transact blocks until the service replies.
     */
    override suspend fun printEntryReceipt(ticket: TicketEntity): PrintResult {
        return withContext(Dispatchers.IO) {
            printReceipt(ReceiptContentBuilder.entry(ticket, siteConfig.profile()), "Entry receipt printed")
        }
    }

    override suspend fun printExitReceipt(ticket: TicketEntity, fee: ParkingFee): PrintResult {
        return withContext(Dispatchers.IO) {
            printReceipt(ReceiptContentBuilder.exit(ticket, fee, siteConfig.profile()), "Exit receipt printed")
        }
    }

    override suspend fun printNightPrepaidReceipt(ticket: TicketEntity): PrintResult {
        return withContext(Dispatchers.IO) {
            printReceipt(ReceiptContentBuilder.nightPrepaid(ticket, siteConfig.profile()), "Night paid receipt printed")
        }
    }

    override suspend fun printTestReceipt(): PrintResult {
        return withContext(Dispatchers.IO) {
            printReceipt(ReceiptContentBuilder.test(siteConfig.profile()), "Test receipt printed")
        }
    }

    fun isServiceAvailable(): Boolean {
        return serviceExists(appContext.packageManager, serviceComponent)
    }

    fun isServiceConnected(): Boolean {
        return printerBinder?.isBinderAlive == true
    }

    fun lastError(): String? = lastError

    /**
     * Any throw while sending, other than from the cutter, clears the connection. A
     * RemoteException or a throwable without a message reports PRINTER_NOT_CONNECTED; otherwise
     * the throwable's message is reported.
     */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun printReceipt(content: ReceiptContent, successMessage: String): PrintResult {
        val binder = getConnectedBinder() ?: return printFailure(PRINTER_NOT_CONNECTED)

        return runCatching {
            sendRaw(binder, INIT_PRINTER)
            content.segments.forEach { segment ->
                writeSegment(binder, segment)
            }
            // The QR is centered twice, by the alignment command and by padding to paper width;
            // alignment is set back to left for the footer.
            content.qrBitmap?.let { qr ->
                sendRaw(binder, ALIGN_CENTER)
                sendBitmap(binder, centerOnPaper(qr))
                sendRaw(binder, ALIGN_LEFT)
            }
            content.footerSegments.forEach { segment ->
                writeSegment(binder, segment)
            }
            cutPaperIfSupported(binder)
            lastError = null
            PrintResult(success = true, message = successMessage)
        }.getOrElse { error ->
            clearConnection()
            printFailure(
                if (error is RemoteException) PRINTER_NOT_CONNECTED else error.message ?: PRINTER_NOT_CONNECTED
            )
        }
    }

    /**
     * Reuses the cached binder while it is alive, and returns null without binding when the
     * service is not installed.
     */
    private suspend fun getConnectedBinder(): IBinder? {
        val currentBinder = printerBinder
        if (currentBinder != null && currentBinder.isBinderAlive) return currentBinder
        if (!isServiceAvailable()) return null
        return connectPrinterService()
    }

    private suspend fun connectPrinterService(): IBinder? {
        val wait = CompletableDeferred<IBinder?>()
        // Under the lock, this registers the new deferred in place of any earlier one, drops the
        // previous binding, starts the service and binds, so callbacks cannot interleave with
        // these steps.
        val bound = synchronized(connectionLock) {
            pendingConnection = wait
            unbindPrinterServiceLocked()
            startPrinterServiceSafely()
            bindPrinterServiceSafely()
        }
        // A rejected bind removes only its own deferred; one set by a newer attempt is left alone.
        if (!bound) {
            synchronized(connectionLock) {
                if (pendingConnection === wait) {
                    pendingConnection = null
                }
            }
            return null
        }

        // Waits at most 5000 ms; a deferred that a newer attempt replaced is never completed by a
        // callback, so it ends by this timeout.
        val connectedBinder = withTimeoutOrNull(CONNECTION_TIMEOUT_MS) {
            wait.await()
        }
        // After a timeout, a binder delivered meanwhile through printerBinder is still used.
        val fallbackBinder = connectedBinder ?: printerBinder
        if (fallbackBinder == null) {
            synchronized(connectionLock) {
                if (pendingConnection === wait) {
                    pendingConnection = null
                    // Gives up its own binding so a late callback cannot leave a stale connection
                    // behind; a newer attempt's binding is left to it.
                    unbindPrinterServiceLocked()
                }
            }
        }
        return fallbackBinder
    }

    /**
     * A failed start, for example under background start limits, is only logged; the bind with
     * BIND_AUTO_CREATE can still create the service.
     */
    private fun startPrinterServiceSafely() {
        runCatching {
            appContext.startService(printerIntent())
        }.onFailure { error ->
            Log.d(TAG, "SENRAISE printer service start skipped", error)
        }
    }

    /**
     * Returns whether the system accepted the bind; a thrown exception counts as not accepted and
     * leaves isBound false.
     */
    private fun bindPrinterServiceSafely(): Boolean {
        return runCatching {
            appContext.bindService(
                printerIntent(),
                connection,
                Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
            ).also { accepted ->
                isBound = accepted
                Log.d(TAG, "SENRAISE bind $serviceComponent accepted=$accepted")
            }
        }.getOrElse { error ->
            Log.w(TAG, "Could not bind SENRAISE printer service", error)
            isBound = false
            false
        }
    }

    private fun printerIntent(): Intent = Intent().apply {
        component = serviceComponent
    }

    private fun sendText(binder: IBinder, text: String) {
        transact(binder, TRANSACTION_PRINT_TEXT) { data ->
            data.writeString(text)
        }
    }

    private fun sendBitmap(binder: IBinder, bitmap: Bitmap) {
        transact(binder, TRANSACTION_PRINT_BITMAP) { data ->
            data.writeInt(1)
            bitmap.writeToParcel(data, 0)
        }
    }

    /**
     * The bytes travel as one byte array in a single transaction.
     */
    private fun sendRaw(binder: IBinder, bytes: ByteArray) {
        transact(binder, TRANSACTION_PRINT_RAW) { data ->
            data.writeByteArray(bytes)
        }
    }

    /**
     * Cutter errors are only logged, so a printer without a cutter still reports a successful
     * print.
     */
    private fun cutPaperIfSupported(binder: IBinder) {
        runCatching {
            sendRaw(binder, CUT_PAPER)
        }.onFailure { error ->
            Log.d(TAG, "SENRAISE cutter command ignored or unsupported", error)
        }
    }

    /**
     * Each call writes the interface token, then the payload, and makes a synchronous transact
     * with flags 0. A false return becomes a RemoteException, and readException rethrows any
     * exception the service wrote into the reply. Both parcels are recycled even when something
     * throws.
     */
    private fun transact(
        binder: IBinder,
        transactionCode: Int,
        writeData: (Parcel) -> Unit
    ) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(PRINTER_INTERFACE_DESCRIPTOR)
            writeData(data)
            val transacted = binder.transact(transactionCode, data, reply, 0)
            if (!transacted) {
                throw RemoteException("Vendor printer transaction $transactionCode was rejected")
            }
            reply.readException()
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    /**
     * The binder is nulled before taking the lock, so isServiceConnected and getConnectedBinder
     * stop using it at once.
     */
    private fun clearConnection() {
        printerBinder = null
        synchronized(connectionLock) {
            pendingConnection?.complete(null)
            pendingConnection = null
            unbindPrinterServiceLocked()
        }
    }

    /**
     * The caller must hold connectionLock; errors from unbindService are logged, and isBound is
     * reset in every case.
     */
    private fun unbindPrinterServiceLocked() {
        if (!isBound) return
        runCatching {
            appContext.unbindService(connection)
        }.onFailure { error ->
            Log.d(TAG, "SENRAISE printer service unbind ignored", error)
        }
        isBound = false
    }

    /**
     * getServiceInfo throws when the component is unknown, so success alone means the service is
     * installed; API 33 and later use the ComponentInfoFlags overload.
     */
    @Suppress("SwallowedException")
    private fun serviceExists(packageManager: PackageManager, component: ComponentName): Boolean {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getServiceInfo(
                    component,
                    PackageManager.ComponentInfoFlags.of(PackageManager.MATCH_ALL.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getServiceInfo(component, PackageManager.MATCH_ALL)
            }
        }.isSuccess
    }

    // Pads the QR code onto a white canvas of full paper width so it prints centered.
    private fun centerOnPaper(qr: Bitmap, paperWidthPx: Int = PAPER_WIDTH_PX): Bitmap {
        // For example, a 200 px QR on 384 px paper gives a 384 px wide white bitmap with the QR
        // drawn at x = (384 - 200) / 2 = 92; integer division makes a 201 px QR start at 91.
        if (qr.width >= paperWidthPx) return qr
        val out = Bitmap.createBitmap(paperWidthPx, qr.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(qr, ((paperWidthPx - qr.width) / 2).toFloat(), 0f, null)
        return out
    }

    /**
     * For example, "Total" becomes "Total\n", while "Total\n" is kept as is, so each segment ends
     * its own line.
     */
    private fun String.ensureTrailingNewline(): String {
        return if (endsWith("\n")) this else "$this\n"
    }

    /**
     * Style is set before the text and reset after it, so each segment and the QR start from left,
     * normal size and not bold, whatever came before.
     */
    private fun writeSegment(binder: IBinder, segment: ReceiptSegment) {
        sendRaw(binder, if (segment.align == ReceiptSegment.Align.CENTER) ALIGN_CENTER else ALIGN_LEFT)
        sendRaw(binder, if (segment.bold) BOLD_ON else BOLD_OFF)
        sendRaw(binder, if (segment.large) SIZE_DOUBLE else SIZE_NORMAL)
        sendText(binder, segment.text.ensureTrailingNewline())
        sendRaw(binder, SIZE_NORMAL)
        sendRaw(binder, BOLD_OFF)
        sendRaw(binder, ALIGN_LEFT)
    }

    /**
     * Records the message for lastError() before returning the failed result.
     */
    private fun printFailure(message: String): PrintResult {
        lastError = message
        return PrintResult(success = false, message = message)
    }

    companion object {
        private const val TAG = "SenraiseReceiptPrinter"
        const val VENDOR_PACKAGE = "recieptservice.com.recieptservice"
        const val VENDOR_PRINTER_SERVICE = "$VENDOR_PACKAGE.service.PrinterService"
        const val PRINTER_INTERFACE_DESCRIPTOR = "$VENDOR_PACKAGE.PrinterInterface"

        /**
         * Upper bound on waiting for onServiceConnected in connectPrinterService.
         */
        private const val CONNECTION_TIMEOUT_MS = 5_000L
        /**
         * Paper width in pixels that centerOnPaper pads a narrower QR up to.
         */
        private const val PAPER_WIDTH_PX = 384

        private const val PRINTER_NOT_CONNECTED = "Printer service not connected"
        /**
         * Transaction codes passed to binder.transact; sendRaw, sendText and sendBitmap each pair
         * one code with its own payload layout.
         */
        private const val TRANSACTION_PRINT_RAW = 1
        private const val TRANSACTION_PRINT_TEXT = 3
        private const val TRANSACTION_PRINT_BITMAP = 4

        /**
         * Command byte sequences named by their effect, each sent as one sendRaw call.
         */
        private val INIT_PRINTER = byteArrayOf(0x1B, 0x40)
        private val LINE_WRAP = byteArrayOf(0x0A)
        private val FINAL_FEED = byteArrayOf(0x0A)
        private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
        private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
        private val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
        private val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
        private val SIZE_NORMAL = byteArrayOf(0x1D, 0x21, 0x00)
        private val SIZE_DOUBLE = byteArrayOf(0x1D, 0x21, 0x11)
        private val CUT_PAPER = byteArrayOf(0x1D, 0x56, 66, 0x00)
    }
}
