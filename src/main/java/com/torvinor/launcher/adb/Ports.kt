package com.torvinor.launcher.adb

/** Port discovery for the local adbd listener. 5555 is the default probe port. */
object Ports {

    private const val PROP = "debug.adbkick.probe_port"
    private const val DEFAULT_PORT = 5555

    /** Port to test, from the system property [PROP]. Read reflectively so it
     *  compiles without the hidden android.os.SystemProperties SDK stub;
     *  an unset or unparseable value, or any failure, gives DEFAULT_PORT. */
    fun probePort(): Int {
        return try {
            val klass = Class.forName("android.os.SystemProperties")
            val get = klass.getMethod("get", String::class.java, String::class.java)
            (get.invoke(null, PROP, "") as String).toIntOrNull() ?: DEFAULT_PORT
        } catch (_: Exception) {
            DEFAULT_PORT
        }
    }

    /**
     * Is adbd listening right now, observed by connecting to the probe port (default 5555).
     * Runs the connect on a worker thread and joins with a hard deadline so a hung connect
     * can't stall beyond the budget (returns false if the connect did not succeed in time).
     */
    fun adbdOpen(timeoutMs: Int = 800): Boolean {
        val port = probePort()
        var result = false
        val t = Thread { result = probe(port, timeoutMs) }
        t.start()
        // Waits the connect timeout plus 400 ms (1200 ms by default). If the worker is still
        // running then, it is left behind and false is returned.
        t.join((timeoutMs + 400).toLong())
        // Only log the probe result when the probe port is overridden.
        if (port != DEFAULT_PORT) {
            android.util.Log.i("HuSimAdbKick", "probe 127.0.0.1:$port -> $result")
        }
        return result
    }

    private fun probe(port: Int, timeoutMs: Int): Boolean = try {
        // The socket is closed at once because only a successful connect matters. A port outside
        // 0..65535 throws here and also gives false.
        java.net.Socket().use { it.connect(java.net.InetSocketAddress("127.0.0.1", port), timeoutMs) }
        true
    } catch (_: Exception) {
        false
    }
}
