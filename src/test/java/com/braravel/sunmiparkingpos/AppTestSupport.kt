package com.braravel.sunmiparkingpos

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import com.braravel.sunmiparkingpos.data.AppDatabase
import com.braravel.sunmiparkingpos.qr.ScanDebugLog
import com.braravel.sunmiparkingpos.sync.SyncSettings
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** What the tests share: starting the app, driving its screen, waiting on its background work. */
object AppTestSupport {
    /** Starts MainActivity with sync pointed at [baseUrl] (blank: sync off). */
    fun launch(baseUrl: String = ""): MainActivity {
        // Set before the activity is built, so it starts with this sync setting already saved.
        SyncSettings(RuntimeEnvironment.getApplication()).baseUrl = baseUrl
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until [done] holds, while the app's IO work goes on in other threads. */
    fun waitUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // Runs main-thread work posted so far, including results the IO threads hand back,
            // before [done] is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMillis ms")
            // Sleeping lets the background threads move on between polls.
            Thread.sleep(10)
        }
    }

    /** Runs [block] off the main thread, as the app's coroutines do, and waits for its result. */
    fun <T> await(block: suspend () -> T): T {
        var result: Result<T>? = null
        // The block runs on its own thread so the main looper stays free for waitUntil to drain.
        // runCatching carries a thrown error back to the test thread, and null means not finished
        // yet.
        thread { result = runCatching { runBlocking { block() } } }
        waitUntil { result != null }
        return result!!.getOrThrow()
    }

    fun waitForToast(text: String) = waitUntil { ShadowToast.showedToast(text) }

    fun screenText(activity: Activity): String = buildString { collect(window(activity), this) }

    fun tap(activity: Activity, text: String) {
        (find(window(activity)) { it is TextView && it.isShown && it.text.toString() == text }
            ?: fail("no \"$text\" on screen:\n${screenText(activity)}") as Nothing).performClick()
        // The click's handlers run before the next step reads or taps the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(activity: Activity, hint: String, text: String) {
        (find(window(activity)) { it is EditText && it.hint?.toString() == hint } as EditText).setText(text)
    }

    private fun window(activity: Activity): View {
        val dialog = ShadowDialog.getLatestDialog()
        // A dismissed dialog is passed over, so the activity's views are used again.
        return if (dialog != null && dialog.isShowing) dialog.window!!.decorView else activity.window.decorView
    }

    private fun collect(view: View, out: StringBuilder) {
        // A hidden or gone view is skipped along with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) out.append(view.text).append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    private fun find(view: View, matches: (View) -> Boolean): View? {
        if (matches(view)) return view
        // Depth-first in child order, so the first match in layout order wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), matches)?.let { return it }
        return null
    }

    /** Each test has a new application; these singletons would still point at the last one. */
    fun reset() {
        // Closed before being cleared so the old database file is not left open.
        ReflectionHelpers.getStaticField<AppDatabase?>(AppDatabase::class.java, "instance")?.close()
        ReflectionHelpers.setStaticField(AppDatabase::class.java, "instance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        WorkManagerImpl.setDelegate(null)
        ScanDebugLog.clear()
    }
}
