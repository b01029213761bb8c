package local

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory

/**
 * Local stand-in for the internet: one HTTP server on 127.0.0.1 that hosts the stand-ins of the
 * web services the launcher calls, each under /<host>/, and a URL handler that sends the code's
 * fixed https://<host>/... addresses there. Only the hosts given are redirected; every other URL
 * goes to the JDK's own handler. Port and hosts live in system properties (stub.port, stub.hosts)
 * because the handler is installed once per JVM and each Robolectric sandbox has its own classes.
 */
object Web {
    /** Starts the server (once per JVM) with these host → handler pairs and redirects their https URLs. */
    @Synchronized
    fun start(services: Map<String, HttpHandler>): Int {
        System.getProperty("stub.port")?.toIntOrNull()?.let { return it }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        for ((host, h) in services) server.createContext("/$host/") { x ->
            println("web stand-in: ${x.requestMethod} ${x.requestURI.toString().removePrefix("/")}")
            h.handle(x)
        }
        server.executor = java.util.concurrent.Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-web").apply { isDaemon = true } }
        server.start()
        System.setProperty("stub.port", server.address.port.toString())
        System.setProperty("stub.hosts", services.keys.joinToString(","))
        val jdk = URL("https://localhost/")   // keeps the JDK's https handler for other hosts
        URL.setURLStreamHandlerFactory(Factory(jdk))
        return server.address.port
    }

    private class Factory(private val jdk: URL) : URLStreamHandlerFactory {
        override fun createURLStreamHandler(protocol: String): URLStreamHandler? =
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    val hosts = System.getProperty("stub.hosts", "").split(",")
                    return if (u.host in hosts) URL("http://127.0.0.1:${System.getProperty("stub.port")}/${u.host}${u.file}").openConnection()
                    else URL(jdk, u.toString()).openConnection()
                }
            }
    }

    /** The query of a request as a map (first value of each name). */
    fun query(x: HttpExchange): Map<String, String> = (x.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    fun reply(x: HttpExchange, code: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        x.responseBody.use { it.write(body) }
    }

    fun reply(x: HttpExchange, code: Int, body: String) = reply(x, code, body.toByteArray())

    /** A data file of stubs/, from the class path. */
    fun data(name: String): String = Web::class.java.getResourceAsStream("/$name")!!.bufferedReader().use { it.readText() }
}
