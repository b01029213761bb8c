package com.torvinor.launcher

import android.content.Context
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * 단속카메라(과속 단속) — 내비 중 진행방향 카메라를 경고해 준다.
 *
 * 정적 데이터이므로 한 번 내려받아 기기에 담아두면 평상시 인터넷이 필요 없다.
 * 원본은 data.go.kr 무인교통단속카메라 표준데이터 API.
 *
 * 캐시 포맷(항목 단위, big-endian):
 *   int   count
 *   repeat count:
 *     double lat
 *     double lon
 *     short  limit     (제한속도 km/h)
 *     utf    place     (설치위치 문자열, 최대 40자)
 */
class SpeedCam(context: Context) {

    class Cam(val lat: Double, val lon: Double, val limit: Int, val place: String)

    /** check()가 돌려주는 "지금 울릴" 카메라. distM은 전방 투영거리(길 따라)가 아니라 직선거리. */
    class Warn(val distM: Int, val limit: Int, val place: String, val level: Int)

    private val appCtx = context.applicationContext
    private val cache = File(appCtx.filesDir, "speedcam.bin")

    @Volatile
    private var cams: Array<Cam> = emptyArray()
    private var grid: Map<Long, IntArray> = emptyMap()

    val ready: Boolean get() = cams.isNotEmpty()

    val size: Int get() = cams.size
    val updatedAt: Long get() = if (cache.exists()) cache.lastModified() else 0L

    /** 캐시를 읽어 올린다. 캐시가 없거나 손상됐거나 비었으면 false. */
    fun load(): Boolean {
        if (!cache.exists()) return false
        return try {
            DataInputStream(cache.inputStream().buffered()).use { s ->
                val n = s.readInt()
                val list = ArrayList<Cam>(n)
                repeat(n) {
                    list += Cam(s.readDouble(), s.readDouble(), s.readShort().toInt(), s.readUTF())
                }
                publish(list)
            }
            Log.w(TAG, "단속카메라 캐시 로드 ${cams.size}곳")
            // An empty cache file returns false but is kept.
            cams.isNotEmpty()
        } catch (t: Throwable) {
            Log.w(TAG, "단속카메라 캐시 손상 — 지운다: $t")
            cache.delete()
            false
        }
    }

    /** 공개 API 키로 내려받아 캐시를 덮어쓴다. 네트워크라 호출부에서 스레드로 감싸야 한다. */
    fun download(key: String, onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): Int {
        if (key.isBlank()) {
            Log.w(TAG, "단속카메라: API 키가 없다")
            return -1
        }
        val list = ArrayList<Cam>(45_000)
        var page = 1
        var total = -1
        try {
            while (true) {
                val url = "$END?serviceKey=$key&pageNo=$page&numOfRows=$PAGE&type=json"
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                }
                val body = try {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally { conn.disconnect() }

                val root = JSONObject(body)
                val head = root.optJSONObject("header")
                val code = head?.optString("resultCode")
                // optString returns "" when resultCode is absent, so a header without it also
                // fails. Only a missing header passes.
                if (code != null && code != "00") {
                    Log.w(TAG, "단속카메라 API 오류 $code ${head?.optString("resultMsg")}")
                    return -1
                }
                // A missing body or item list ends paging and keeps the rows already collected.
                val rb = root.optJSONObject("body") ?: break
                // 전체 건수는 첫 페이지에서만 읽는다.
                if (total < 0) total = rb.optInt("totalCount", 0)
                val arr = rb.optJSONObject("items")?.optJSONArray("item") ?: break
                if (arr.length() == 0) break
                for (i in 0 until arr.length()) {
                    val it = arr.optJSONObject(i) ?: continue
                    val lat = it.optString("latitude").toDoubleOrNull() ?: continue
                    val lng = it.optString("longitude").toDoubleOrNull() ?: continue
                    // Rows outside the box 32–40°N, 124–132°E are dropped.
                    if (lat !in 32.0..40.0 || lng !in 124.0..132.0) continue
                    // A missing or non-numeric limit becomes 0. Clamping to 0..200 keeps it within
                    // the short written by save().
                    val lim = it.optString("lmttVe").toIntOrNull() ?: 0
                    list += Cam(lat, lng, lim.coerceIn(0, 200), it.optString("itlpc").take(40))
                }
                onProgress(list.size, total)
                // 전체 건수를 모르면(0 이하) 빈 페이지가 올 때까지 계속 받는다.
                if (total in 1..page * PAGE || page >= 200) break
                page++
            }
        } catch (t: Throwable) {
            // Any failure discards every page fetched. The cache and the loaded cameras stay as
            // they were.
            Log.w(TAG, "단속카메라 내려받기 실패(${list.size}건까지): $t")
            return -1
        }
        if (list.isEmpty()) return -1
        // A failed save is only logged, and the list is still published in memory.
        save(list)
        publish(list)
        Log.w(TAG, "단속카메라 ${list.size}곳 저장 완료")
        return list.size
    }

