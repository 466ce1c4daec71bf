package com.braravel.sunmiparkingpos.qr

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Reads a ticket's QR code from the camera preview and hands the ticket id back to the caller.
 * Frames come from android.hardware.Camera's preview callback as NV21, whose first width x height
 * bytes are the luminance plane that zxing decodes.
 */
@Suppress("DEPRECATION")
class ScannerActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    private var holder: SurfaceHolder? = null
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preview = SurfaceView(this)
        preview.holder.addCallback(this)
        setContentView(FrameLayout(this).apply {
            addView(preview)
            addView(ScannerOverlayView(this@ScannerActivity))
            addView(TextView(this@ScannerActivity).apply {
                text = "Hold the ticket's QR code inside the frame"
                setTextColor(0xFFFFFFFF.toInt())
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, 48)
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            ))
        })
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            ScanDebugLog.cameraState("permission requested")
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CAMERA) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            ScanDebugLog.cameraState("permission denied")
            Toast.makeText(this, "Camera permission is needed to scan tickets", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onPause() {
        stopCamera()
        super.onPause()
    }

    private fun startCamera() {
        if (camera != null) return
        val opened = runCatching { Camera.open() }.getOrNull()
        if (opened == null) {
            ScanDebugLog.cameraState("unavailable")
            Toast.makeText(this, "Camera not available", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        camera = opened
        opened.setDisplayOrientation(90)
        opened.setPreviewCallback(this)
        holder?.let { runCatching { opened.setPreviewDisplay(it) } }
        opened.startPreview()
        ScanDebugLog.cameraState("previewing")
    }

    private fun stopCamera() {
        val open = camera ?: return
        camera = null
        open.setPreviewCallback(null)
        open.stopPreview()
        open.release()
        ScanDebugLog.cameraState("released")
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        this.holder = holder
        camera?.let { runCatching { it.setPreviewDisplay(holder) } }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        this.holder = null
    }

    override fun onPreviewFrame(data: ByteArray, frameCamera: Camera) {
        if (finished) return
        ScanDebugLog.scanAttempt()
        val size = frameCamera.parameters.previewSize
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val raw = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (notFound: NotFoundException) {
            return
        } catch (error: ReaderException) {
            ScanDebugLog.decoderError(error.javaClass.simpleName)
            return
        }
        val ticketId = raw.trim().uppercase()
        if (!TICKET_ID.matches(ticketId)) {
            ScanDebugLog.parseError(raw, "not a ticket id")
            return
        }
        ScanDebugLog.scanSuccess(raw, ticketId)
        finished = true
        setResult(RESULT_OK, Intent().putExtra(EXTRA_TICKET_ID, ticketId))
        finish()
    }

    companion object {
        const val EXTRA_TICKET_ID = "ticket_id"
        private const val REQUEST_CAMERA = 7
        /** The form TicketIdGenerator.format gives, e.g. PK-A-0000042. */
        private val TICKET_ID = Regex("PK-[A-Z0-9]+-\\d+")
    }
}
