package com.torvinor.launcher

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface

import com.torvinor.launcher.adb.AdbLink
import com.torvinor.launcher.adb.Ports

/**
 * 설치된 앱을 가상 디스플레이에서 실행하고, 그 화면을 [Surface] 로 그린다.
 *
 * 흐름:
 *  1. DisplayManager.createVirtualDisplay(surface) 로 가상 디스플레이를 만든다.
 *  2. ActivityOptions.setLaunchDisplayId 로 앱을 그 디스플레이에 띄우고, 실패하면
 *     AdbLink 셸의 am start --display <id> -n <pkg/activity> 로 폴백한다.
 *  3. 입력은 input -d <id> tap x y ADB 셸 -> 가상 디스플레이로 라우팅.
 */
class AppEmbed(private val ctx: Context) {

    private val T = "BeetleLauncher"
    private val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    private var vd: VirtualDisplay? = null
    /**
     * -1 means no embed is active; tap() drops input while it is -1.
     */
    var displayId: Int = -1
        private set
    var currentPkg: String? = null
        private set

    /** 셸 폴백 실행 결과(성공 여부, 출력). 메인 스레드에서 호출된다. */
    var onResult: ((Boolean, String) -> Unit)? = null

    /** 가상 디스플레이를 만들고 [pkg] 앱을 실행, 그 Surface 로 그 디스플레이를 그린다. */
    fun start(surface: Surface, w: Int, h: Int, dpi: Int, pkg: String): Boolean {
        // A bad size returns before release(), so the current embed keeps running.
        if (w <= 0 || h <= 0) return false
        // Only one embed exists at a time: the previous package is force-stopped and its display
        // freed. The same package is not force-stopped, since the later stop would kill its new launch.
        if (currentPkg == pkg) currentPkg = null
        release() // 이전 임베드 정리
        val created = try {
            dm.createVirtualDisplay(
                "BeetleEmbed", w, h, dpi, surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
            )
        } catch (t: Throwable) {
            Log.w(T, "embed VD 생성 실패: $t"); null
        } ?: return false
        vd = created
        displayId = created.display.displayId
        currentPkg = pkg
        Log.w(T, "embed VD id=$displayId ${w}x${h} dpi=$dpi pkg=$pkg")
        // The return value reflects only display creation; launch failure is not reported here.
        launch(pkg, displayId)
        return true
    }

    private fun launch(pkg: String, dispId: Int): Boolean {
        val pm = ctx.packageManager
        // Without a launch intent nothing is started and no shell fallback runs.
        val li = pm.getLaunchIntentForPackage(pkg) ?: return false
        // CLEAR_TASK with NEW_TASK drops any existing task, so the app starts fresh on this
        // display.
        li.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        // Any throw while starting on the display falls through to the shell command below.
        try {
            val opts = ActivityOptions.makeBasic().setLaunchDisplayId(dispId)
            ctx.startActivity(li, opts.toBundle())
            Log.w(T, "embed launch(app) ok pkg=$pkg disp=$dispId")
            return true
        } catch (t: Throwable) {
            Log.w(T, "embed launch(app) 실패: $t → 셸 폴백")
        }
        // With no component, only the package name is passed to -n.
        val cmp = li.component?.let { "${it.packageName}/${it.className}" } ?: pkg
        val cmd = "am start --display $dispId --windowingMode 1 -f 0x10000000 -n $cmp"
        // The outcome arrives later through onResult; true here only means the command was sent.
        shell(cmd) { ok, out -> onResult?.invoke(ok, out) }
        return true
    }

    /** 가상 디스플레이의 ([x], [y]) 에 탭을 보낸다. */
    fun tap(x: Int, y: Int) {
        val id = displayId
        if (id < 0) return
        shell("input -d $id tap $x $y") { _, _ -> }
    }

    /** 실행 중인 앱을 강제 종료하고 가상 디스플레이를 해제한다. */
    fun release() {
        val pkg = currentPkg
        // Force-stop runs on its own thread; the display is released without waiting for it.
        if (pkg != null) shell("am force-stop $pkg") { _, _ -> }
        vd?.release()
        vd = null
        displayId = -1
        currentPkg = null
    }

    /**
     * [cmd] 를 무선 ADB 셸에서 별도 스레드로 실행하고, 메인 스레드에서 [done] 에
     * (성공 여부, 출력) 을 넘긴다.
     */
    private fun shell(cmd: String, done: (Boolean, String) -> Unit) {
        val app = ctx.applicationContext
        Thread({
            var ok = false
            var out = ""
            try {
                if (!Ports.adbdOpen(800)) {
                    out = "무선 ADB 가 꺼져 있다"
                } else {
                    val kp = AdbLink.ensureKeyPair(app, "앱 임베드")
                    val port = Ports.probePort()
                    when (val o = AdbLink.connect(port, kp, "앱 임베드") {}) {
                        is AdbLink.Outcome.Ok -> try {
                            // stderr is merged into the output so the keyword check below also
                            // sees errors.
                            val r = o.dadb.shell("$cmd 2>&1")
                            out = r.allOutput.trim()
                            // Success is judged from text only: "error" or "exception" in any case
                            // counts as failure.
                            ok = !out.contains("Error", ignoreCase = true) &&
                                !out.contains("Exception", ignoreCase = true)
                        } finally {
                            // Each command opens and closes its own connection.
                            runCatching { o.dadb.close() }
                        }
                        is AdbLink.Outcome.Failed -> out = "셸에 못 붙음: ${o.detail}"
                    }
                }
            } catch (t: Throwable) {
                out = "${t.javaClass.simpleName}: ${t.message}"
            }
            Log.w(T, "embed shell ok=$ok :: $cmd :: ${out.take(200)}")
            // done runs exactly once, on the main thread, on every path.
            Handler(Looper.getMainLooper()).post { done(ok, out) }
        }, "embed-shell").start()
    }
}