    /**
     * 주기적 자동갱신. 설정의 갱신 주기(일, 0=끔)가 지났으면 백그라운드
     * 스레드로 다시 내려받는다. 시도한 시각을 camAutoTriedAt 에 남겨
     * 실패해도 하루에 한 번만 다시 시도한다. 스레드를 띄웠으면 true.
     */
    fun autoUpdate(cfg: DashConfig): Boolean {
        val days = cfg.camAutoDays
        if (days <= 0) return false
        val key = cfg.camApiKey
        if (key.isBlank()) {
            Log.w(TAG, "단속카메라 자동갱신: API 키가 없어 건너뜀")
            return false
        }
        val now = System.currentTimeMillis()
        val due = updatedAt + days * DAY_MS
        // updatedAt 0 means no cache, so an update is due at once.
        if (updatedAt > 0 && now < due) return false
        if (now - cfg.camAutoTriedAt < DAY_MS) return false
        // The attempt time is stored before the thread starts, so a failed download waits a day
        // before retrying.
        cfg.camAutoTriedAt = now
        Log.w(TAG, "단속카메라 자동갱신 시작 (주기 ${days}일, 마지막 갱신 " +
            (if (updatedAt == 0L) "없음" else "${(now - updatedAt) / DAY_MS}일 전") + ")")
        Thread {
            val n = download(key)
            if (n > 0) {
                cfg.camCount = n
                Log.w(TAG, "단속카메라 자동갱신 완료: %,d곳".format(n))
            } else {
                Log.w(TAG, "단속카메라 자동갱신 실패 — 다음 날 다시 시도한다")
            }
        }.apply { isDaemon = true; name = "speedcam-auto" }.start()
        return true
    }

    private fun publish(list: List<Cam>) {
        val arr = list.toTypedArray()
        val map = HashMap<Long, MutableList<Int>>(arr.size / 4 + 16)
        arr.forEachIndexed { idx, c -> map.getOrPut(key(c.lat, c.lon)) { ArrayList(4) }.add(idx) }
        val g = map.mapValues { it.value.toIntArray() }
        // Both change together, so a reader never takes indices of one list into another.
        synchronized(this) { cams = arr; grid = g }
    }

    private fun save(list: List<Cam>) {
        try {
            DataOutputStream(cache.outputStream().buffered()).use { s ->
                s.writeInt(list.size)
                for (c in list) {
                    s.writeDouble(c.lat); s.writeDouble(c.lon)
                    s.writeShort(c.limit); s.writeUTF(c.place)
                }
            }
            // Incremented only after the file was fully written.
            generation++
        } catch (t: Throwable) {
            Log.w(TAG, "단속카메라 캐시 저장 실패: $t")
        }
    }

    /** 주어진 지점 반경 내 카메라. */
    fun near(lat: Double, lon: Double, radiusM: Double): List<Cam> {
        if (!ready && !load()) return emptyList()
        val (cams, grid) = synchronized(this) { cams to grid }
        val out = ArrayList<Cam>(16)
        // Rings of the narrower east-west cell side cover the radius. The ring count is capped at 4.
        val ring = rings(lat, radiusM).coerceIn(1, 4)
        val gx = (lat / CELL).toInt()
        val gy = (lon / CELL).toInt()
        for (dx in -ring..ring) for (dy in -ring..ring) {
            val cell = grid[pack(gx + dx, gy + dy)] ?: continue
            for (idx in cell) {
                val c = cams[idx]
                if (distM(lat, lon, c.lat, c.lon) <= radiusM) out += c
            }
        }
        return out
    }

