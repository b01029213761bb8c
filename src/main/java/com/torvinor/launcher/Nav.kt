/*
 * Finds places and driving routes over HTTP, then runs turn-by-turn guidance on one active route.
 * search and route send their requests on a single background thread, parse the JSON into Place
 * and Route, and return results to the main thread. start stores the route and publishes a first
 * Progress. Each onLocation call then matches the position to the nearest vertex, works out the
 * remaining distance and time and the next two guide points, and publishes a new Progress. The
 * same call stops guidance on arrival, or after a lasting deviation fetches a new route and
 * restarts guidance with it. Observers receive every Progress on the main thread, and receive null
 * on stop.
 */
package com.torvinor.launcher

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 카카오 경로안내·장소검색 (REST API 키).
 */
object Nav {
    private const val TAG = "BeetleNav"
    private const val DIRECTIONS = "https://apis-navi.kakaomobility.com/v1/directions"
    private const val LOCAL = "https://dapi.kakao.com/v2/local/search/keyword.json"

    /**
     * poi holds the key returned by poiOf, and is empty when neither the category code nor the
     * category name matched.
     */
    data class Place(val name: String, val address: String, val lat: Double, val lon: Double,
                     val poi: String = "")

    /**
     * type is compared with GUIDE_START to skip the departure guide, and distanceM is copied
     * unchanged from the response's distance field.
     */
    data class Guide(val lat: Double, val lon: Double, val text: String, val type: Int,
                     val distanceM: Int)

    /**
     * pts stores lat/lon pairs, while ptState and ptSpeed store one entry per vertex, so index i
     * of either array belongs to vertex i. distanceM and durationSec come from the response
     * summary and are not recomputed from pts.
     */
    data class Route(
        val pts: DoubleArray,          // [lat, lon, lat, lon, ...]
        /** 점별 혼잡 등급 0~4 */
        val ptState: ByteArray = ByteArray(0),
        /** 점별 실시간 속도 km/h (0=정보없음) */
        val ptSpeed: ByteArray = ByteArray(0),
        val guides: List<Guide>,       // 안내점들
        val distanceM: Int,
        val durationSec: Int,
        val origin: Place,
        val dest: Place,
        val vias: List<Place> = emptyList(),
    ) {
        val size: Int get() = pts.size / 2

        // 누적 거리 캐시 — seg는 이 위에서 이진탐색한다
        val cum: DoubleArray by lazy {
            // cum[i] is the haversine length from vertex 0 to vertex i; for example, vertices 100
            // m and 150 m apart give [0, 100, 250]. The lazy block runs once per Route instance.
            val a = DoubleArray(size)
            for (i in 1 until size) a[i] = a[i - 1] + dist(lat(i - 1), lon(i - 1), lat(i), lon(i))
            a
        }
        fun lat(i: Int) = pts[i * 2]
        fun lon(i: Int) = pts[i * 2 + 1]
        /**
         * This is the measured polyline length, which can differ from the server-reported
         * distanceM.
         */
        val totalM: Double get() = if (size == 0) 0.0 else cum[size - 1]

        /**
         * Binary search with an upward-rounding mid, so lo always advances. With cum =
         * [0,100,250,400] and m = 120: mid 1 (100 ≤ 120) sets lo to 1, mid 2 (250 > 120) sets hi
         * to 1, and the result is 1. m past the end gives 2, the last segment, and a negative m
         * gives 0.
         */
        fun seg(m: Double): Int {
            if (size < 2) return 0
            var lo = 0; var hi = size - 2   // cum[i] ≤ m < cum[i+1] 인 i를 찾는다
            while (lo < hi) {
                val mid = (lo + hi + 1) / 2
                if (cum[mid] <= m) lo = mid else hi = mid - 1
            }
            return lo
        }

        /** 노선 위 누적거리 m 지점의 좌표 */
        fun at(m: Double): DoubleArray {
            if (size == 0) return doubleArrayOf(0.0, 0.0)
            if (size == 1) return doubleArrayOf(lat(0), lon(0))
            val i = seg(m)
            val seg = cum[i + 1] - cum[i]
            // f is the fraction along segment i, clamped so positions off either end stay on the
            // line. For cum[i]=100, cum[i+1]=250 and m=130, f = 30/150 = 0.2. A zero-length
            // segment yields its start point.
            val f = if (seg <= 0) 0.0 else ((m - cum[i]) / seg).coerceIn(0.0, 1.0)
            return doubleArrayOf(lat(i) + (lat(i + 1) - lat(i)) * f,
                                 lon(i) + (lon(i + 1) - lon(i)) * f)
        }

        /** 노선 위 m 지점이 속한 구간의 실시간 속도(km/h). 없으면 null */
        fun speedAt(m: Double): Double? {
            if (ptSpeed.isEmpty() || size < 2) return null
            // The byte is masked with 0xFF so stored speeds 128–255 read back as positive km/h.
            // The index is clamped in case ptSpeed is shorter than the vertex list.
            val v = (ptSpeed[seg(m).coerceIn(0, ptSpeed.size - 1)].toInt() and 0xFF)
            return if (v > 0) v.toDouble() else null
        }
    }

