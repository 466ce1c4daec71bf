// Stand-in for the Senraise vendor printer service (recieptservice.com.recieptservice): a binder
// that answers SenraiseReceiptPrinter's transactions (1 raw, 3 text, 4 bitmap) under its interface
// token and keeps what it is sent as the receipt's text, its "paper".
package com.braravel.sunmiparkingpos.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Binder
import android.os.Parcel
import com.braravel.sunmiparkingpos.printer.SenraiseReceiptPrinter
import org.robolectric.Shadows.shadowOf

class SenraisePrinterStandIn : Binder() {
    val paper = StringBuffer()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in listOf(RAW, TEXT, BITMAP)) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(SenraiseReceiptPrinter.PRINTER_INTERFACE_DESCRIPTOR)
        when (code) {
            RAW -> paper.printRaw(data.createByteArray())
            TEXT -> paper.append(data.readString().orEmpty())
            BITMAP -> {
                val bitmap = if (data.readInt() != 0) Bitmap.CREATOR.createFromParcel(data) else null
                paper.append("[image ${bitmap?.width}x${bitmap?.height}]\n")
            }
        }
        reply?.writeNoException()
        return true
    }

    companion object {
        private const val RAW = 1
        private const val TEXT = 3
        private const val BITMAP = 4

        /** Offers the service the way the terminal does: installed, found by its component, bindable. */
        fun install(application: Application): SenraisePrinterStandIn {
            val printer = SenraisePrinterStandIn()
            val component = ComponentName(
                SenraiseReceiptPrinter.VENDOR_PACKAGE,
                SenraiseReceiptPrinter.VENDOR_PRINTER_SERVICE
            )
            val packageManager = shadowOf(application.packageManager)
            packageManager.installPackage(PackageInfo().apply { packageName = component.packageName })
            packageManager.addServiceIfNotPresent(component)
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                Intent().setComponent(component), component, printer
            )
            return printer
        }
    }
}
