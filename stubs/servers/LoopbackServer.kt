// Shared part of the server stand-ins in stubs/servers: a JSON-over-HTTP server on a free loopback
// port, run in-process by the tests and the start classes.
package stubs.servers

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

abstract class LoopbackServer : AutoCloseable {

    class Request(val method: String, val path: String, val query: Map<String, String>, val cookie: String?, val body: String)

    class Reply(val code: Int, val json: JSONObject = JSONObject())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val served = mutableListOf<String>()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    /** "METHOD path" of each request answered so far. */
    val requests: List<String>
        get() = synchronized(this) { served.toList() }

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val (key, value) = (it.split("=", limit = 2) + "").map { part -> URLDecoder.decode(part, "UTF-8") }
                key to value
            }
            val request = Request(
                exchange.requestMethod, exchange.requestURI.path, query,
                exchange.requestHeaders.getFirst("Cookie"), exchange.requestBody.readBytes().decodeToString(),
            )
            val reply = synchronized(this) {
                runCatching { handle(request) }.getOrElse { refuse(400, it.toString()) }
            }
            val bytes = reply.json.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            synchronized(this) { served += "${request.method} ${request.path}" }
        }
        server.start()
    }

    /** Runs under this server's lock, one request at a time. */
    protected abstract fun handle(request: Request): Reply

    protected fun refuse(code: Int, message: String) =
        Reply(code, JSONObject().put("error", JSONObject().put("code", code).put("message", message)))

    override fun close() = server.stop(0)
}
