package local

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/**
 * Plain stand-in for the map tile servers (tile.openstreetmap.org /{z}/{x}/{y}.png and V-World's
 * WMTS /req/wmts/1.0.0/{key}/{layer}/{z}/{y}/{x}.{fmt}); a tile renderer is not rebuilt: each tile
 * is a small generated PNG, a flat colour that changes from tile to tile with a darker edge, so
 * the map shows its tile grid. It counts how often each tile was asked for.
 */
object TileStub : HttpHandler {
    val served = ConcurrentHashMap<String, Int>()
    private const val SIZE = 64

    override fun handle(x: HttpExchange) {
        val parts = x.requestURI.path.removeSuffix(".png").removeSuffix(".jpeg").split("/").filter { it.isNotEmpty() }
        // OSM: host/z/x/y ; WMTS: host/req/wmts/1.0.0/key/layer/z/y/x
        val (z, tx, ty) = if (parts[0] == "tile.openstreetmap.org") Triple(parts[1], parts[2], parts[3])
            else Triple(parts[parts.size - 3], parts[parts.size - 1], parts[parts.size - 2])
        served.merge("$z/$tx/$ty", 1, Int::plus)
        Web.reply(x, 200, png(z.toInt(), tx.toInt(), ty.toInt()), "image/png")
    }

    private fun png(z: Int, x: Int, y: Int): ByteArray {
        val shade = ((x * 7 + y * 13 + z) % 5) * 8
        val raw = ByteArrayOutputStream()
        for (r in 0 until SIZE) {
            raw.write(0)
            for (c in 0 until SIZE) {
                val edge = r == 0 || c == 0
                raw.write(if (edge) 150 else 214 - shade); raw.write(if (edge) 150 else 222 - shade); raw.write(if (edge) 160 else 206 - shade)
            }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(out, "IHDR", ByteArrayOutputStream().apply { int(SIZE); int(SIZE); write(8); write(2); write(0); write(0); write(0) }.toByteArray())
        chunk(out, "IDAT", ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(raw.toByteArray()) } }.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.int(v: Int) { write(v ushr 24); write(v ushr 16 and 255); write(v ushr 8 and 255); write(v and 255) }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        out.int(data.size)
        val td = type.toByteArray() + data
        out.write(td)
        out.int(CRC32().apply { update(td) }.value.toInt())
    }
}
