/*
 * Stand-in for the licence server (not part of the app): it always refuses. POST /api/v1/activate
 * and /api/v1/refresh answer HTTP 403 with {"error": "…"}. Listens on 127.0.0.1.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object LicenseServer {
    fun start(port: Int = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        for (path in listOf("/api/v1/activate", "/api/v1/refresh")) {
            createContext(path) { exchange ->
                exchange.requestBody.use { it.readBytes() }
                val body = """{"error": "This licence server stand-in refuses every request."}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(403, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        start()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8081)
        println("Licence-server stand-in on http://127.0.0.1:${server.address.port}")
    }
}
