/*
 * Sends touch events as one text line each over TCP to a local port, and does all socket work on a
 * single background HandlerThread. send formats the line on the caller's thread and posts the
 * write. ensure connects lazily and reuses the open stream, and drop discards it after a write
 * fails so that a later event reconnects.
 */
package com.torvinor.launcher

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * 터치 이벤트를 "action displayId x y" 한 줄로 만들어
 * 로컬 touchbridge 데몬(127.0.0.1:19321)에 TCP 로 전달.
 * 전송은 전용 HandlerThread 에서 처리한다.
 */
object TouchBridgeClient {
    private const val T = "BeetleLauncher"
    private const val PORT = 19321

    private val thread = HandlerThread("touchbridge").apply { start() }
    private val h = Handler(thread.looper)

    private var sock: Socket? = null
    private var out: OutputStream? = null
    /**
     * Marked volatile so a failed connect is logged once per outage; a successful connect clears
     * it, so the next outage is logged again.
     */
    @Volatile private var warned = false

    private fun ensure(): OutputStream? {
        out?.let { return it }
        return try {
            val s = Socket()
            // 데몬이 아직 안 떴을 수 있음 — 빠르게 fail 후 다음 이벤트에 재시도
            s.connect(InetSocketAddress("127.0.0.1", PORT), 300)
            s.tcpNoDelay = true
            sock = s
            out = s.getOutputStream()
            warned = false
            Log.w(T, "touchbridge 연결")
            out
        } catch (e: Throwable) {
            if (!warned) {
                warned = true
                Log.w(T, "touchbridge 연결 실패(데몬 미기동?): $e")
            }
            null
        }
    }

    private fun drop() {
        try { sock?.close() } catch (_: Throwable) {}
        sock = null; out = null
    }

    fun send(action: Int, displayId: Int, x: Float, y: Float) {
        // Negative display ids are ignored, and coordinates are truncated toward zero, so x = 12.9
        // is sent as 12.
        if (displayId < 0) return
        val s = "$action $displayId ${x.toInt()} ${y.toInt()}\n"
        h.post {
            // sock and out are only touched inside posted blocks, so this one looper thread
            // serialises connects, writes and drops.
            val o = ensure() ?: return@post
            try {
                o.write(s.toByteArray(Charsets.UTF_8))
                o.flush()
            } catch (_: Throwable) {
                drop()
            }
        }
    }
}
