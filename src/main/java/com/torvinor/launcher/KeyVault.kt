package com.torvinor.launcher

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import android.util.Log

/**
 * 키 백업 — 저장된 키들을 QR 그림(QrKey.exportJson)으로 기기 사진 폴더에 둔다.
 * 앱을 다시 깔아도 QrKey.pick 이 최근 사진에서 읽어 되살릴 수 있다. 이전 백업은 바꿔 쓴다.
 */
object KeyVault {
    private const val NAME = "beetle-keys.png"

    fun backup(ctx: Context) {
        try {
            val bm = QrKey.make(QrKey.exportJson(ctx), 600) ?: return
            val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val cr = ctx.contentResolver
            cr.delete(images, "${MediaStore.Images.Media.DISPLAY_NAME}=?", arrayOf(NAME))
            val uri = cr.insert(images, ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, NAME)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/")
            }) ?: return
            cr.openOutputStream(uri)?.use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Log.i("BeetleQR", "키 백업: $uri")
        } catch (t: Throwable) { Log.w("BeetleQR", "키 백업 실패: $t") }
    }
}
