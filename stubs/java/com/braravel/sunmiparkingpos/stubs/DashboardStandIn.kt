// Stand-in for the parking dashboard server: an HTTP server on 127.0.0.1 (a free port) serving
// what RemoteSyncClient calls. It keeps what it is sent, serves site config and tickets from what
// it holds, and lets the dashboard side delete a ticket with deleteTicket.
package com.braravel.sunmiparkingpos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class DashboardStandIn(private val apiKey: String? = null, port: Int = 0) : AutoCloseable {
    /** Tickets by id, as last sent by the app or set by the dashboard side. */
    val tickets = ConcurrentHashMap<String, JSONObject>()
    /** The site config served at /site-config; keys as SiteConfigStore.saveFromJson reads them. */
    val site = JSONObject()
    private val deletions = JSONArray()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    @Synchronized
    fun deleteTicket(ticketId: String) {
        tickets.remove(ticketId)
        deletions.put(JSONObject().put("ticketId", ticketId).put("deletedAtMillis", System.currentTimeMillis()))
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (apiKey != null && exchange.requestHeaders.getFirst("X-API-Key") != apiKey) {
            return reply(exchange, 401, JSONObject().put("error", "bad api key"))
        }
        val path = exchange.requestURI.path
        val parts = path.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val method = exchange.requestMethod
        when {
            method == "POST" && path == "/tickets" -> {
                val ticket = JSONObject(exchange.requestBody.reader().readText())
                tickets[ticket.getString("ticketId")] = ticket
                reply(exchange, 201, JSONObject().put("ok", true))
            }
            method == "POST" && parts.size == 3 && parts[0] == "tickets" && parts[2] == "close" -> {
                tickets[parts[1]] = JSONObject(exchange.requestBody.reader().readText())
                reply(exchange, 200, JSONObject().put("ok", true))
            }
            method == "POST" && path == "/ping" -> reply(exchange, 200, JSONObject().put("ok", true))
            method == "GET" && path == "/site-config" -> reply(exchange, 200, JSONObject().put("site", site))
            method == "GET" && parts.size == 2 && parts[0] == "tickets" -> {
                val ticket = tickets[parts[1]] ?: return reply(exchange, 404, JSONObject().put("error", "not found"))
                reply(exchange, 200, JSONObject().put("ticket", ticket))
            }
            method == "GET" && path == "/deletions" -> {
                val since = exchange.requestURI.query.orEmpty().substringAfter("since=", "0").toLongOrNull() ?: 0L
                val found = JSONArray()
                synchronized(this) {
                    for (i in 0 until deletions.length()) {
                        val deletion = deletions.getJSONObject(i)
                        if (deletion.getLong("deletedAtMillis") >= since) found.put(deletion)
                    }
                }
                reply(exchange, 200, JSONObject().put("tickets", found).put("serverTimeMillis", System.currentTimeMillis()))
            }
            else -> reply(exchange, 404, JSONObject().put("error", "no route"))
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
