// Stand-in for the backend behind Constants.API_ENDPOINT, which can't be had here: on 127.0.0.1 it answers the
// latest-release GET with the highest version_code of that type in a releases file, or 404 when there is none.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object UpdateServer {
    fun start(releases: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/web/patient/v1/mobile-applications/latest/type/") { exchange ->
            val type = exchange.requestURI.path.substringAfterLast('/')
            val latest = JsonParser.parseString(releases.readText()).asJsonArray.map { it.asJsonObject }
                .filter { it["type"]?.asString == type }
                .maxByOrNull { it["version_code"].asInt }
            val body = latest?.let {
                JsonObject().apply { addProperty("message", "ok"); add("items", it) }.toString().toByteArray()
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        return server
    }
}