    data class Progress(
        val route: Route,
        val onIdx: Int,                // 현재 vertex
        val remainM: Int,
        val remainSec: Int,
        val next: Guide?,
        val nextM: Int,
        val after: Guide? = null,
        val afterM: Int = 0,
        val offRouteM: Int,
    )

    /**
     * active is the route being followed and is null when not guiding. progress is the last
     * Progress published, so guiding is true between start and stop.
     */
    @Volatile private var active: Route? = null
    @Volatile var progress: Progress? = null; private set
    val guiding: Boolean get() = progress != null

    // 이탈 중 재탐색 상태
    private const val OFF_ROUTE_M = 70      // 이 거리 넘게 벗어나면 이탈로 본다
    private const val OFF_HOLD_MS = 8_000L  // 이탈이 이 시간 넘게 지속돼야 재탐색
    private const val REROUTE_GAP_MS = 20_000L // 재탐색 연타 방지
    @Volatile private var offSince = 0L
    @Volatile private var lastReroute = 0L
    @Volatile private var rerouting = false

    // ── 변경 구독 ────────────────────────────────────────────────────────────
    private val main = Handler(Looper.getMainLooper())
    /**
     * The copy-on-write list lets a listener unobserve itself while fire is iterating. addIfAbsent
     * ignores a second registration of the same lambda instance.
     */
    private val listeners = CopyOnWriteArrayList<(Progress?) -> Unit>()
    fun observe(l: (Progress?) -> Unit) { listeners.addIfAbsent(l) }
    fun unobserve(l: (Progress?) -> Unit) { listeners.remove(l) }
    /**
     * Listeners run on the main thread. Each call is wrapped, so a throwing listener is logged and
     * the remaining listeners still run.
     */
    private fun fire(p: Progress?) { main.post { for (l in listeners) try { l(p) } catch (e: Throwable) {
        Log.w(TAG, "리스너: $e") } } }

    // HTTP 요청은 직렬 스레드 하나로 보낸다
    private val io = Executors.newSingleThreadExecutor()

    // ── 검색 ─────────────────────────────────────────────────────────────────
    private fun key(ctx: Context) = DashConfig(ctx).kakaoKey

