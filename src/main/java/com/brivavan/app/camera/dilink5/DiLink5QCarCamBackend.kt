/*
 * Declares native entry points for a camera backend, keeping its instance state as plain Java
 * fields that native code can reach directly; the implementations come from a native library.
 */
package com.brivavan.app.camera.dilink5

import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Thin JNI surface for the DiLink 5.0 QCarCam camera backend.
 */
class DiLink5QCarCamBackend(
    @JvmField val mode: Int,
    @JvmField val handle: Long
) {
    /**
     * Starts at 0, and the start, stop and release calls take their pointer as an argument rather
     * than reading this field.
     */
    @JvmField
    var nativeContext: Long = 0L

    @JvmField
    val started = AtomicBoolean(false)

    companion object {
        @JvmStatic
        external fun nativeSetCameraMapping(front: Int, right: Int, rear: Int, left: Int, dashcam: Int)

        /** Whether the native backend supports this device. */
        @JvmStatic
        external fun nativeIsSupported(): Boolean
    }

    external fun nativeInit(mode: Int, socket: String, handle: Long): Long
    external fun nativeStart(ptr: Long): Boolean
    external fun nativeStartSurface(surface: Surface): Boolean
    external fun nativeStop(ptr: Long): Boolean
    external fun nativeRelease(ptr: Long): Boolean
}
