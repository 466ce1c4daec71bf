/*
 * Sends ticket creations and closings to a configured base URL as JSON POSTs, and uses GETs to
 * read site config, single tickets and deletion lists. Failures come back as a status or null
 * rather than an exception. Every request passes through postIfEnabled or getIfEnabled. Both
 * return early when sync is disabled, run on the IO dispatcher, and get the connection from
 * openConnection, which sets shared headers including the current pending count. Deletion sync
 * expects a call order: read deletionCursorMillis, pass it to fetchDeletedTickets, then give the
 * returned serverTimeMillis to markDeletionSyncComplete, which only moves the stored cursor
 * forward.
 */
package com.braravel.sunmiparkingpos.sync

import android.util.Log
import com.braravel.sunmiparkingpos.data.TicketEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.max

/**
 * Pushes ticket activity to the backend and fetches remote state. All failures are
 * swallowed and logged; the returned status records whether the server accepted the
 * request.
 */
class RemoteSyncClient(
    private val settings: SyncSettings,
    private val pendingCount: suspend () -> Int = { 0 }
) {
    // Returns DISABLED without any network call when sync is off, otherwise SYNCED on a 2xx or 409
    // response and FAILED on anything else.
    suspend fun syncTicketCreated(ticket: TicketEntity): SyncStatus = postIfEnabled(
        path = "/tickets",
        body = ticket.toJson()
    )

    // The ticketId is URL-encoded so characters such as "/" or spaces stay inside one path
    // segment; unlike in fetchTicket, it is not trimmed first.
    suspend fun syncTicketClosed(ticket: TicketEntity): SyncStatus = postIfEnabled(
        path = "/tickets/${URLEncoder.encode(ticket.ticketId, "UTF-8")}/close",
        body = ticket.toJson()
    )

    /** Lightweight reachability check. */
    suspend fun ping(): SyncStatus = postIfEnabled(
        path = "/ping",
        body = JSONObject()
    )

    // Null when sync is disabled, when the request fails, or when the response has no "site"
    // object.
    suspend fun fetchSiteConfig(): JSONObject? =
        getIfEnabled("/site-config")?.optJSONObject("site")

    suspend fun fetchTicket(ticketId: String): JSONObject? =
        getIfEnabled("/tickets/${URLEncoder.encode(ticketId.trim(), "UTF-8")}")
            ?.optJSONObject("ticket")

    // Null means the request itself did not succeed, while a response without a "tickets" array
    // gives an empty list; a negative cursor is sent as 0.
    suspend fun fetchDeletedTickets(sinceMillis: Long): DeletedTicketSync? {
        val payload = getIfEnabled("/deletions?since=${sinceMillis.coerceAtLeast(0L)}") ?: return null
        // If the server omits serverTimeMillis, the device clock is used instead, and that value
        // is what markDeletionSyncComplete later stores.
        val tickets = payload.optJSONArray("tickets") ?: return DeletedTicketSync(
            tickets = emptyList(),
            serverTimeMillis = payload.optLong("serverTimeMillis", System.currentTimeMillis())
        )
        val deletedTickets = buildList {
            for (index in 0 until tickets.length()) {
                // Entries that are not objects or have a blank ticketId are skipped, so the list
                // can be shorter than the array.
                val item = tickets.optJSONObject(index) ?: continue
                val ticketId = item.optString("ticketId").trim()
                if (ticketId.isNotEmpty()) {
                    add(
                        DeletedTicket(
                            ticketId = ticketId,
                            deletedAtMillis = item.optLong("deletedAtMillis", System.currentTimeMillis())
                        )
                    )
                }
            }
        }
        return DeletedTicketSync(
            tickets = deletedTickets,
            serverTimeMillis = payload.optLong("serverTimeMillis", System.currentTimeMillis())
        )
    }

    // Steps back five minutes from the stored sync time so that deletions near the last boundary
    // are fetched again. For example, a stored 600000 gives 300000, and any stored value below
    // 300000 clamps to 0.
    fun deletionCursorMillis(): Long =
        (settings.lastDeletionSyncMillis - DELETION_OVERLAP_MILLIS).coerceAtLeast(0L)

    // Keeping the larger value means an older server time from a late response never moves the
    // cursor backwards.
    fun markDeletionSyncComplete(serverTimeMillis: Long) {
        settings.lastDeletionSyncMillis = max(settings.lastDeletionSyncMillis, serverTimeMillis)
    }

    private suspend fun postIfEnabled(path: String, body: JSONObject): SyncStatus {
        if (!settings.isEnabled) return SyncStatus.DISABLED
        return withContext(Dispatchers.IO) {
            // A failing pendingCount lambda does not stop the request; the header then reports 0.
            val pending = runCatching { pendingCount() }.getOrDefault(0)
            runCatching {
                val conn = openConnection(path, "POST", pending)
                val code = try {
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    conn.responseCode
                } finally {
                    // Disconnect runs even if writing the body or reading the code throws, and the
                    // exception still reaches runCatching and becomes FAILED.
                    conn.disconnect()
                }
                val ok = code in 200..299 || code == 409 // 409 also counts as accepted
                // HTTP error responses don't throw, so record the code here.
                if (!ok) Log.w(TAG, "POST $path -> HTTP $code")
                ok
            }.fold(
                onSuccess = { if (it) SyncStatus.SYNCED else SyncStatus.FAILED },
                // Log the exception class and message.
                onFailure = {
                    Log.w(TAG, "POST $path failed: ${it.javaClass.simpleName}: ${it.message}")
                    SyncStatus.FAILED
                }
            )
        }
    }

    private suspend fun getIfEnabled(path: String): JSONObject? {
        if (!settings.isEnabled) return null
        return withContext(Dispatchers.IO) {
            val pending = runCatching { pendingCount() }.getOrDefault(0)
            runCatching {
                val conn = openConnection(path, "GET", pending)
                val text = try {
                    val code = conn.responseCode
                    // Bodies of non-2xx responses are not read; the result is null, the same as
                    // for a network error.
                    if (code in 200..299) {
                        conn.inputStream.bufferedReader().use { it.readText() }
                    } else {
                        Log.w(TAG, "GET $path -> HTTP $code")
                        null
                    }
                } finally {
                    conn.disconnect()
                }
                // Malformed JSON throws here, is logged by onFailure, and yields null.
                text?.let(::JSONObject)
            }.onFailure {
                Log.w(TAG, "GET $path failed: ${it.javaClass.simpleName}: ${it.message}")
            }.getOrNull()
        }
    }

    private fun openConnection(path: String, method: String, pending: Int): HttpURLConnection {
        return (URL(settings.baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5000
            readTimeout = 5000
            // Browser-like headers; plain HttpURLConnection sends none of these by default.
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 11; ParkingPOS) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            )
            setRequestProperty("Accept", "application/json, text/plain, */*")
            setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            setRequestProperty("Content-Type", "application/json")
            // X-API-Key is left out when blank, while X-Device-Code is always sent.
            if (settings.apiKey.isNotBlank()) setRequestProperty("X-API-Key", settings.apiKey)
            setRequestProperty("X-Device-Code", settings.deviceCode)
            setRequestProperty("X-Pending-Count", pending.toString())
        }
    }

    // These key names are the wire format the endpoints receive, so renaming a key changes what
    // the server sees.
    private fun TicketEntity.toJson(): JSONObject = JSONObject()
        .put("ticketId", ticketId)
        .put("vehicleType", vehicleType)
        .put("vehicleNumber", vehicleNumber)
        .put("entryTimeMillis", entryTimeMillis)
        .put("exitTimeMillis", exitTimeMillis)
        .put("status", status)
        .put("feeNpr", feeNpr)
        .put("prepaidAmountNpr", prepaidAmountNpr)
        .put("paymentMethod", paymentMethod)
        .put("createdAtMillis", createdAtMillis)
        .put("updatedAtMillis", updatedAtMillis)

    private companion object {
        const val TAG = "RemoteSyncClient"
        // Five minutes in milliseconds, 300000, which deletionCursorMillis subtracts from the
        // stored sync time.
        const val DELETION_OVERLAP_MILLIS = 5 * 60 * 1000L
    }
}