    /**
     * 카카오 카테고리 코드 → 우리 POI 키(주유소/카페/…). 코드로 모르면 카테고리 이름
     * 키워드로 보강하고, 그래도 모르면 ""(중립 핀).
     */
    fun poiOf(code: String, catName: String): String = when (code) {
        "FD6" -> "restaurant"; "CE7" -> "cafe"; "SW8" -> "subway"; "PK6" -> "parking"; "OL7" -> "gas"
        "MT1" -> "mart"; "CS2" -> "convenience"; "HP8" -> "hospital"; "PM9" -> "pharmacy"
        "BK9" -> "bank"; "AD5" -> "hotel"; "PS3","SC4" -> "school"
        else -> when {
            // Reached only for unmapped codes. The first matching keyword wins, so gas and LPG
            // names are tested before the generic charging-station keyword that means EV.
            catName.contains("전기차") -> "ev"
            catName.contains("주유") || catName.contains("가스충전") -> "gas"
            catName.contains("휴게소") -> "restarea"
            catName.contains("톨게이트") || catName.contains("요금소") -> "toll"
            catName.contains("지하철") -> "subway"
            catName.contains("버스") -> "bus"
            catName.contains("화장실") -> "restroom"
            catName.contains("병원") || catName.contains("의원") -> "hospital"
            catName.contains("약국") -> "pharmacy"
            catName.contains("주차") -> "parking"
            catName.contains("LPG") || catName.contains("액화") -> "lpg"
            // A charging station named for neither gas nor LPG is an EV charger.
            catName.contains("충전소") -> "ev"
            catName.contains("공항") -> "airport"
            catName.contains("경찰") -> "police"
            catName.contains("소방") -> "fire"
            catName.contains("ATM") || catName.contains("현금") -> "atm"
            catName.contains("공원") -> "park"
            else -> ""
        }
    }

    /** 결과는 main 스레드로 돌아온다. */
    fun search(ctx: Context, query: String, near: Location?,
               cb: (List<Place>, String?) -> Unit) {
        // A missing key is reported at once on the caller's thread, not posted to main, and no
        // request is made.
        val k = key(ctx)
        if (k.isBlank()) { cb(emptyList(), "설정 › 내비 에서 카카오 REST 키를 넣으세요"); return }
        io.execute {
            runCatching {
                val q = URLEncoder.encode(query, "UTF-8")
                // The service takes longitude as x and latitude as y. Without a location, results
                // are not biased toward a point.
                val nearParam = if (near != null) "&x=${near.longitude}&y=${near.latitude}" else ""
                val body = get("$LOCAL?size=15&query=$q$nearParam", k)
                // A document missing x or y makes getString throw, which fails the whole search
                // through onFailure with an empty list.
                val docs = JSONObject(body).getJSONArray("documents")
                val out = ArrayList<Place>(docs.length())
                for (i in 0 until docs.length()) {
                    val d = docs.getJSONObject(i)
                    out += Place(
                        name = d.optString("place_name"),
                        address = d.optString("road_address_name").ifBlank { d.optString("address_name") },
                        lat = d.getString("y").toDouble(),
                        lon = d.getString("x").toDouble(),
                        poi = poiOf(d.optString("category_group_code"), d.optString("category_name")),
                    )
                }
                // 정렬 — 장소명과 검색어가 같은/시작하는/끝나는/포함하는 순으로 우선, 그 안에서 가까운 순
                main.post { cb(rank(out, query, near), null) }
            }.onFailure {
                Log.w(TAG, "검색 실패: $it"); main.post { cb(emptyList(), describe(it)) }
            }
        }
    }

    /** 문자열 일치 정도, 그다음 거리로 정렬 */
    private fun rank(p: List<Place>, query: String, near: Location?): List<Place> {
        // Lists of zero or one place are returned as they are.
        if (p.size <= 1) return p
        // Spaces are removed from both sides and the match is case-sensitive. For query "gas":
        // "gas" gives 0, "gas plaza" 1, "north gas" 2, "big gas hub" 3, anything else 4.
        fun tier(name: String): Int {
            val n = name.replace(" ", "")
            val q = query.replace(" ", "")
            return when {
                n == q -> 0; n.startsWith(q) -> 1; n.endsWith(q) -> 2; n.contains(q) -> 3
                else -> 4
            }
        }
        // Without a reference location every distance is 0, so the order within a tier stays the
        // server order because sortedWith is stable.
        fun d(p: Place): Double {
            if (near == null) return 0.0
            val r = FloatArray(1)
            Location.distanceBetween(near.latitude, near.longitude, p.lat, p.lon, r)
            return r[0].toDouble()
        }
        return p.sortedWith(compareBy({ tier(it.name) }, { d(it) }))
    }