    private fun onRoute(c: Cam): Boolean {
        // With no active navigation, every camera counts as on the route.
        val pr = Nav.progress ?: return true
        val route = pr.route
        val from = (pr.onIdx - 5).coerceAtLeast(0)
        // The window runs from 5 points behind to 220 ahead of onIdx. On an empty route `to` is
        // -1, so the loop never runs and the result is false.
        val to = (pr.onIdx + 220).coerceAtMost(route.pts.size / 2 - 1)
        var minD = Double.MAX_VALUE
        var i = from
        while (i <= to) {
            val dd = distM(route.lat(i), route.lon(i), c.lat, c.lon)
            if (dd < minD) minD = dd
            if (minD <= ROUTE_M) return true
            i++
        }
        return minD <= ROUTE_M
    }

    // 같은 카메라는 더 가까운 단계(0→1→2→3)로 넘어갈 때만 다시 경고한다.
    @Volatile
    private var lastCam: Cam? = null
    @Volatile
    private var lastLevel = -1

    /**
     * 전방 단속카메라 경고. 진행방향 정면 ±30° 안에 있고, steps 중 최대값
     * (최소 PRE_M) 거리 안이며, 안내 경로 곁에 있는 가장 가까운 카메라만
     * 본다 — 건너편 도로·사잇길 카메라가 잡히지 않게. 같은 카메라는 더
     * 가까운 단계로 넘어갈 때만 다시 알린다.
     *
     * @param steps 사전 알림 거리들(m). 최대값으로 경고 거리를 정하고,
     *   내림차순 상위 세 값이 1·2·3단계 경계가 된다.
     */
    fun check(lat: Double, lon: Double, bearing: Float, steps: IntArray): Warn? {
        val (cams, grid) = synchronized(this) { cams to grid }
        if (cams.isEmpty()) return null
        // Empty steps, or steps all below PRE_M, give a warning distance of PRE_M.
        val warnM = (steps.maxOrNull() ?: PRE_M).coerceAtLeast(PRE_M)
        val gx = (lat / CELL).toInt()
        val gy = (lon / CELL).toInt()
        var best: Cam? = null
        var bestD = Double.MAX_VALUE
        // Only the block of cells that covers the warning distance around the position is scanned.
        val ring = rings(lat, warnM.toDouble())
        for (dx in -ring..ring) for (dy in -ring..ring) {
            val cell = grid[pack(gx + dx, gy + dy)] ?: continue
            for (idx in cell) {
                val c = cams[idx]
                val d = distM(lat, lon, c.lat, c.lon)
                if (d > warnM) continue
                if (d >= bestD) continue
                if (Math.abs(angleDiff(bearing.toDouble(), bearingTo(lat, lon, c.lat, c.lon))) > FRONT_DEG) continue
                // 정면각 안의 카메라라도 진행 선에서 옆으로 너무 벗어나면 건너편으로 본다.
                val lateral = d * Math.sin(Math.toRadians(
                    Math.abs(angleDiff(bearing.toDouble(), bearingTo(lat, lon, c.lat, c.lon)))))
                // At d=800 m the allowed offset is max(22, 48) = 48 m. At d=200 m it is max(22,
                // 12) = 22 m.
                if (lateral > Math.max(LATERAL_MIN_M, LATERAL_RATIO * d)) continue
                // 카메라가 경로 곁에 있어야만 안내 중인 길의 것 — 건너편 도로를 막는다.
                if (!onRoute(c)) continue
                best = c; bestD = d
            }
        }
        val c = best
        // When no camera qualifies, state is cleared, so a camera that drops out and reappears
        // warns again.
        if (c == null) { lastCam = null; lastLevel = -1; return null }
        if (c !== lastCam) { lastCam = c; lastLevel = -1 }
        // 경고 단계 — 카메라에 가까워질수록 높다. 이미 울린 단계보다
        // 높아졌을 때만 한 번 더 울린다.
        val sorted = steps.sortedDescending()
        // With steps [800, 400, 150]: 120 m gives level 3, 300 m gives 2 and 700 m gives 1. Level
        // 0 applies only beyond the largest step but within PRE_M. Missing steps fall back to
        // 500/300/100.
        val level = when {
            bestD <= (sorted.getOrNull(2) ?: 100) -> 3
            bestD <= (sorted.getOrNull(1) ?: 300) -> 2
            bestD <= (sorted.getOrNull(0) ?: 500) -> 1
            bestD <= PRE_M -> 0
            else -> return null
        }
        // A level must be strictly higher to warn again. lastCam is compared by identity, so after
        // publish() the same camera is a new object and warns from level 0 again.
        if (level <= lastLevel) return null
        lastLevel = level
        return Warn(bestD.toInt(), c.limit, c.place, level)
    }

