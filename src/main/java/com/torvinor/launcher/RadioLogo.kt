/*
 * Loads station logo bitmaps and draws a station's rounded badge with a short text mark. The `mem`
 * map caches each logo by station id. A miss calls `load`, which tries a picture in public
 * storage, then the app's cache folder, and otherwise starts a background `fetch` that saves a PNG
 * into that cache. When the file appears, the station's entry is removed on the main looper, so
 * the next `get` loads it again. `drawMark` uses `mark` for the badge text.
 */
package com.torvinor.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlin.math.min

object RadioLogo {
    private const val TAG = "BeetleRadio"
    // A null entry marks a station whose logo could not be loaded.
    private val mem = HashMap<String, Bitmap?>()

    /**
     * A stored null returns null without a new attempt, so each station is loaded once until the
     * download callback clears its entry.
     */
    fun get(ctx: Context, st: Radio.Station, px: Int): Bitmap? {
        mem[st.id]?.let { return it }
        if (mem.containsKey(st.id)) return null
        val b = load(ctx, st, px)
        mem[st.id] = b
        return b
    }

    private fun load(ctx: Context, st: Radio.Station, px: Int): Bitmap? {
        val base = ctx.getExternalFilesDir(null)?.parentFile ?: return null
        val dir = File(base, "radio")
        val pub = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                       "BeetleLauncher/radio/${st.id}.png")
        // A public file that fails to decode falls through to the cache and download steps.
        if (pub.exists()) decode(pub, px)?.let { return it }
        val cache = File(ctx.cacheDir, "radio").apply { mkdirs() }
        val f = File(cache, "${st.id}.png")
        if (f.exists()) decode(f, px)?.let { return it }
        val logoUrl = st.logo
        if (!logoUrl.isNullOrBlank()) {
            // Downloads into the cache in the background; once saved, the null mark is dropped so
            // a later load reads it.
            Thread({ fetch(logoUrl, f); if (f.exists()) Handler(Looper.getMainLooper()).post { mem.remove(st.id) } }, "radio-logo").start()
        }
        if (dir.isDirectory) { }
        return null
    }

    private fun decode(f: File, px: Int): Bitmap? = try {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, o)
        // For a 512x400 image with px 96, min(512, 400) / 96 gives 4, which decodes to 128x100; a
        // px of 0 is treated as 1.
        val sample = max(1, (min(o.outWidth, o.outHeight) / max(1, px)))
        BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    } catch (_: Throwable) { null }

    private fun fetch(url: String, out: File) {
        try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 6000
                setRequestProperty("User-Agent", "BeetleLauncher")
            }
            // A response that is not an image decodes to null, and then no file is written.
            val bmp = try { BitmapFactory.decodeStream(c.inputStream) } finally { c.disconnect() }
            if (bmp != null) out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (t: Throwable) { Log.w(TAG, "로고 내려받기 실패: $t") }
    }

    /**
     * Draws the station colour, a white top-to-bottom sheen, an ink outline when selected, then
     * the centered mark.
     */
    fun drawMark(cv: Canvas, st: Radio.Station, r: RectF, selected: Boolean) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cornerR = r.width() * 0.24f
        p.color = st.color; cv.drawRoundRect(r, cornerR, cornerR, p)
        p.shader = LinearGradient(r.left, r.top, r.left, r.bottom,
                Color.argb(0x2E, 255, 255, 255), Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP)
        cv.drawRoundRect(r, cornerR, cornerR, p); p.shader = null
        if (selected) {
            p.style = Paint.Style.STROKE; p.strokeWidth = r.width() * 0.055f; p.color = Style.ink
            cv.drawRoundRect(r, cornerR, cornerR, p); p.style = Paint.Style.FILL
        }
        val ch = mark(st.name)
        p.color = 0xFFFFFFFF.toInt(); p.typeface = Style.bold; p.textAlign = Paint.Align.CENTER
        // Shorter marks get larger text: "KBS" has three letters, so its size is 0.34 of the
        // width.
        p.textSize = r.width() * if (ch.length <= 2) 0.42f else if (ch.length == 3) 0.34f else 0.27f
        val fm = p.fontMetrics
        // Moves the baseline by half of ascent plus descent so the glyphs sit vertically centered.
        cv.drawText(ch, r.centerX(), r.centerY() - (fm.ascent + fm.descent) / 2f, p)
    }

    fun mark(name: String): String {
        // Takes a leading run of two to four uppercase ASCII letters, so "WNYC Radio" gives
        // "WNYC". Otherwise it uses the first two non-space characters, so "jazz fm" gives "ja".
        val mCall = Regex("^[A-Z]{2,4}").find(name)
        if (mCall != null) return mCall.value
        val compact = name.filter { !it.isWhitespace() }
        return compact.take(2)
    }
}