    // ── 경로 ─────────────────────────────────────────────────────────────────
    /** vias 는 앞 5곳만 경유지로 보낸다. 결과는 main 스레드로 돌아온다 */
    @JvmOverloads
    fun route(context: Context, from: Place, to: Place, vias: List<Place> = emptyList(),
              cb: (Route?, String?) -> Unit) {
        val appCtx = context.applicationContext
        val k = key(appCtx)
        // As in search, a blank key is reported synchronously on the calling thread.
        if (k.isBlank()) { cb(null, "설정 › 내비 에서 카카오 REST 키를 넣으세요"); return }
        io.execute {
            runCatching {
                // Waypoints go as lon,lat pairs joined by "|". Any beyond the fifth are dropped
                // from the request, but the full list is still stored in the Route.
                val wp = if (vias.isEmpty()) "" else "&waypoints=" +
                    vias.take(5).joinToString("|") { "${it.lon},${it.lat}" }
                // Coordinates are sent longitude first. The priority comes from DashConfig, while
                // the fuel type and the single-route options are fixed.
                val url = "$DIRECTIONS?origin=${from.lon},${from.lat}&destination=${to.lon},${to.lat}" +
                    wp + "&priority=${DashConfig(appCtx).navPriorityKey}&car_fuel=ELECTRIC&alternatives=false&road_details=false"
                val body = get(url, k)
                val routes = JSONObject(body).getJSONArray("routes")
                // An empty routes array and a nonzero result_code of the first route both finish
                // with a null route and a message, without throwing.
                if (routes.length() == 0) { main.post { cb(null, "경로를 찾지 못했습니다") }; return@execute }
                val first = routes.getJSONObject(0)
                if (first.optInt("result_code", 0) != 0) {
                    main.post { cb(null, "경로 실패: ${first.optString("result_msg")}") }; return@execute
                }
                val summary = first.getJSONObject("summary")
                // These capacities are only starting sizes; the lists grow as vertices arrive.
                val pts = ArrayList<Double>(4096)
                val ptState = ArrayList<Byte>(2048)
                val ptSpeed = ArrayList<Byte>(2048)
                val guides = ArrayList<Guide>()
                val sections = first.getJSONArray("sections")
                for (s in 0 until sections.length()) {
                    val sec = sections.getJSONObject(s)
                    // vertexes: 섹션 내 도로들의 [x,y] 연결
                    val roads = sec.optJSONArray("roads")
                    if (roads != null) {
                        for (ri in 0 until roads.length()) {
                            val road = roads.getJSONObject(ri)
                            // vertexes is a flat [x, y, x, y, …] array and is stored swapped as
                            // lat, lon. A trailing unpaired number is ignored. Every vertex of a
                            // road gets that road's congestion grade and speed.
                            val v = road.getJSONArray("vertexes")
                            // 혼잡 등급 0~4
                            val st = road.optInt("traffic_state", 0).coerceIn(0, 4).toByte()
                            // 실시간 속도(km/h)
                            val sp = road.optDouble("traffic_speed", 0.0).toInt().coerceIn(0, 255).toByte()
                            var i = 0
                            while (i + 1 < v.length()) {
                                pts += v.getDouble(i + 1); pts += v.getDouble(i)
                                ptState += st; ptSpeed += sp
                                i += 2
                            }
                        }
                    }
                    // 안내점
                    val gs = sec.optJSONArray("guides")
                    if (gs != null) for (gi in 0 until gs.length()) {
                        val g = gs.getJSONObject(gi)
                        // The guidance text is preferred, and the name is the fallback; a guide
                        // with neither is skipped.
                        val text = g.optString("guidance").ifBlank { g.optString("name") }
                        if (text.isBlank()) continue
                        guides += Guide(g.getDouble("y"), g.getDouble("x"), text,
                            g.optInt("type", 0), g.optInt("distance", 0))
                    }
                }
                // Four numbers make one vertex pair, the minimum that seg, at and railOf need for
                // a segment.
                if (pts.size < 4) { main.post { cb(null, "경로 좌표가 비었습니다") }; return@execute }
                val route = Route(
                    pts.toDoubleArray(),
                    ptState.toByteArray(), ptSpeed.toByteArray(),
                    guides,
                    summary.optInt("distance"), summary.optInt("duration"),
                    from, to, vias,
                )
                Log.w(TAG, "경로: ${route.distanceM/1000}km ${route.durationSec/60}분, 점 ${route.size}개, 안내 ${guides.size}개")
                // 경로 주변 타일을 미리 받아둔다
                MapTiles.prefetchRoute(context, route.pts)
                main.post { cb(route, null) }
            }.onFailure {
                Log.w(TAG, "경로 실패: $it"); main.post { cb(null, describe(it)) }
            }
        }
    }

