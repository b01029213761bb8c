/*
 * Implements Dadb over a TCP socket. It opens one ADB connection lazily on first use and reuses it
 * until its socket closes. open and supportsFeature both go through the synchronized connection(),
 * which reconnects when needed, while close and closeConnection only act on a connection that
 * already exists.
 */
package dadb

import java.net.InetSocketAddress
import java.net.Socket

class DadbImpl(
    private val host: String,
    private val port: Int,
    private val keyPair: AdbKeyPair? = null,
    private val connectTimeout: Int = 0,
    private val socketTimeout: Int = 0,
) : Dadb {

    /**
     * Holds the ADB connection together with the socket it runs on, and stays null until first
     * use.
     */
    private var connection: Pair<AdbConnection, Socket>? = null

    init {
        require(port >= 0) { "port must be >= 0" }
        require(connectTimeout >= 0) { "connectTimeout must be >= 0" }
        require(socketTimeout >= 0) { "socketTimeout must be >= 0" }
    }

    override fun open(destination: String): AdbStream = connection().open(destination)

    override fun supportsFeature(feature: String): Boolean = connection().supportsFeature(feature)

    override fun close() {
        connection?.first?.close()
    }

    override fun toString(): String = "$host:$port"

    fun closeConnection() {
        connection?.second?.close()
    }

    @Synchronized
    private fun connection(): AdbConnection {
        // A closed socket marks the cached pair as stale, so a fresh connection replaces it.
        connection
            ?.takeIf { !it.second.isClosed }
            ?.let { return it.first }

        return newConnection().also { connection = it }.first
    }

    private fun newConnection(): Pair<AdbConnection, Socket> {
        val socketAddress = InetSocketAddress(host, port)
        val socket = Socket().apply {
            // A zero read or connect timeout means no limit for java.net.Socket.
            soTimeout = socketTimeout
            connect(socketAddress, connectTimeout)
        }
        val adbConnection = AdbConnection.connect(socket, keyPair)

        return adbConnection to socket
    }
}
