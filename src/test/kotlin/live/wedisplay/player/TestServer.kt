/*
 * Runs an HTTPS server on a free localhost port for the tests, with answers set per path and every
 * request logged. Both collections are concurrent, because the handler runs on server threads
 * while tests read and write them.
 */
package live.wedisplay.player

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The tests' own HTTPS server on localhost (the build's key for CN=localhost): set answers, read requests. */
class TestServer : AutoCloseable {
    /**
     * Port 0 takes any free port, and origin reads the port back.
     */
    private val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
    private val answers = ConcurrentHashMap<String, ByteArray>()
    /** "METHOD /path?query body" of each request received. */
    val requests = CopyOnWriteArrayList<String>()
    val origin get() = "https://localhost:${server.address.port}"

    init {
        val pass = "changeit".toCharArray()
        // target/tls/server.p12 must exist before the server is built, or the constructor throws.
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/tls/server.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // Passes key managers only, so the server presents its own key and checks no client.
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestBody.readBytes().decodeToString()}"
            // Lookup uses the path alone, so queries do not matter. An unknown path gets a 404
            // with no body (-1).
            val answer = answers[exchange.requestURI.path]
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
            answer?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun answer(path: String, body: String) = answer(path, body.toByteArray())
    fun answer(path: String, body: ByteArray) { answers[path] = body }

    /**
     * Stops at once, with no delay for open exchanges.
     */
    override fun close() = server.stop(0)
}