    // ── 안내 제어 ────────────────────────────────────────────────────────────
    // ctx 가 있으면 최근 목적지 기록과 음성 미리받기를 한다
    fun start(route: Route) = start(route, null)
    fun start(route: Route, ctx: Context? = null) {
        // Resetting offSince and rerouting keeps deviation timing from a previous route out of the
        // new one.
        active = route; offSince = 0L; rerouting = false
        // 최근 목적지 기록
        if (ctx != null) try { NavPlaces(ctx).visited(route.dest) } catch (e: Throwable) {
            Log.w(TAG, "장부 기록 실패: $e") }
        // 안내 음성을 미리 받아둔다
        if (ctx != null) NavVoice.preload(ctx)
        // 첫 진행 상태 — 출발 안내는 건너뛴다
        val first = route.guides.firstOrNull { it.type != GUIDE_START && it.text != "출발지" }
        // The initial state assumes the car sits at vertex 0, with the server's full distance and
        // duration and no measured deviation.
        progress = Progress(route, 0, route.distanceM, route.durationSec, first, 0, offRouteM = 0)
        fire(progress)
        Log.w(TAG, "안내 시작 → ${route.dest.name}")
    }

    /**
     * Listeners get null, which is how observers tell that guidance ended.
     */
    fun stop() { active = null; progress = null; offSince = 0L; rerouting = false; fire(null);Log.w(TAG, "안내 종료") }

    // ctx 가 있으면 음성안내, 도착 판정, 경로 이탈 재탐색까지 한다
    fun onLocation(l: Location) { onLocation(null, l) }
    fun onLocation(ctx: Context?, l: Location) {
        // Fixes are ignored while no route is active.
        val r = active ?: return
        // 가장 가까운 vertex
        var bestI = 0; var bestD = Double.MAX_VALUE
        for (i in 0 until r.size) {
            val d = dist(l.latitude, l.longitude, r.lat(i), r.lon(i))
            if (d < bestD) { bestD = d; bestI = i }
        }
        // Remaining distance is the polyline length from the nearest vertex to the end, not
        // measured from the car's exact position.
        val remain = run {
            var m = 0.0
            for (i in bestI until r.size - 1) m += dist(r.lat(i), r.lon(i), r.lat(i + 1), r.lon(i + 1))
            m
        }
        // 잔여시간은 잔여거리 비례
        val frac = if (r.distanceM > 0) (remain / r.distanceM).coerceIn(0.0, 1.0) else 0.0
        // 다음 안내점 찾기 — 이미 지나온 안내점은 건너뛴다
        var next: Guide? = null; var nextD = 0
        var after: Guide? = null; var afterD = 0
        // A guide counts as passed when its nearest vertex lies behind bestI. The first remaining
        // guide becomes next and the second becomes after. Their distances are straight-line
        // distances from the car, not distances along the route.
        for (g in r.guides) {
            if (g.type == GUIDE_START || g.text == "출발지") continue
            if (nearestIdx(r, g.lat, g.lon) < bestI) continue
            if (next == null) { next = g; nextD = dist(l.latitude, l.longitude, g.lat, g.lon).toInt() }
            else { after = g; afterD = dist(l.latitude, l.longitude, g.lat, g.lon).toInt(); break }
        }
        val p = Progress(
            route = r, onIdx = bestI, remainM = remain.toInt(),
            remainSec = (r.durationSec * frac).toInt(),
            next = next, nextM = nextD, after = after, afterM = afterD, offRouteM = bestD.toInt(),
        )
        progress = p
        fire(p)
        if (ctx != null) NavVoice.onProgress(ctx, p)
        if (ctx != null) {
            // 도착 판정: 도착지 60m 안이고 느리게 움직일 때
            val slow = !l.hasSpeed() || l.speed * 3.6 < 8   // l.speed = 속도(m/s)
            if (p.remainM < ARRIVE_M && slow) {
                Log.w(TAG, "도착 — 안내를 끝낸다 (${r.dest.name})")
                NavVoice.arrived(ctx, r.dest.name)
                stop()
                return
            }
            // Deviation handling is reached only when the car has not arrived.
            maybeReroute(ctx, l, p)
        }
    }

