// Stand-in for the SDK's back end (not rebuilt here): an HTTP server on loopback that decodes each
// POSTed body as an ILRD event, prints it and keeps it for its caller.
package backend

import com.sun.net.httpserver.HttpServer
import com.vungle.ads.internal.protos.Ilrd
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class IlrdBackendStub(port: Int = 0) : AutoCloseable {

    private val received = LinkedBlockingQueue<Ilrd.IlrdEvent>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/ilrd") { exchange ->
            val event = Ilrd.IlrdEvent.parseFrom(exchange.requestBody.readBytes())
            println("back end received:\n$event")
            received.add(event)
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/ilrd"

    /** The next event received, waiting up to 5 seconds; null if none came. */
    fun next(): Ilrd.IlrdEvent? = received.poll(5, TimeUnit.SECONDS)

    override fun close() = server.stop(0)
}
