/*
 * Imports API keys from QR codes found in recent device pictures and exports the stored keys back
 * out as a QR image. The picker dialog lists recent MediaStore images in a three-column grid.
 * Tapping one loads a downsampled bitmap, decodes it with ZXing (first as is, then inverted) and
 * passes the text to apply. apply writes the recognised fields into a new DashConfig and calls
 * KeyVault.backup when anything was saved. In the other direction, exportJson gathers the
 * non-blank stored keys as JSON, and make renders any text as a black-on-white bitmap.
 */
package com.torvinor.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter

import org.json.JSONObject

/**
 * QR 그림으로 API 키를 들이고, 등록된 키를 QR 로 내보낸다.
 *
 * 최근 사진에서 QR 을 읽어 알려진 필드만 DashConfig 에 저장하고, 저장이 있으면 KeyVault 로 백업한다.
 */
object QrKey {

    private const val TAG = "BeetleQR"

    /** 알려진 필드 — JSON 페이로드에서 이만 추출한다. */
    val FIELDS = listOf("kakao", "kma", "gemini", "speedcam", "vworld")

    /**
     * Unknown field names come back unchanged, so apply's result list always has some text for
     * each saved entry.
     */
    fun label(field: String): String = when (field) {
        "speedcam" -> "무인단속 키"
        "gemini" -> "제미나이 키"
        "vworld" -> "브이월드 키"
        "kma" -> "기상청 키"
        "kakao" -> "카카오 REST 키"
        else -> field
    }

    class Shot(val uri: Uri, val name: String)

    /** 최신순 사진 목록(최대 [limit]장). */
    fun recent(ctx: Context, limit: Int = 60): List<Shot> {
        /**
         * Entries arrive newest first because the query sorts by DATE_ADDED descending, and the
         * loop stops at limit, so a limit of 0 gives an empty list. Any failure, such as missing
         * storage permission, is logged, and the method returns whatever was collected before it,
         * usually nothing.
         */
        val out = ArrayList<Shot>()
        try {
            val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val proj = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME
            )
            ctx.contentResolver.query(
                images, proj, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC"
            )?.use { c ->
                while (c.moveToNext() && out.size < limit) {
                    // Column 0 is _ID and column 1 is DISPLAY_NAME, following the order of proj,
                    // so reordering proj would break these two reads.
                    val id = c.getLong(0)
                    val u = ContentUris.withAppendedId(images, id)
                    out.add(Shot(u, c.getString(1) ?: "그림"))
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "그림 목록 실패: $t")
        }
        return out
    }

    /** URI 한 장의 QR 을 읽는다. */
    fun read(ctx: Context, uri: Uri): String? {
        val bmp = load(ctx, uri) ?: return null
        // The bitmap is recycled in finally, so its pixel memory is released whether decode finds
        // a code or not. decode reports failure as null rather than by throwing.
        return try { decode(bmp) } finally { bmp.recycle() }
    }

