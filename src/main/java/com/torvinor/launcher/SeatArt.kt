/*
 * Looks up a drawable by resource name in a fixed list of installed packages, tried in order, and
 * caches each outcome per name, a miss included, so each name is looked up at most once.
 */
package com.torvinor.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log

/**
 * 좌석 그림을 순정 앱들의 리소스에서 이름으로 빌려온다. 결과(없음 포함)는 캐시한다.
 */
object SeatArt {
    private const val TAG = "BeetleSeat"
    private val PKGS = listOf("com.byd.mycar", "com.byd.mycarts", "com.byd.carsettings")
    private val cache = HashMap<String, Drawable?>()

    fun get(ctx: Context, name: String): Drawable? {
        // containsKey is used rather than a null check so that a cached miss (null) also returns
        // at once.
        if (cache.containsKey(name)) return cache[name]
        var d: Drawable? = null
        for (pkg in PKGS) {
            // runCatching turns a missing package or an unloadable resource into null, so the loop
            // moves on to the next package.
            d = runCatching {
                val res = ctx.packageManager.getResourcesForApplication(pkg)
                val id = res.getIdentifier(name, "drawable", pkg)
                if (id == 0) null else res.getDrawable(id, null)
            }.getOrNull()
            if (d != null) {
                Log.w(TAG, "순정 그림 빌림: $pkg/$name")
                break
            }
        }
        if (d == null) {
            Log.w(TAG, "순정 그림 없음: $name — 직접 그린 것으로 간다")
        }
        cache[name] = d
        return d
    }
    fun available(ctx: Context) = get(ctx, "car_seat") != null
}
