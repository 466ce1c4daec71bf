package com.braravel.sunmiparkingpos.host

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.braravel.sunmiparkingpos.MainActivity
import com.braravel.sunmiparkingpos.qr.QrCodeGenerator
import com.braravel.sunmiparkingpos.stubs.DashboardStandIn
import com.braravel.sunmiparkingpos.stubs.SenraisePrinterStandIn
import com.braravel.sunmiparkingpos.stubs.SunmiPrinterStandIn
import com.braravel.sunmiparkingpos.sync.SyncSettings
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/**
 * The start: Robolectric is the app's host. It offers the printer stand-ins, runs the dashboard
 * stand-in, launches MainActivity as Android would, then plays the steps of -Dsteps (one per line
 * or separated by ';') as a person at the terminal would, and shows what the screen shows.
 *
 * Steps: `tap TEXT` (a view showing TEXT), `type HINT=TEXT` (the field with that hint),
 * `back`, `scan TEXT` (holds a QR code of TEXT before the camera), `dashboard delete ID`,
 * `dashboard site KEY=VALUE`, `printers off` (the printer services go away).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h760dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParkingPosHost {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private var toastsShown = 0

    @Test
    fun run() {
        // The person at the terminal has allowed the camera.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val sunmi = SunmiPrinterStandIn.install(app)
        val senraise = if (System.getProperty("printers") == "sunmi") null else SenraisePrinterStandIn.install(app)
        DashboardStandIn().use { dashboard ->
            SyncSettings(app).baseUrl = dashboard.baseUrl
            println("Dashboard stand-in listening at ${dashboard.baseUrl}")
            activities.addLast(Robolectric.buildActivity(MainActivity::class.java).setup())
            settle()
            System.getProperty("steps").orEmpty().split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { step ->
                    println("\n> $step")
                    play(step, dashboard)
                    settle()
                    printScreen()
                }
            println("\n=== Screen ===")
            printScreen()
            val png = File("target/parking-pos-screen.png")
            screenshot(png)
            println("Screen written to ${png.absolutePath}")
            println("\n=== Sunmi printer paper ===\n${sunmi.paper}")
            senraise?.let { println("=== Senraise printer paper ===\n${it.paper}") }
            println("=== Dashboard tickets ===")
            dashboard.tickets.values.forEach { println(it) }
        }
    }

    private fun play(step: String, dashboard: DashboardStandIn) {
        val verb = step.substringBefore(' ')
        val rest = step.substringAfter(' ', "")
        when (verb) {
            "tap" -> (find { it.isShown && it.isClickable && text(it) == rest }
                ?: find { it.isShown && text(it)?.contains(rest) == true }?.let { clickableParent(it) }
                ?: error("nothing on screen shows \"$rest\"")).performClick()
            "type" -> {
                val field = find { it is EditText && it.isShown && it.hint?.toString() == rest.substringBefore('=') }
                    ?: error("no field \"${rest.substringBefore('=')}\"")
                (field as EditText).setText(rest.substringAfter('='))
            }
            "back" -> top().onBackPressed()
            "scan" -> {
                val camera = ReflectionHelpers.getField<Camera>(top(), "camera")
                shadowOf(camera).invokePreviewCallback(qrPreviewFrame(rest, camera.parameters.previewSize))
            }
            "dashboard" -> when (rest.substringBefore(' ')) {
                "delete" -> dashboard.deleteTicket(rest.substringAfter(' '))
                "site" -> rest.substringAfter(' ').split('=').let { (key, value) ->
                    dashboard.site.put(key, value.toIntOrNull() ?: value)
                }
            }
            "printers" -> shadowOf(app).apply {
                declareActionUnbindable(SunmiPrinterStandIn.ACTION)
                declareComponentUnbindable(
                    android.content.ComponentName(SunmiPrinterStandIn.PACKAGE, SunmiPrinterStandIn.ACTION)
                )
                shadowOf(app.packageManager).deletePackage(SunmiPrinterStandIn.PACKAGE)
                shadowOf(app.packageManager).deletePackage(com.braravel.sunmiparkingpos.printer.SenraiseReceiptPrinter.VENDOR_PACKAGE)
            }
            else -> error("unknown step: $step")
        }
    }

    /** Runs the main looper while the app's background work finishes, and follows activities. */
    private fun settle() {
        var quiet = 0
        var last = ""
        while (quiet < 25) {
            announceNetwork(app)
            shadowOf(Looper.getMainLooper()).idle()
            val caller = top()
            shadowOf(caller).nextStartedActivityForResult?.let { started ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(started.intent.component!!.className) as Class<Activity>
                activities.last().pause()
                activities.addLast(Robolectric.buildActivity(type, started.intent).setup())
            }
            if (activities.size > 1 && top().isFinishing) {
                val done = activities.removeLast().pause().stop()
                val result = shadowOf(done.get())
                shadowOf(top()).receiveResult(done.get().intent, result.resultCode, result.resultIntent)
                activities.last().resume()
                done.destroy()
            }
            val now = screenText() + shadowOf(app).shownToasts.size
            quiet = if (now == last) quiet + 1 else 0
            last = now
            Thread.sleep(20)
        }
        val toasts = shadowOf(app).shownToasts
        for (toast in toasts.drop(toastsShown)) println("[toast] ${ReflectionHelpers.getField<String>(shadowOf(toast), "text")}")
        toastsShown = toasts.size
    }

    private fun top(): Activity = activities.last().get()

    private fun window(): View {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        return if (dialog != null && dialog.isShowing) dialog.window!!.decorView else top().window.decorView
    }

    private fun screenText(): String = buildString { collect(window(), this) }

    private fun printScreen() {
        println("--- ${top().javaClass.simpleName}${if (window() !== top().window.decorView) " (dialog)" else ""} ---")
        print(screenText())
    }

    private fun collect(view: View, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        if (view is EditText) out.append("[${view.hint}: ${view.text}]\n")
        else if (view is CompoundButton) out.append("[${if (view.isChecked) "x" else " "}] ${view.text}\n")
        else if (view is TextView && view.text.isNotEmpty()) out.append(view.text).append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    private fun text(view: View): String? = (view as? TextView)?.text?.toString()

    private fun clickableParent(view: View): View? {
        var current: View? = view
        while (current != null && !current.isClickable) current = current.parent as? View
        return current
    }

    private fun find(matches: (View) -> Boolean): View? {
        fun search(view: View): View? {
            if (matches(view)) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))?.let { return it }
            return null
        }
        return search(window())
    }

    private fun screenshot(file: File) {
        val view = window()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** An NV21 preview frame of [size] with a QR code of [content] in its middle, as a camera would see it. */
@Suppress("DEPRECATION")
fun qrPreviewFrame(content: String, size: Camera.Size): ByteArray {
    val qr = QrCodeGenerator.createBitmap(content, minOf(size.width, size.height) - 40)
    val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
    for (y in 0 until size.height) for (x in 0 until size.width) {
        val qx = x - (size.width - qr.width) / 2
        val qy = y - (size.height - qr.height) / 2
        val dark = qx in 0 until qr.width && qy in 0 until qr.height && qr.getPixel(qx, qy) == Color.BLACK
        frame[y * size.width + x] = (if (dark) 16 else 235).toByte()
    }
    return frame
}

/**
 * The host's network is up: Robolectric calls no network callback by itself, so every callback
 * registered so far (WorkManager's constraint trackers among them) hears of a validated Wi-Fi network.
 */
fun announceNetwork(app: Application) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val network = connectivity.activeNetwork ?: return
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).apply {
        addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
        ).forEach { addCapability(it) }
    }
    shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    for (callback in shadowOf(connectivity).networkCallbacks.toList()) {
        callback.onAvailable(network)
        callback.onCapabilitiesChanged(network, capabilities)
    }
}
