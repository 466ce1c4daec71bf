/*
 * Keeps process-wide ARGB color ints as mutable properties that start as the light palette. apply
 * checks an activity's night mode and rewrites all eleven to the dark or light set, so the colors
 * change only when apply is called.
 */
package com.braravel.sunmiparkingpos

import android.app.Activity
import android.content.res.Configuration

object UiColor {
    /**
     * toInt keeps the bits, so Long literals with FF alpha become negative Int colors.
     */
    var BACKGROUND = 0xFFF8FAFC.toInt()
    var SURFACE = 0xFFFFFFFF.toInt()
    var TEXT = 0xFF0F172A.toInt()
    var MUTED = 0xFF475569.toInt()
    var BORDER = 0xFFE2E8F0.toInt()
    var SECONDARY = 0xFFE2E8F0.toInt()
    var PRIMARY = 0xFF0F766E.toInt()
    var ACCENT = 0xFF1D4ED8.toInt()
    var DANGER = 0xFFB91C1C.toInt()
    var TWO_WHEELER = 0xFF047857.toInt()
    var FOUR_WHEELER = 0xFF7C3AED.toInt()

    fun apply(activity: Activity) {
        // The infix and binds tighter than ==, so uiMode is masked before it is compared to
        // UI_MODE_NIGHT_YES.
        val night = activity.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        if (night) {
            BACKGROUND = 0xFF0B1220.toInt()
            SURFACE = 0xFF111827.toInt()
            TEXT = 0xFFF8FAFC.toInt()
            MUTED = 0xFFCBD5E1.toInt()
            BORDER = 0xFF1F2937.toInt()
            SECONDARY = 0xFF1F2937.toInt()
            PRIMARY = 0xFF14B8A6.toInt()
            ACCENT = 0xFF60A5FA.toInt()
            DANGER = 0xFFF87171.toInt()
            TWO_WHEELER = 0xFF10B981.toInt()
            FOUR_WHEELER = 0xFFA78BFA.toInt()
        } else {
            BACKGROUND = 0xFFF8FAFC.toInt()
            SURFACE = 0xFFFFFFFF.toInt()
            TEXT = 0xFF0F172A.toInt()
            MUTED = 0xFF475569.toInt()
            BORDER = 0xFFE2E8F0.toInt()
            SECONDARY = 0xFFE2E8F0.toInt()
            PRIMARY = 0xFF0F766E.toInt()
            ACCENT = 0xFF1D4ED8.toInt()
            DANGER = 0xFFB91C1C.toInt()
            TWO_WHEELER = 0xFF047857.toInt()
            FOUR_WHEELER = 0xFF7C3AED.toInt()
        }
    }
}
