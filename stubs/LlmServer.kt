/*
 * Stand-in for an LLM provider (not part of the app), on 127.0.0.1. It speaks both forms the app
 * sends: OpenAI-compatible POST …/chat/completions (Authorization: Bearer KEY) and
 * Anthropic-compatible POST …/v1/messages (x-api-key: KEY). A wrong key gets HTTP 401 with an
 * error body; otherwise the answer is computed from the request: the model's name, the last user
 * message and how many history lines the system message carried.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

object LlmServer {
    fun start(port: Int = 0, apiKey: String = "test-key"): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                val request = JSONObject(exchange.requestBody.use { String(it.readBytes()) })
                val path = exchange.requestURI.path
                val openAi = path.endsWith("/chat/completions")
                val key = if (openAi) exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                    else exchange.requestHeaders.getFirst("x-api-key")
                when {
                    !openAi && !path.endsWith("/v1/messages") -> reply(exchange, 404, JSONObject().put("error", JSONObject().put("message", "Unknown path $path.")))
                    key != apiKey -> reply(exchange, 401, JSONObject().put("error", JSONObject().put("type", "authentication_error").put("message", "Invalid API key.")))
                    else -> {
                        val messages = request.getJSONArray("messages")
                        val turns = (0 until messages.length()).map { messages.getJSONObject(it) }
                        val system = if (openAi) turns.filter { it.getString("role") == "system" }.joinToString("\n") { it.getString("content") }
                            else request.optString("system")
                        val lastUser = turns.last { it.getString("role") == "user" }.getString("content")
                        val answer = "${request.getString("model")} read \"$lastUser\" with ${system.lines().size - 1} history lines."
                        reply(exchange, 200, if (openAi) {
                            JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", answer))))
                        } else {
                            JSONObject().put("content", JSONArray().put(JSONObject().put("type", "text").put("text", answer)))
                        })
                    }
                }
            }
            start()
        }

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val body = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.getOrNull(0)?.toInt() ?: 8082, args.getOrNull(1) ?: "test-key")
        println("LLM stand-in on http://localhost:${server.address.port} (API key ${args.getOrNull(1) ?: "test-key"})")
    }
}
