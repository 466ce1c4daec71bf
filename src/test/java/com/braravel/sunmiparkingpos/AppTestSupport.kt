package com.braravel.sunmiparkingpos

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import com.braravel.sunmiparkingpos.data.AppDatabase
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** What the tests share: waiting on the app's background work, reading the screen, resetting singletons. */
object AppTestSupport {
    /** Runs the main looper until [done] holds, while the app's IO work goes on in other threads. */
    fun waitUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMillis ms")
            Thread.sleep(10)
        }
    }

    fun visibleText(view: View): String = buildString { collect(view, this) }

    private fun collect(view: View, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) out.append(view.text).append('\n')
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    /** Each test has a new application; these singletons would still point at the last one. */
    fun reset() {
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { field ->
            (field.get(null) as AppDatabase?)?.close()
            field.set(null, null)
        }
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
    }
}
