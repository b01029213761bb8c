package local

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

/**
 * Stand-in for the launcher's update server: serves the files of stubs/update/ (latest.json with
 * versionCode, version, apk and notes, and the apk it names) under /updates.example/. The
 * launcher reaches it through its updateUrl setting, pointed at this machine.
 */
object UpdateStub : HttpHandler {
    /** Files published while it runs (a release uploaded); they stand before those of stubs/update/. */
    val published = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()

    override fun handle(x: HttpExchange) {
        val name = x.requestURI.path.substringAfterLast('/')
        val body = published[name] ?: UpdateStub::class.java.getResourceAsStream("/update/$name")?.use { it.readBytes() }
            ?: return Web.reply(x, 404, "not found")
        Web.reply(x, 200, body, if (name.endsWith(".json")) "application/json" else "application/vnd.android.package-archive")
    }
}