    private const val GUIDE_START = 100   // 출발 안내 유형
    private const val ARRIVE_M = 60       // 도착 판정 반경 m
    /**
     * Mean Earth radius in metres, used by dist.
     */
    private const val R = 6_371_000.0

    /**
     * 경로 이탈이 이어지면 백그라운드 재탐색 → 성공 시 교체.
     * 현재 위치에서 같은 목적지·경유지로 새 경로를 잡는다.
     */
    private fun maybeReroute(ctx: Context, l: Location, p: Progress) {
        val c = DashConfig(ctx)
        if (!c.navReroute || rerouting) return
        // Trace with rerouting enabled: the first fix 70 m or more off sets offSince, fixes within
        // 8 s return, and a fix at 9 s requests a new route unless one was started in the last 20
        // s. Any fix back under 70 m clears the timer.
        val now = System.currentTimeMillis()
        if (p.offRouteM < OFF_ROUTE_M) { offSince = 0L; return }   // 경로 위 복귀
        if (offSince == 0L) { offSince = now; return }             // 이탈 시작
        if (now - offSince < OFF_HOLD_MS) return                   // 잠깐 흔들림 — 기다림
        if (now - lastReroute < REROUTE_GAP_MS) return             // 너무 잦음
        val dest = p.route.dest
        // Setting the flag before the asynchronous request keeps later fixes from starting a
        // second request while this one is pending.
        rerouting = true; lastReroute = now
        Log.w(TAG, "경로 이탈 ${p.offRouteM}m — 다시 찾는다 → ${dest.name}")
        // Stops whose nearest vertex lies behind the car's were already passed and are not sent again.
        val vias = p.route.vias.filter { nearestIdx(p.route, it.lat, it.lon) >= p.onIdx }
        // The new route starts at the current fix with the same destination, so the new Route
        // keeps the remaining stops in vias.
        route(ctx, Place("현재 위치", "", l.latitude, l.longitude), dest, vias) { r, err ->
            // Guidance stopped, arrived or replaced meanwhile: the new route is dropped.
            if (active !== p.route) return@route
            // The flag is cleared only when this route is still active, before the result is
            // checked.
            rerouting = false
            if (r == null) { Log.w(TAG, "재탐색 실패: $err"); return@route }
            offSince = 0L
            // start is called without a context, so no visit is recorded; the voice preload
            // follows separately below.
            start(r)                         // 새 경로로 교체 + 상태/렌더 갱신
            NavVoice.stop()                  // 이전 경로용 안내 끊기고
            NavVoice.preload(ctx)            // 새 경로 안내를 다시 데운다
        }
    }

