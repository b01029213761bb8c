/*
 * Binds to the service reached by action "com.ts.qnxservice" in package "com.ts.qnxapp" and, once
 * connected, registers one callback stub on channel CH_CLUSTER. Each Bundle pushed into that stub
 * is unpacked into msgType, insDisPlayNumber and uiState, with -1 for any key that is missing. The
 * values are logged and then passed, with the Bundle itself, to whatever listener is in
 * onInsUiChange at that moment. The connected flag is set on connection and cleared on disconnect,
 * and it makes later connect() calls return early.
 */
package com.torvinor.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import com.ts.lib.qnx.IQnx
import com.ts.lib.qnx.IQnxCallBack

/**
 * QnxService(com.ts.qnxapp) 상태 브릿지.
 * 바인드 후 CLUSTER 채널(9)에 콜백을 등록하고, 콜백으로 들어온
 * msgType/insDisPlayNumber/uiState 를 onInsUiChange 리스너로 넘긴다.
 */
object QnxBridge {
    private const val T = "BeetleLauncher"
    const val CH_CLUSTER = 9
    const val INS_UI_CHANGE = 5

    @Volatile private var connected = false
    /**
     * Volatile because the stub reads it on a binder thread, while callers may assign it from any
     * other thread.
     */
    @Volatile var onInsUiChange: ((Int, Int, Int, Bundle) -> Unit)? = null

    /** QnxService → 우리: 콜백 스텁. msgType/insDisPlayNumber/uiState 로깅 후 리스너로 전달 */
    private val cb = object : IQnxCallBack.Stub() {
        // A null Bundle is dropped without logging or calling the listener.
        override fun onMessageChanged(b: Bundle?) {
            if (b == null) return
            val msgType = b.getInt("msgType", -1)
            val insDisp = b.getInt("insDisPlayNumber", -1)
            val uiState = b.getInt("uiState", -1)
            val keys = b.keySet()
            Log.w("BeetleLauncher", "qnxbridge CALLBACK msgType=$msgType insDisp=$insDisp uiState=$uiState keys=${keys.joinToString()}")
            onInsUiChange?.invoke(msgType, insDisp, uiState, b)
        }
    }
    private var conn: ServiceConnection? = null

    fun connect(ctx: Context) {
        if (connected) return
        val c = object : ServiceConnection {
            override fun onServiceConnected(n: ComponentName?, service: IBinder?) {
                val q = IQnx.Stub.asInterface(service)
                // Set before registering, so a failed registerCallback still leaves connected true
                // and connect() will not retry.
                connected = true
                try {
                    val r = q.registerCallback(CH_CLUSTER, 0, cb)
                    Log.w(T, "qnxbridge registerCallback(9)=$r")
                } catch (t: Throwable) { Log.w(T, "qnxbridge register 실패: $t") }
            }
            override fun onServiceDisconnected(n: ComponentName?) { connected = false }
        }
        conn = c
        val ok = ctx.applicationContext.bindService(
            Intent("com.ts.qnxservice").setPackage("com.ts.qnxapp"),
            c, Context.BIND_AUTO_CREATE)
        Log.w(T, "qnxbridge bindService=$ok (false=서비스없음/SELinux)")
        // When the bind fails, the connection is unbound and conn is forgotten; connected stays
        // false, so a later connect() can try again.
        if (!ok) { try { ctx.applicationContext.unbindService(c) } catch (_: Throwable) {}; conn = null }
    }
}
