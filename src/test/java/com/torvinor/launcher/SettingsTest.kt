/*
 * Tests the settings screen reached from the dock, how HomeActivity applies saved settings once it
 * resumes, and importing and backing up keys as QR pictures. Rows are found by the start of their
 * label through row(), and controls inside a row by type. Pictures stands in for MediaStore:
 * insert stores a row and creates an empty cache file, openFile opens that file, and query lists
 * the rows newest first. HomeActivity is paused while settings are open and resumed afterwards,
 * which is when it reads the changes.
 */
package com.torvinor.launcher

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The settings screen, opened from the dock, and the keys read from and backed up as QR pictures. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h720dp-land-mdpi")
class SettingsTest {
    /** The host's picture library: the images MediaStore lists, kept in files. */
    class Pictures : ContentProvider() {
        /**
         * Each row holds an id and the display name given on insert.
         */
        val rows = ArrayList<Pair<Long, String>>()
        private fun file(id: Long) = File(context!!.cacheDir, "img$id.png")
        override fun onCreate() = true
        /**
         * query ignores projection, selection and sort order, and returns every row newest first.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME)).apply { rows.reversed().forEach { addRow(arrayOf(it.first, it.second)) } }
        override fun insert(uri: Uri, v: ContentValues?): Uri {
            // Ids are the list size plus one, and the empty file is created so that openFile on
            // the returned URI can be written.
            val id = rows.size + 1L; rows += id to v!!.getAsString(MediaStore.Images.Media.DISPLAY_NAME); file(id).createNewFile()
            return ContentUris.withAppendedId(uri, id)
        }
        /**
         * delete matches rows by display name against the first selection argument and returns how
         * many it removed; the selection string itself is ignored.
         */
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = rows.count { it.second == a?.get(0) }.also { rows.removeAll { r -> r.second == a?.get(0) } }
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri) = "image/png"
        /**
         * The file comes from the id at the end of the URI, opened in the mode the caller asked
         * for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))
    }

    /** The settings row whose label starts with [label]. */
    private fun row(a: SettingsActivity, label: String) =
        views(a.window.decorView).first { it is TextView && it !is Button && it.text.startsWith(label) }.parent as LinearLayout
    /**
     * Page-strip labels are the TextViews tagged with a String, in on-screen order.
     */
    private fun strip(h: HomeActivity) = views(h.window.decorView).filter { it.tag is String }.map { (it as TextView).text.toString() }

    @Test
    fun dockOpensSettingsAndTheLauncherAppliesThemOnReturn() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup(); idle()
        views(home.get().window.decorView).first { it.contentDescription == "런처 설정" }.performClick()
        // The dock button must start SettingsActivity, which is then built from that same intent.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        home.pause()
        val set = Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
        views(row(set, "라디오 페이지")).filterIsInstance<Switch>().single().performClick()
        views(row(set, "시계 표시")).filterIsInstance<Switch>().single().performClick()
        views(row(set, "카카오 키")).filterIsInstance<EditText>().single().setText("kakao-typed")
        // A typed key is saved only by its row's button.
        views(row(set, "카카오 키")).filterIsInstance<Button>().single().performClick()
        val tile = row(set, "타일 모양"); views(tile).filterIsInstance<Button>().single().performClick()
        assertEquals(0, DashConfig(app).tileStyle)
        home.resume(); idle()
        // With the radio page switched on, the strip gains its label in page order.
        assertEquals(listOf("대시보드", "차량 기능", "라디오", "앱", "내비"), strip(home.get()))
        // Switching the clock setting removes every TextClock from the home screen.
        assertTrue(views(home.get().window.decorView).none { it is android.widget.TextClock })
    }

    @Test
    fun dashboardTilesAreShownHiddenAndResizedFromTheSettings() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup(); idle()
        views(home.get().window.decorView).first { it.contentDescription == "런처 설정" }.performClick(); home.pause()
        val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Each switch flips a tile: weather and tyre come on and outside temperature goes off.
        for (t in listOf("날씨", "타이어 공기압", "외기 온도")) views(row(set, t)).filterIsInstance<Switch>().single().performClick()
        // Switch is a Button too, so the size button is the one that is not a Switch; one press
        // gives SPEED a span of 3.
        views(row(set, "속도")).filterIsInstance<Button>().single { it !is Switch }.performClick()
        home.resume(); idle()
        val tiles = views(home.get().window.decorView).filterIsInstance<TileView>()
        assertTrue(tiles.any { it.tile == Tile.WEATHER } && tiles.any { it.tile == Tile.TYRE } && tiles.none { it.tile == Tile.TEMP })
        assertEquals(3, tiles.single { it.tile == Tile.SPEED }.span)
        // after 초기화 the rows show the first layout, and one switch saves it less that tile
        views(row(set, "대시보드 초기화")).filterIsInstance<Button>().single().performClick()
        views(row(set, "배터리")).filterIsInstance<Switch>().single().performClick()
        // After the reset, the expected layout is every tile on by default, in enum order with its
        // default span, less the battery tile just switched off.
        val first = Tile.values().filter { it.defaultOn && it != Tile.BATTERY }.map { it to it.defaultSpan }
        assertEquals(first, DashConfig(app).load().filter { it.enabled }.map { it.tile to it.span })
    }

    @Test
    fun keysComeFromAQrPictureAndAreBackedUpAsOne() {
        // The provider is registered under the MediaStore authority, so the app's queries and
        // inserts reach it.
        val pics = Robolectric.setupContentProvider(Pictures::class.java, MediaStore.AUTHORITY)
        // The QR is made from a JSON of two keys at 400 px and written as a PNG through the
        // provider.
        val qr = QrKey.make("""{"kakao":"kakao-from-qr","gemini":"gem-key"}""", 400)!!
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "key.png") })!!
        app.contentResolver.openOutputStream(uri)!!.use { qr.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

        val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        views(row(set, "QR 사진에서 키 읽기")).filterIsInstance<Button>().single().performClick(); idle()
        // The picker dialog shows pictures as clickable ImageViews; the first one is the only
        // picture in the library.
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ImageView>().first { it.hasOnClickListeners() }.performClick(); idle()
        assertEquals("kakao-from-qr", DashConfig(app).kakaoKey)
        assertEquals("gem-key", DashConfig(app).geminiKey)
        // the backup picture holds the keys and reads back
        val backup = pics.rows.single { it.second == "beetle-keys.png" }
        val back = QrKey.read(app, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, backup.first))
        // Reading the backup back must give the same text as exportJson.
        assertEquals(QrKey.exportJson(app), back)
    }
}