    /** 긴 변이 1600px 이하가 되도록 2의 거듭제곱으로 줄여 읽는다. */
    private fun load(ctx: Context, uri: Uri): Bitmap? {
        return try {
            // The first pass reads only the dimensions and allocates no pixels. The stream is then
            // opened again, because that pass has consumed the first one.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            val long = maxOf(bounds.outWidth, bounds.outHeight)
            // Example: a 4000x3000 photo gives 4000/1 and then 4000/2, both above 1600, then
            // 4000/4 = 1000, so sample is 4 and the decoded size is about 1000x750. If the bounds
            // pass failed, outWidth stays -1, the loop never runs and sample stays 1.
            while (long / sample > 1600) sample *= 2
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // Yields null when the stream cannot be opened or decodeStream cannot decode the data.
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (t: Throwable) {
            Log.w(TAG, "그림 열기 실패: $t")
            null
        }
    }

    private fun decode(bm: Bitmap): String? {
        val w = bm.width
        val h = bm.height
        // A zero-sized bitmap would make the pixel array and the luminance source meaningless, so
        // it is rejected early.
        if (w <= 0 || h <= 0) return null
        val pixels = IntArray(w * h)
        bm.getPixels(pixels, 0, w, 0, 0, w, h)
        val src = RGBLuminanceSource(w, h, pixels)
        // 반전된 QR(어두운 바탕에 밝은 무늬)도 시도한다.
        val hints = mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)
        )
        // The original luminance is tried first and the inverted one second, and the first
        // successful decode returns. Each failure is swallowed so the next candidate still gets
        // its turn, and each attempt uses a fresh reader.
        for (l in listOf(src, src.invert())) {
            try { return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(l)), hints).text } catch (_: Throwable) {}
        }
        return null
    }

    /**
     * QR 페이로드를 키로 바꿔 저장하고, 저장된 키의 이름 목록을 돌려준다.
     * JSON 이면 알려진 필드를 읽되 [only] 가 있으면 그 필드만 받는다. 평문이면 [only] 필드에
     * 통째로 넣으며, [only] 가 없으면 아무것도 저장하지 않는다.
     */
    fun apply(ctx: Context, raw: String, only: String?): List<String> {
        val text = raw.trim()
        if (text.isEmpty()) return emptyList()
        val cfg = DashConfig(ctx)
        val saved = ArrayList<String>()
        if (text.startsWith("{")) {
            // A leading brace commits the text to JSON handling, so malformed JSON saves nothing
            // and is not retried as plain text. Example: with {"kma":"abc","gemini":""} and only
            // null, just kma is saved, because empty values are skipped. With only set to
            // "gemini", nothing is saved.
            val json = try { JSONObject(text) } catch (_: Throwable) { null } ?: return emptyList()
            for (f in FIELDS) {
                val v = json.optString(f, "").trim()
                if (v.isEmpty()) continue
                if (only != null && f != only) continue
                set(cfg, f, v)
                saved.add(label(f))
            }
        } else {
            // Plain text is stored whole, after trimming, under the only field. Without only,
            // there is no field to put it in, so nothing is saved.
            val f = only ?: return emptyList()
            set(cfg, f, text)
            saved.add(label(f))
        }
        // 저장한 키가 있으면 백업한다.
        if (saved.isNotEmpty()) KeyVault.backup(ctx)
        return saved
    }

    /** 필드 이름에 맞는 설정에 값을 넣는다. */
    private fun set(c: DashConfig, field: String, v: String) {
        // A field name outside these five falls through the when and changes no setting.
        when (field) {
            "kakao"    -> c.kakaoKey = v
            "kma"      -> c.kmaKey = v
            "gemini"   -> c.geminiKey = v
            "speedcam" -> c.camApiKey = v
            "vworld"   -> c.vworldKey = v
        }
    }

    /** 등록된 키만 JSON 으로 묶는다. */
    fun exportJson(ctx: Context): String {
        val cfg = DashConfig(ctx)
        // Blank keys are left out, so with no keys the result is "{}". The names match FIELDS, so
        // apply can read this output back.
        return JSONObject().apply {
            if (cfg.kakaoKey.isNotBlank())    put("kakao", cfg.kakaoKey)
            if (cfg.kmaKey.isNotBlank())      put("kma", cfg.kmaKey)
            if (cfg.geminiKey.isNotBlank())   put("gemini", cfg.geminiKey)
            if (cfg.camApiKey.isNotBlank())   put("speedcam", cfg.camApiKey)
            if (cfg.vworldKey.isNotBlank())   put("vworld", cfg.vworldKey)
        }.toString()
    }

    /** 텍스트 → QR 비트맵. 실패하면 null. */
    fun make(text: String, px: Int): Bitmap? = try {
        // px sets both the width and the height of the matrix, so the code is square, and the
        // margin hint keeps a one-module quiet border. Any encoding error is logged and turns into
        // null.
        val m = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, px, px,
            mapOf(EncodeHintType.MARGIN to 1)  // 여백 1칸
        )
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        // Each matrix cell is copied one pixel at a time: set cells become opaque black and unset
        // cells opaque white.
        for (y in 0 until px) for (x in 0 until px) {
            bmp.setPixel(x, y, if (m.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
        bmp
    } catch (t: Throwable) {
        Log.w(TAG, "QR 만들기 실패: $t")
        null
    }

    // ── 피커 UI ────────────────────────

    /**
     * 최근 사진 격자를 띄운다. 사진을 누르면 QR 을 읽어 [only] 대상으로 저장하고 [done] 에
     * 원문을 넘긴다. 읽기 권한이 없으면 권한을 요청하고 안내 창만 띄운다.
     */
    fun pick(
        act: Activity,
        only: String?,
        done: (String) -> Unit
    ) {
        // Without read permission, the method asks for it with request code 8123, shows an
        // explanation dialog and returns. The user must open the picker again once permission is
        // granted.
        if (act.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            try {
                act.requestPermissions(
                    arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), 8123
                )
            } catch (_: Throwable) {}
            AlertDialog.Builder(act)
                .setTitle("사진 읽기 권한이 필요합니다")
                .setMessage(
                    "그림을 읽으려면 저장소 권한이 있어야 합니다. " +
                    "권한 창이 떴으면 허용하고 다시 누르세요.\n\n" +
                    "창이 안 뜨면 설정 › 시스템 › 무선 ADB 를 한 번 켜세요 — 런처가 스스로 권한을 받아 옵니다."
                )
                .setPositiveButton("알겠음", null).show()
            return
        }
        val shots = recent(act)
        if (shots.isEmpty()) {
            AlertDialog.Builder(act)
                .setTitle("그림이 없습니다")
                .setMessage(
                    "폰에서 키를 QR 로 만들어(아무 QR 생성 사이트나 됩니다) " +
                    "그 그림을 차의 사진 또는 다운로드 폴더에 넣은 뒤 다시 누르세요.\n\n" +
                    "블루투스·카톡·USB 어느 쪽으로 옮겨도 됩니다."
                )
                .setPositiveButton("알겠음", null).show()
            return
        }
        // pad is 10dp converted to pixels, and cell, below, is 92dp. Together they size the
        // thumbnails and the gaps between them.
        val pad = (act.resources.displayMetrics.density * 10).toInt()
        val grid = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        // The dialog is created before the grid is filled so that each click handler can capture
        // dlg and dismiss it after a successful import.
        val dlg = AlertDialog.Builder(act)
            .setTitle(if (only == null) "QR 그림 고르기" else "${label(only)} — QR 그림 고르기")
            .setView(ScrollView(act).apply { addView(grid) })
            .setNegativeButton("닫기", null)
            .create()
        val cell = (act.resources.displayMetrics.density * 92).toInt()
        var row: LinearLayout? = null
        // 한 줄에 3장씩
        shots.forEachIndexed { i, shot ->
            if (i % 3 == 0) {
                // Every third image starts a new horizontal row: indexes 0, 3 and 6 open rows, so
                // seven images give rows of 3, 3 and 1.
                row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
                grid.addView(row)
            }
            // row is always set at index 0. The elvis guard is there only because the captured var
            // is nullable.
            val r = row ?: return@forEachIndexed
            val iv = ImageView(act).apply {
                layoutParams = LinearLayout.LayoutParams(cell, cell).apply {
                    setMargins(pad / 2, pad / 2, pad / 2, pad / 2)
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(0x22FFFFFF.toInt())
            }
            // If no thumbnail can be made, the cell keeps its translucent background and stays
            // clickable.
            thumb(act, shot.uri, cell)?.let { iv.setImageBitmap(it) }
            iv.setOnClickListener {
                // Reading and saving run inside the click handler. On success the saved labels are
                // shown in a toast, the dialog closes and the raw payload goes to done. A failure
                // leaves the dialog open so another picture can be tried.
                val payload = read(act, shot.uri)
                if (payload == null) { toast(act, "이 그림에서 QR 을 못 찾았습니다"); return@setOnClickListener }
                val saved = apply(act, payload, only)
                if (saved.isEmpty()) { toast(act, "QR 은 읽었지만 키 형식이 아닙니다"); return@setOnClickListener }
                toast(act, saved.joinToString(" · ") + " 저장됨")
                dlg.dismiss()
                done(payload)
            }
            r.addView(iv)
        }
        grid.addView(TextView(act).apply {
            text = "폰에서 만든 QR 그림을 사진 또는 다운로드 폴더에 넣으면 여기 뜹니다. " +
                "최근 ${shots.size}장."
            textSize = 12f
            setTextColor(0x99FFFFFF.toInt())
            setPadding(0, pad, 0, 0)
            gravity = Gravity.START
        })
        dlg.show()
    }

    private fun thumb(ctx: Context, uri: Uri, px: Int): Bitmap? = try {
        // From API 29, the platform's loadThumbnail is used. Older versions fall back to load,
        // which decodes the picture at up to 1600 pixels on the long side, not at cell size.
        if (Build.VERSION.SDK_INT >= 29)
            ctx.contentResolver.loadThumbnail(uri, Size(px, px), null)
        else load(ctx, uri)
    } catch (_: Throwable) { null }

    private fun toast(ctx: Context, s: String) =
        Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()
}
