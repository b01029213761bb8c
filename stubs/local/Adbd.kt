package local

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plain stand-in for the car's adbd (part of the device): speaks the ADB protocol as the dadb client
 * needs it on 127.0.0.1 — connect, RSA auth (a key it has not seen is taken once the client sends
 * it, as when the user allows it; a known key must sign the token), `shell,v2,raw:` streams and the
 * sync `push`. It runs nothing: each shell command is recorded and answered with one output line
 * (what follows its last `echo`, else "ok"); pushed files are kept in memory.
 */
class Adbd : AutoCloseable {
    val commands = CopyOnWriteArrayList<String>()
    val pushed = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    private val keys = CopyOnWriteArrayList<Pair<BigInteger, BigInteger>>()   // (modulus, exponent)
    private val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    init { Thread({ while (!server.isClosed) runCatching { server.accept() }.getOrNull()?.let { s -> Thread({ serve(s) }, "adbd-conn").start() } }, "adbd").apply { isDaemon = true }.start() }

    override fun close() = server.close()

    private class Msg(val cmd: Int, val a0: Int, val a1: Int, val data: ByteArray)

    private fun read(inp: DataInputStream): Msg {
        val h = ByteArray(24); inp.readFully(h)
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = b.int; val a0 = b.int; val a1 = b.int; val len = b.int
        val data = ByteArray(len); inp.readFully(data)
        return Msg(cmd, a0, a1, data)
    }

    private fun write(out: OutputStream, cmd: Int, a0: Int, a1: Int, data: ByteArray = ByteArray(0)) = synchronized(out) {
        val b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(cmd).putInt(a0).putInt(a1).putInt(data.size).putInt(data.sumOf { it.toInt() and 0xff }).putInt(cmd.inv())
        out.write(b.array()); out.write(data); out.flush()
    }

    private fun serve(s: Socket) = s.use {
        val inp = DataInputStream(s.getInputStream()); val out = s.getOutputStream()
        runCatching {
            var m = read(inp)
            check(m.cmd == CNXN)
            val token = ByteArray(20).also { SecureRandom().nextBytes(it) }
            write(out, AUTH, 1, 0, token)
            while (true) {
                m = read(inp)
                check(m.cmd == AUTH)
                if (m.a0 == 2 && keys.any { (n, e) -> signed(m.data, token, n, e) }) break
                if (m.a0 == 3) { keys += parseKey(m.data); break }
                write(out, AUTH, 1, 0, token)
            }
            write(out, CNXN, 0x01000000, 256 * 1024, "device::ro.product.name=stub;ro.product.model=stub;ro.product.device=stub;features=shell_v2,cmd\u0000".toByteArray())
            val streams = HashMap<Int, ByteArrayOutputStream>()   // sync streams: what came so far
            var next = 1
            while (true) {
                m = read(inp)
                when (m.cmd) {
                    OPEN -> {
                        val dest = String(m.data).trimEnd('\u0000'); val local = next++
                        write(out, OKAY, local, m.a0)
                        if (dest.startsWith("shell")) {
                            val cmd = dest.substringAfter(':'); commands += cmd
                            val line = (if ("echo " in cmd) cmd.substringAfterLast("echo ").trim() else "ok") + "\n"
                            write(out, WRTE, local, m.a0, shellPacket(1, line.toByteArray())); read(inp)   // OKAY
                            write(out, WRTE, local, m.a0, shellPacket(3, byteArrayOf(0))); read(inp)
                            write(out, CLSE, local, m.a0)
                        } else if (dest.startsWith("sync:")) streams[local] = ByteArrayOutputStream()
                        else write(out, CLSE, local, m.a0)
                    }
                    WRTE -> {
                        write(out, OKAY, m.a1, m.a0)
                        val buf = streams[m.a1] ?: continue
                        buf.write(m.data)
                        sync(buf)?.let { reply -> write(out, WRTE, m.a1, m.a0, reply) }
                    }
                    CLSE -> { streams.remove(m.a1); write(out, CLSE, m.a1, m.a0) }
                }
            }
        }
    }

    /** A whole SEND…DONE push in [buf]: keeps the file and answers OKAY; null while more is to come. */
    private fun sync(buf: ByteArrayOutputStream): ByteArray? {
        val b = ByteBuffer.wrap(buf.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
        fun id() = ByteArray(4).also { b.get(it) }.let { String(it) }
        if (b.remaining() < 8 || id() != "SEND") return null
        val pathLen = b.int; if (b.remaining() < pathLen) return null
        val path = ByteArray(pathLen).also { b.get(it) }.let { String(it) }.substringBefore(',')
        val file = ByteArrayOutputStream()
        while (b.remaining() >= 8) {
            val id = id(); val n = b.int
            if (id == "DONE") {
                pushed[path] = file.toByteArray(); buf.reset(); commands += "push $path"
                return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("OKAY".toByteArray()).putInt(0).array()
            }
            if (b.remaining() < n) return null
            file.write(ByteArray(n).also { b.get(it) })
        }
        return null
    }

    private fun shellPacket(id: Int, data: ByteArray) =
        ByteBuffer.allocate(5 + data.size).order(ByteOrder.LITTLE_ENDIAN).put(id.toByte()).putInt(data.size).put(data).array()

    /** The Android public key format: base64 of (len, n0inv, n[len], rr[len], e) little-endian words. */
    private fun parseKey(data: ByteArray): Pair<BigInteger, BigInteger> {
        val raw = Base64.getDecoder().decode(String(data).trim('\u0000').substringBefore(' ').trim())
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val len = b.int; b.int
        val n = ByteArray(len * 4).also { b.get(it) }.reversedArray()
        b.position(b.position() + len * 4)
        return BigInteger(1, n) to BigInteger.valueOf(b.int.toLong())
    }

    /** The signature, raised to e mod n, must end with the token (PKCS#1 padding before it). */
    private fun signed(sig: ByteArray, token: ByteArray, n: BigInteger, e: BigInteger): Boolean {
        val m = BigInteger(1, sig).modPow(e, n).toByteArray()
        return m.size >= token.size && m.copyOfRange(m.size - token.size, m.size).contentEquals(token)
    }

    private companion object {
        const val CNXN = 0x4e584e43; const val AUTH = 0x48545541; const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f; const val CLSE = 0x45534c43; const val WRTE = 0x45545257
    }
}