    fun reset() { lastCam = null; lastLevel = -1 }

    /**
     * toInt truncates toward zero. With CELL 0.01°, latitude 37.5665 falls in cell 3756, and one
     * cell is about 1.1 km north to south.
     */
    private fun key(lat: Double, lon: Double) = pack((lat / CELL).toInt(), (lon / CELL).toInt())
    /** Cells to scan on each side to reach [m] metres; a cell is narrowest east to west (about 0.88 km at 37.5°). */
    private fun rings(lat: Double, m: Double) = ceil(m / (111_320.0 * CELL * cos(Math.toRadians(lat)))).toInt()
    /**
     * The mask keeps a negative b from sign-extending into a's upper 32 bits, so pack(3, -1) is
     * 0x00000003_FFFFFFFF and each cell pair gets a distinct key.
     */
    private fun pack(a: Int, b: Int) = (a.toLong() shl 32) or (b.toLong() and 0xffffffffL)

    companion object {
        private const val TAG = "BeetleLauncher"
        private const val END = "https://api.data.go.kr/openapi/tn_pubr_public_unmanned_traffic_camera_api"
        private const val PAGE = 1000
        private const val R = 6_371_000.0

        /** 경고를 잡는 최소 거리(m)이자 0단계 경계. */
        const val PRE_M = 1000
        private const val FRONT_DEG = 30.0
        private const val CELL = 0.01
        // 전방 각도만으로는 건너편 도로나 사잇길 카메라도 "정면"으로 잡힌다 —
        // 진행 선에서 옆으로 벗어난 거리를 따로 잰다.
        private const val LATERAL_MIN_M = 22.0
        private const val LATERAL_RATIO = 0.06  // 거리의 6%
        // 경로에서 이만큼 안에 있어야 "지금 길의" 카메라.
        private const val ROUTE_M = 22.0
        private const val DAY_MS = 24L * 60 * 60 * 1000

        @Volatile private var sharedRef: SpeedCam? = null

        /** 캐시를 저장할 때마다 오르는 변경 세대. */
        @Volatile var generation: Int = 0
            private set

        // load() runs only once, inside the lock, for the first caller.
        fun shared(ctx: Context): SpeedCam = sharedRef ?: synchronized(this) {
            sharedRef ?: SpeedCam(ctx.applicationContext).also { it.load(); sharedRef = it }
        }

        fun distM(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
            val p1 = Math.toRadians(la1); val p2 = Math.toRadians(la2)
            val dp = Math.toRadians(la2 - la1); val dl = Math.toRadians(lo2 - lo1)
            val a = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
            // Rounding can push sqrt(a) just above 1, and asin would then return NaN.
            return 2 * R * asin(sqrt(a).coerceIn(0.0, 1.0))
        }

        fun bearingTo(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
            val p1 = Math.toRadians(la1); val p2 = Math.toRadians(la2)
            val dl = Math.toRadians(lo2 - lo1)
            val y = sin(dl) * cos(p2)
            val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
            // atan2 gives -180..180 degrees. This maps it to [0, 360).
            return (Math.toDegrees(atan2(y, x)) + 360) % 360
        }

        fun angleDiff(a: Double, b: Double): Double {
            // Result lies in [-180, 180). For example, a=350 and b=10 give 20, not -340. Kotlin %
            // keeps the sign of the dividend, so the next line catches inputs far outside 0..360.
            var d = (b - a + 540) % 360 - 180
            if (d < -180) d += 360
            return d
        }
    }
}
