// Stand-in for the Sunmi printer service of a POS terminal (woyou.aidlservice.jiuiv5): it serves
// the IWoyouService stand-in and keeps what it is sent as the receipt's text, its "paper".
package com.braravel.sunmiparkingpos.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import org.robolectric.Shadows.shadowOf
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

class SunmiPrinterStandIn : IWoyouService.Stub() {
    val paper = StringBuffer()

    override fun printerInit(callback: ICallback?) {
        callback?.onRunResult(true)
    }

    /**
     * Alignment and font size are ignored; the Sunmi service applies them to later text.
     */
    override fun setAlignment(alignment: Int, callback: ICallback?) {
        callback?.onRunResult(true)
    }

    override fun setFontSize(fontSize: Float, callback: ICallback?) {
        callback?.onRunResult(true)
    }

    override fun printText(text: String?, callback: ICallback?) {
        paper.append(text.orEmpty())
        callback?.onRunResult(true)
    }

    override fun printBitmap(bitmap: Bitmap?, callback: ICallback?) {
        paper.append("[image ${bitmap?.width}x${bitmap?.height}]\n")
        callback?.onRunResult(true)
    }

    override fun lineWrap(lines: Int, callback: ICallback?) {
        repeat(lines) { paper.append('\n') }
        callback?.onRunResult(true)
    }

    override fun sendRAWData(data: ByteArray?, callback: ICallback?) {
        paper.printRaw(data)
        callback?.onRunResult(true)
    }

    companion object {
        const val PACKAGE = "woyou.aidlservice.jiuiv5"
        const val ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"

        /** Offers the service the way the terminal does: installed, resolvable by its action, bindable. */
        fun install(application: Application): SunmiPrinterStandIn {
            val printer = SunmiPrinterStandIn()
            val component = ComponentName(PACKAGE, ACTION)
            val packageManager = shadowOf(application.packageManager)
            packageManager.installPackage(PackageInfo().apply { packageName = PACKAGE })
            packageManager.addServiceIfNotPresent(component)
            packageManager.addIntentFilterForService(component, IntentFilter(ACTION))
            val shadowApp = shadowOf(application)
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                Intent(ACTION).setPackage(PACKAGE), component, printer
            )
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                Intent().setComponent(component), component, printer
            )
            return printer
        }
    }
}

/** Raw ESC/POS bytes on a stand-in's paper: only the cut command (GS V) leaves a mark. */
internal fun StringBuffer.printRaw(bytes: ByteArray?) {
    // Other raw bytes, text included, are dropped, though an ESC/POS printer prints them.
    if (bytes != null && bytes.size >= 2 && bytes[0] == 0x1D.toByte() && bytes[1] == 0x56.toByte()) {
        append("---------------- cut ----------------\n")
    }
}
