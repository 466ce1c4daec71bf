package com.braravel.sunmiparkingpos.qr

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Dark scrim everywhere except a clear viewfinder rect.
 *
 * Uses a hardware layer + [PorterDuff.Mode.CLEAR] so the viewfinder cutout is a
 * transparent hole in the scrim. Corner brackets mark the viewfinder, and a thin
 * animated scan line sweeps continuously across it.
 */
class ScannerOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    private val scrimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // ~67% opaque
        color = 0xAA000000.toInt()
    }
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val bracketPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF14B8A6.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 10f
        strokeCap = Paint.Cap.ROUND
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x8014B8A6.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    private val viewfinder = RectF()

    init {
        // The CLEAR cutout needs an offscreen layer; without it the hole would punch through to
        // black instead of showing the preview below.
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /** Current viewfinder rect, in this view's coordinate space. */
    fun viewfinderRect(): RectF = RectF(viewfinder)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Square viewfinder at 72% of the shorter side, centred; e.g. 1080x1920 gives a side of
        // 777.6 px.
        val side = minOf(w, h) * 0.72f
        val cx = w / 2f
        val cy = h / 2f
        viewfinder.set(cx - side / 2f, cy - side / 2f, cx + side / 2f, cy + side / 2f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), scrimPaint)
        canvas.drawRoundRect(viewfinder, 24f, 24f, clearPaint)

        // Corner brackets, clamped to the viewfinder rect.
        val r = viewfinder
        // Bracket arms are 16% of the viewfinder width, about 124 px for a 777.6 px side.
        val len = r.width() * 0.16f
        canvas.drawLine(r.left, r.top + len, r.left, r.top, bracketPaint)
        canvas.drawLine(r.left, r.top, r.left + len, r.top, bracketPaint)
        canvas.drawLine(r.right - len, r.top, r.right, r.top, bracketPaint)
        canvas.drawLine(r.right, r.top, r.right, r.top + len, bracketPaint)
        canvas.drawLine(r.left, r.bottom - len, r.left, r.bottom, bracketPaint)
        canvas.drawLine(r.left, r.bottom, r.left + len, r.bottom, bracketPaint)
        canvas.drawLine(r.right - len, r.bottom, r.right, r.bottom, bracketPaint)
        canvas.drawLine(r.right, r.bottom - len, r.right, r.bottom, bracketPaint)

        // Sweeping scan line confined to the viewfinder.
        animPhase = (animPhase + 0.018f) % 1f
        val y = r.top + animPhase * r.height()
        // Inset 12 px each side keeps the line inside the rounded corners.
        canvas.drawLine(r.left + 12f, y, r.right - 12f, y, linePaint)
        // Requests another frame every draw, so the view keeps animating while visible.
        postInvalidateOnAnimation()
    }

    private var animPhase = 0f
}
