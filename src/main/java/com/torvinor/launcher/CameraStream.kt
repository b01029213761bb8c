/*
 * Streams one camera at a time onto a Surface through a native backend from the surveillance
 * library. start calls stop to release any current backend, then opens a native handle over a
 * named socket using producerPid. If the handle is zero it retries once with the other socket
 * name, then starts surface output and streaming. Native errors are caught and logged, never
 * thrown to callers.
 */
package com.torvinor.launcher

import android.content.Context
import android.util.Log
import android.view.Surface
import com.brivavan.app.camera.dilink5.DiLink5QCarCamBackend

object CameraStream {
    const val FRONT = 0
    const val RIGHT = 1
    const val REAR = 2
    const val LEFT = 3

    private const val TAG = "BeetleCam"
    /**
     * Set only after a successful load, so a failed load is tried again on the next call.
     */
    @Volatile private var loaded = false
    @Volatile private var backend: DiLink5QCarCamBackend? = null
    @Volatile var producerPid: Long = 0L
    /**
     * Stays -1 while no backend is held; start sets it only on success and stop resets it.
     */
    @Volatile var lastCam: Int = -1  // 현재 백엔드가 잡은 카메라
        private set

    private fun load(): Boolean {
        if (loaded) return true
        return try {
            System.loadLibrary("surveillance")
            loaded = true
            Log.w(TAG, "libsurveillance 로드 OK · supported=${tryIsSupported()}")
            true
        } catch (t: Throwable) {
            Log.w(TAG, "libsurveillance 로드 실패: $t")
            false
        }
    }

    private fun tryIsSupported(): String =
            try { DiLink5QCarCamBackend.nativeIsSupported().toString() } catch (t: Throwable) { "예외 $t" }

    /** 카메라 인덱스 매핑. (front=0, right=1, rear=2, left=3, dashcam) */
    fun applyMapping(front: Int = FRONT, right: Int = RIGHT, rear: Int = REAR, left: Int = LEFT, dashcam: Int = -1) {
        if (!load()) return
        try {
            DiLink5QCarCamBackend.nativeSetCameraMapping(front, right, rear, left, dashcam)
            Log.w(TAG, "매핑 front=$front right=$right rear=$rear left=$left dash=$dashcam")
        } catch (t: Throwable) { Log.w(TAG, "매핑 실패: $t") }
    }

    /** 지정 카메라 → Surface 연결 + 스트리밍 시작. */
    fun start(ctx: Context, cam: Int, surface: Surface, socket: String) {
        if (!load()) return
        // Releases any previous backend first, so at most one native stream is held here.
        stop()
        try {
            val be = DiLink5QCarCamBackend(cam, 0L)
            Log.w(TAG, "nativeInit(cam=$cam, socket=$socket, pid=$producerPid) …")
            be.nativeContext = be.nativeInit(cam, socket, producerPid)
            Log.w(TAG, "nativeInit → handle=0x${java.lang.Long.toHexString(be.nativeContext)}")
            // A zero handle means nativeInit could not attach to the socket.
            if (be.nativeContext == 0L) {
                Log.w(TAG, "nativeInit 실패 — 소켓에 붙지 못했다. 아래를 확인할 것:")
                Log.w(TAG, "  · 생산자 살아있나: adb shell \"cat /proc/net/unix | grep dilink\"")
                Log.w(TAG, "  · 소켓명 일치하나: 지금 '$socket' 으로 요청했다")
                Log.w(TAG, "  · 다른 이름 후보: @dilink5_cam(OverDrive 기본) / @dilink5_fast_beetle")
                // 1회 재시도 — 다른 후보 소켓 이름으로 한 번 더
                val fallback = if (socket == "@dilink5_cam") "@dilink5_fast_beetle" else "@dilink5_cam"
                // Example: "@dilink5_cam" falls back to "@dilink5_fast_beetle"; any other name,
                // including that one, falls back to "@dilink5_cam".
                Log.w(TAG, "재시도: socket=$fallback")
                be.nativeContext = be.nativeInit(cam, fallback, producerPid)
                Log.w(TAG, "재시도 nativeInit → handle=0x${java.lang.Long.toHexString(be.nativeContext)}")
                if (be.nativeContext == 0L) {
                    Log.w(TAG, "재시도도 실패 — 렌더를 중단한다")
                    return
                }
            }
            Log.w(TAG, "nativeStartSurface → ${be.nativeStartSurface(surface)}")
            Log.w(TAG, "nativeStart → ${be.nativeStart(be.nativeContext)}")
            // Stored only after both start calls return, so a throw earlier leaves backend and
            // lastCam unchanged.
            backend = be
            lastCam = cam
        } catch (t: Throwable) { Log.w(TAG, "start 실패: $t") }
    }

    fun stop() {
        val be = backend ?: return
        // Cleared before the native calls, so a repeated stop returns early even if release
        // throws.
        backend = null
        lastCam = -1
        try {
            be.nativeStop(be.nativeContext)
            be.nativeRelease(be.nativeContext)
            Log.w(TAG, "stop/release")
        } catch (t: Throwable) { Log.w(TAG, "stop 실패: $t") }
    }
}
