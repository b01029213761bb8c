package com.torvinor.launcher

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

/**
 * 대시용 차 그림 로더 — 차량 앱(com.byd.carsettings / com.byd.mycar) 리소스에서
 * 트림별 후보 이름을 차례로 찾아 디코드한다.
 *  · ro.vehicle.type 동적 trim + 폴백 리스트.
 *  · 주야간은 배경(밝/어두운)에만 적용.
 *  · 결과가 없으면 자체 패키지의 로컬 드로어블 복사본으로 폴백.
 */
object CarArt {

    private const val TAG = "BeetleArt"
    // ro.vehicle.type 트림을 먼저, 그 뒤 기본 후보 트림
    private val trims: List<String> by lazy {
        val sys = try {
            @Suppress("PrivateApi")
            val c = Class.forName("android.os.SystemProperties")
            (c.getMethod("get", String::class.java, String::class.java)
                .invoke(null, "ro.vehicle.type", "") as String).trim().lowercase()
        } catch (_: Throwable) { "" }
        // Empty property values are dropped and duplicates removed, so "uke" gives [uke, mc, mr,
        // pa].
        listOf(sys, "uke", "mc", "mr", "pa").filter { it.isNotEmpty() }.distinct()
    }

    private const val MYCAR = "com.byd.mycar"
    private const val SETTINGS = "com.byd.carsettings"
    private fun candidates(k: Key, night: Boolean): List<Pair<String, String>> {
        val cs = { names: List<String> -> names.map { SETTINGS to it } }
        // With trims [uke, mc], sfx("_ai_brake_img") gives uke_ai_brake_img, then mc_ai_brake_img,
        // all from carsettings.
        fun sfx(s: String) = cs(trims.map { "$it$s" })
        fun pfx(p: String) = cs(trims.map { "${p}_$it" })
        return when (k) {
            Key.HERO     -> sfx("_carlight_car_img")
            Key.TOP      -> listOf(MYCAR to "car_side_door")
            // 낮에는 밝은 배경 먼저, 밤에는 어두운 배경만
            Key.WALL_LAND -> (if (night) emptyList()
                              else trims.map { MYCAR to "bg_light_land_$it" } + (MYCAR to "bg_light_land_2_uke")) +
                             trims.map { MYCAR to "bg_dark_land_$it" } + (MYCAR to "bg_dark_land_2_uke")
            // By day the light names for each trim come first, then bg_light_port_2_uke, then the
            // dark names as fallback.
            Key.WALL_PORT-> (if (night) emptyList()
                              else trims.map { MYCAR to "bg_light_port_$it" } + (MYCAR to "bg_light_port_2_uke")) +
                             trims.map { MYCAR to "bg_dark_port_$it" } + (MYCAR to "bg_dark_port_2_uke")
            Key.CHARGE   -> pfx("common_newenergy_charge_car_img") + cs(listOf("common_newenergy_charge_car_img"))
            Key.BATTERY  -> cs(listOf("electricity_battery_green_019"))
            Key.CLIMATE  -> sfx("_airconditioner_car_eco") + cs(listOf("airconditioner_car_eco"))
            Key.TRIP     -> sfx("_ai_brake_img")
            Key.ENERGY   -> sfx("_ai_dynamic_img_com")
        }
    }
    // 자체 패키지의 로컬 폴백 드로어블 이름 — 리소스 조회 전부 실패 시 최후 수단
    private fun local(k: Key): String = when (k) {
        Key.HERO -> "car_hero"
        Key.TOP -> "car_top"
        Key.WALL_LAND -> "wall_land"
        Key.WALL_PORT -> "wall_port"
        Key.CHARGE -> "art_charge"
        Key.BATTERY -> "art_battery"
        Key.CLIMATE -> "art_climate"
        Key.TRIP -> "art_trip"
        Key.ENERGY -> "art_energy"
    }

    enum class Key { HERO, TOP, WALL_LAND, WALL_PORT, CHARGE, BATTERY, CLIMATE, TRIP, ENERGY }

    /**
     * Null results are cached too, so missing art is not searched again until invalidate() or a
     * day/night change.
     */
    private val cache = HashMap<Key, Bitmap?>()
    // 주/야간 캐시 게이트 — 주야간이 바뀌면 다시 로딩되도록
    private var cachedNight: Boolean? = null

    /** 테마/주야간이 바뀌었을 때 — 다음 load가 새로 푼다. */
    @Synchronized
    fun invalidate() { cache.clear(); cachedNight = null; Log.i(TAG, "테마/주야간 변경 — 이미지 캐시 비움") }

    /**
     * Locks the object so cache and cachedNight, a plain HashMap and field, are not raced with
     * invalidate().
     */
    @Synchronized
    fun load(ctx: Context, k: Key): Bitmap? {
        val night = CarTheme.isNight(ctx)
        // 주/야간이 바뀌면 캐시를 비운다 — 첫 호출은 무조건 디코드.
        if (cachedNight != null && cachedNight != night) {
            cache.clear()
            Log.i(TAG, "주/야간 바뀜 — 캐시 비움")
        }
        cachedNight = night
        // Uses a key check rather than a null check, so a cached miss returns null at once.
        if (k in cache) return cache[k]
        // Walls and the battery image decode at full size, and the rest at inSampleSize 2 (half
        // width and height, a quarter of the pixels).
        val sample = if (k == Key.WALL_LAND || k == Key.WALL_PORT || k == Key.BATTERY) 1 else 2
        var bmp: Bitmap? = null
        for ((pkg, name) in candidates(k, night)) {
            bmp = decode(ctx, pkg, name, sample)
            if (bmp != null) { Log.i(TAG, "$k ← $pkg/$name"); break }
        }
        if (bmp == null) {
            // 자체 패키지의 로컬 디버그 복사본 — 최후 폴백
            bmp = decode(ctx, ctx.packageName, local(k), sample)
            if (bmp != null) Log.i(TAG, "$k ← local debug copy")
        }
        if (bmp == null) Log.i(TAG, "$k: 없음 — 폴백")
        cache[k] = bmp
        return bmp
    }

    private fun decode(ctx: Context, pkg: String, name: String, sample: Int): Bitmap? {
        return try {
            // getResourcesForApplication throws for a package that is not installed, and the catch
            // turns that into null so the next candidate is tried.
            val res: Resources = if (pkg == ctx.packageName) ctx.resources
                      else ctx.packageManager.getResourcesForApplication(pkg)
            @Suppress("DiscouragedApi")
            val id = res.getIdentifier(name, "drawable", pkg)
            // getIdentifier returns 0 when no drawable has that name.
            if (id == 0) null
            else BitmapFactory.decodeResource(res, id, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } catch (_: Throwable) { null }
    }

}