    /** 경로 위에 투영한 점의 누적거리(m) */
    fun railOf(r: Route, lat: Double, lon: Double): Double {
        if (r.size < 2) return 0.0
        // Local flat projection in metres centred on the query point. The longitude scale shrinks
        // with cos(lat), so the point becomes the origin and a and b are the segment ends.
        val kx = 111_320.0 * Math.cos(Math.toRadians(lat)); val ky = 110_540.0
        var best = Double.MAX_VALUE; var rail = 0.0
        for (i in 0 until r.size - 1) {
            val ax = (r.lon(i) - lon) * kx; val ay = (r.lat(i) - lat) * ky
            val bx = (r.lon(i + 1) - lon) * kx; val by = (r.lat(i + 1) - lat) * ky
            val vx = bx - ax; val vy = by - ay
            val len2 = vx * vx + vy * vy
            // t is the clamped parameter of the closest point on segment a–b to the origin; 0 is
            // used for a zero-length segment.
            val t = if (len2 <= 0) 0.0 else (-(ax * vx + ay * vy) / len2).coerceIn(0.0, 1.0)
            val dx = ax + vx * t; val dy = ay + vy * t
            val d = dx * dx + dy * dy
            // Squared distances are compared, which gives the same order as distances without the
            // square root. For t = 0.4 with cum[i]=100 and cum[i+1]=200, the result is 140.
            if (d < best) { best = d; rail = r.cum[i] + (r.cum[i + 1] - r.cum[i]) * t }
        }
        return rail
    }
    /**
     * On ties the lowest index wins; an empty route yields 0.
     */
    private fun nearestIdx(r: Route, lat: Double, lon: Double): Int {
        var bi = 0; var bd = Double.MAX_VALUE
        for (i in 0 until r.size) { val d = dist(lat, lon, r.lat(i), r.lon(i)); if (d < bd) { bd = d; bi = i } }
        return bi
    }

    /**
     * Haversine great-circle distance in metres; the atan2 form stays stable for nearly identical
     * points.
     */
    fun dist(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLa = Math.toRadians(lat2 - lat1); val dLo = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLa / 2).let { it * it } +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLo / 2).let { it * it }
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    // ── 공통 ─────────────────────────────────────────────────────────────────
    fun km(m: Int) = if (m >= 1000) "%.1f km".format(m / 1000.0) else "$m m"
    /**
     * Adds sec to the current local time and formats the arrival as a 24-hour HH:MM string.
     */
    fun eta(sec: Int): String {
        val c = Calendar.getInstance().apply { add(Calendar.SECOND, sec) }
        return "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }
    /**
     * Truncates to whole minutes and clamps negatives to 0; for example, 3725 s becomes 62
     * minutes, shown as 1 hour 2 minutes.
     */
    fun min(sec: Int): String {
        val m = (sec.coerceAtLeast(0) / 60)
        return if (m >= 60) "${m/60}시간 ${m%60}분" else "${m}분"
    }

    /**
     * Connection timeout is 8 s and read timeout 12 s. Every path ends by disconnecting in the
     * finally block.
     */
    private fun get(url: String, key: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 12000
        c.setRequestProperty("Authorization", "KakaoAK $key")
        try {
            if (c.responseCode != 200) {
                // Up to 160 characters of the error body go into the message after "HTTP <code>",
                // and describe matches on that prefix.
                val body = runCatching { c.errorStream?.readBytes()?.toString(Charsets.UTF_8)?.take(160) }.getOrNull()
                throw IOException("HTTP ${c.responseCode} ${body ?: ""}".trim())
            }
            return c.inputStream.readBytes().toString(Charsets.UTF_8)
        } finally { c.disconnect() }
    }

    /**
     * Checks run in order. A message holding OPEN_MAP_AND_LOCAL gets its own text before the
     * generic 403 branch. Any other failure falls back to its message, or to the exception class
     * name.
     */
    private fun describe(t: Throwable) = when {
        t.message?.startsWith("HTTP 401") == true -> "카카오 키가 거부됐습니다 — REST API 키가 맞는지 확인하세요"
        // 카카오맵 제품이 꺼진 키의 응답
        t.message?.contains("OPEN_MAP_AND_LOCAL") == true -> "카카오 개발자 사이트에서 이 앱의 「카카오맵」을 켜세요 (제품 설정 › 카카오맵 ON). 검색만 막혀 있습니다"
        t.message?.startsWith("HTTP 403") == true -> "이 키로는 권한이 없습니다 — 카카오 개발자 사이트에서 카카오맵을 켰는지 확인하세요"
        t.message?.startsWith("HTTP 429") == true -> "오늘 무료 사용량을 넘었습니다"
        t is UnknownHostException -> "인터넷 연결 없음"
        else -> t.message ?: t.javaClass.simpleName
    }
}
