/*
 * Diagnostic probe that binds to the QNX service and to ClusterCoreService and logs one read from
 * each. It also registers a logging callback on four QNX channels. Every connection is added to
 * conns before binding, so cleanup can unbind all of them once the 60-second timer posted by run()
 * fires. The qnx field holds the latest QNX interface until disconnect or cleanup. Each remote
 * call is wrapped on its own and only logs failures, so one failing channel does not stop the
 * others.
 */
package com.torvinor.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.ts.lib.cluster.common.IClusterCommService
import com.ts.lib.qnx.IQnx
import com.ts.lib.qnx.IQnxCallBack

/**
 * 타겟 탐침: QNX(com.ts.qnxapp) / ClusterService(com.ts.appservice.cluster) 를 bind 하고
 * 콜백을 등록해 놓고, 오른쪽 버튼을 누르면 QNX가 푸시하는 콜백/값을 잡아 로그로 찍는다.
 *
 * 모든 호출은 reflection 없이 직접(타입 있는) AIDL. 실패하면 로그만 남김.
 * 60초 뒤 모든 연결을 해제한다.
 */
object QnxProbe {
    private const val T = "BeetleLauncher"
    private var qnx: IQnx? = null
    /**
     * Main-looper handler, so the delayed cleanup runs on the main thread whichever thread called
     * run().
     */
    private val main = Handler(Looper.getMainLooper())
    private val conns = mutableListOf<ServiceConnection>()

    /**
     * Each call binds new connections and posts its own timer. A second call within 60 seconds
     * adds to conns, and the first timer then unbinds both sets.
     */
    fun run(ctx: Context, hud: (String) -> Unit) {
        hud("QNX 탐침: bind+콜백 등록 → 오른쪽 버튼 눌러보세요 (로그 BeetleLauncher)")
        probeQnx(ctx)
        probeCluster(ctx)
        // 60초 후 연결 해제
        main.postDelayed({ cleanup(ctx) }, 60_000)
    }

    private fun probeQnx(ctx: Context) {
        val intent = Intent("com.ts.qnxservice").setPackage("com.ts.qnxapp")
        val c = object : ServiceConnection {
            override fun onServiceConnected(n: ComponentName?, b: IBinder?) {
                val s = IQnx.Stub.asInterface(b); qnx = s
                logProbe("qnx bound=$s")
                // 1) 읽기 1회
                try {
                    val r = s.receiveMessage(4, 0x55, "", Bundle())
                    // A null result logs "null"; otherwise only the key names are printed, not
                    // their values.
                    logProbe("receiveMessage(4,0x55) -> ${r?.keySet()?.joinToString() ?: "null"} (빈 Bundle=스텁, 정상)")
                } catch (t: Throwable) { logProbe("receiveMessage 실패: $t") }
                // 2) 채널별 콜백 등록 — QNX가 여기로 푸시하는지 확인
                for (ch in listOf(QnxBridge.CH_CLUSTER to "CLUSTER", 3 to "NAVI", 1 to "MEDIA", 4 to "POWER")) {
                    try {
                        // Each channel gets its own stub tagged with the paired name, so a push
                        // delivered through the channel 3 registration logs as CALLBACK[NAVI].
                        val r = s.registerCallback(ch.first, 0, cb(ch.second))
                        logProbe("registerCallback(${ch.first},${ch.second})=$r")
                    } catch (t: Throwable) { logProbe("registerCallback(${ch.first}) 실패: $t") }
                }
                logProbe("등록 완료 — 이제 핸들 오른쪽 정보버튼을 눌러 QNX 푸시를 확인")
            }
            override fun onServiceDisconnected(n: ComponentName?) { qnx = null }
        }
        conns += c
        val ok = ctx.bindService(intent, c, Context.BIND_AUTO_CREATE)
        logProbe("qnx bindService=$ok (false=서비스없음/SELinux 거부)")
    }

    private fun probeCluster(ctx: Context) {
        // Targeted by explicit component rather than by action.
        val intent = Intent().setComponent(ComponentName(
            "com.ts.appservice.cluster",
            "com.ts.appservice.cluster.service.ClusterCoreService"))
        val c = object : ServiceConnection {
            override fun onServiceConnected(n: ComponentName?, b: IBinder?) {
                val s = IClusterCommService.Stub.asInterface(b)
                logProbe("cluster bound=$s")
                try {
                    val cache = s.requestCacheData(0, 0)
                    // Prints every key with its value, joined by commas.
                    logProbe("cluster cache -> ${cache?.keySet()?.joinToString { "$it=${cache.get(it)}" } ?: "null"}")
                } catch (t: Throwable) { logProbe("cluster read 실패: $t") }
            }
            override fun onServiceDisconnected(n: ComponentName?) {}
        }
        conns += c
        val ok = ctx.bindService(intent, c, Context.BIND_AUTO_CREATE)
        logProbe("cluster bindService=$ok (false=서비스없음/거부)")
    }

    /** 직접 타입(Stub) 콜백 — onMessageChanged 호출 로그 */
    private fun cb(tag: String) = object : IQnxCallBack.Stub() {
        override fun onMessageChanged(b: Bundle?) {
            // Unlike QnxBridge's stub, a null Bundle is still logged, as "null".
            val desc = if (b == null) "null" else
                b.keySet().joinToString { k -> "$k=${b.get(k)}" }
            logProbe("CALLBACK[$tag] <- $desc")
        }
    }

    private fun logProbe(s: String) = Log.w(T, "qnxprobe $s")

    private fun cleanup(ctx: Context) {
        // Each unbind is attempted even if an earlier one throws, including connections whose
        // bindService returned false.
        for (c in conns) try { ctx.unbindService(c) } catch (_: Throwable) {}
        // Clearing the list keeps a later cleanup from unbinding the same connections twice.
        conns.clear(); qnx = null
        logProbe("정리 완료(60초 경과)")
    }
}
