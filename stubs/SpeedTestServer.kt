/*
 * Stand-in for the speed-test service (not part of the app): GET /__down?bytes=N sends N bytes,
 * POST /__up reads and counts the body and answers with the count. Listens on 127.0.0.1.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object SpeedTestServer {
    fun start(port: Int = 0): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/__down") { exchange ->
            val bytes = Regex("(?:^|&)bytes=(\\d+)").find(exchange.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)?.toLong() ?: 0L
            exchange.sendResponseHeaders(200, if (bytes == 0L) -1 else bytes)
            exchange.responseBody.use { output ->
                val buffer = ByteArray(64 * 1024)
                var left = bytes
                while (left > 0) {
                    val size = minOf(left, buffer.size.toLong()).toInt()
                    output.write(buffer, 0, size)
                    left -= size
                }
            }
        }
        createContext("/__up") { exchange ->
            var count = 0L
            exchange.requestBody.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    count += read
                }
            }
            val body = count.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8080)
        println("Speed-test stand-in on http://127.0.0.1:${server.address.port}")
    }
}
