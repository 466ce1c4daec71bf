/*
 * Collects QR scanner diagnostics in one process-wide object: counters and last-scan fields set by
 * scanAttempt, scanSuccess, parseError, decoderError and cameraState, plus timestamped messages
 * kept newest first and capped at 40. Every message goes through event, which also writes it to
 * Logcat. Access to the message list is synchronized; the scalar fields are volatile and are
 * updated without locking.
 */
package com.braravel.sunmiparkingpos.qr

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Rolling buffer of recent scanner events plus the state of the last scan,
 * kept for on-device diagnosis of the QR reader.
 */
object ScanDebugLog {
    private const val TAG = "QrScan"
    private const val MAX_EVENTS = 40

    /**
     * SimpleDateFormat is not thread-safe, and it is used only inside the synchronized event.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val events = ArrayDeque<String>()

    @Volatile var lastRawValue: String? = null
    @Volatile var lastDecodeResult: String = "none"
    @Volatile var lastParseError: String? = null
    @Volatile var lastCameraState: String = "idle"
    @Volatile var lastScanTimeMillis: Long = 0L
    @Volatile var totalScanAttempts: Long = 0L
    @Volatile var totalSuccessfulScans: Long = 0L

    @Synchronized
    fun event(message: String) {
        Log.d(TAG, message)
        val stamp = timeFmt.format(Date())
        events.addFirst("$stamp  $message")
        // Newest entries sit at the front, so trimming from the back drops the oldest: the 41st
        // event removes the first one logged.
        while (events.size > MAX_EVENTS) events.removeLast()
    }

    fun cameraState(state: String) {
        lastCameraState = state
        event("camera: $state")
    }

    fun scanAttempt() {
        totalScanAttempts++
    }

    fun scanSuccess(raw: String, parsed: String) {
        lastRawValue = raw
        lastDecodeResult = parsed
        lastParseError = null
        lastScanTimeMillis = System.currentTimeMillis()
        totalSuccessfulScans++
        event("decoded: $parsed")
    }

    fun parseError(raw: String, error: String) {
        lastRawValue = raw
        lastDecodeResult = "parse_error"
        lastParseError = error
        event("parse error ($error) for: $raw")
    }

    fun decoderError(error: String) {
        lastParseError = error
        event("decoder error: $error")
    }

    @Synchronized
    fun recentEvents(): List<String> = events.toList()

    @Synchronized
    fun clear() {
        // Everything is reset except lastCameraState.
        events.clear()
        lastRawValue = null
        lastDecodeResult = "none"
        lastParseError = null
        lastScanTimeMillis = 0L
        totalScanAttempts = 0L
        totalSuccessfulScans = 0L
    }
}
