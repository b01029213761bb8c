package com.torvinor.launcher

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * 날씨 조회. 위치는 [VehicleData] 의 마지막 GPS 위치를 쓰고, 기상청 격자가 바뀌었거나
 * 갱신 주기(20분)가 지났을 때만 새로 당긴다.
 *
 * 기상청 키가 있으면 동네예보(초단기실황 + 단기예보)를 격자로, 없으면 Open-Meteo 를 좌표로 부른다.
 * 기상청 호출은 키 형태에 따라 포털과 key 파라미터 이름이 갈린다:
 *
 *  • a) 40자 미만이고 %·+ 가 없는 키 — apihub 로 authKey=
 *  • b) 그 외 — 공공데이터포털 게이트웨이로 serviceKey=
 *       (% 가 들어 있으면 이미 인코딩된 것으로 보고 그대로 넣는다)
 *
 * 흐름: 시작 시 저장값 복원 → tick 마다 GPS 격자 변화/주기 확인 → 새로 당겨 [now] + 저장.
 * 실패해도 직전 값(저장본)이 남고, 3분 뒤 다시 시도한다.
 */
object Weather {

    private const val TAG = "BeetleWeather"

    /** 공공데이터포털 동네예보 서비스 베이스 (serviceKey). */
    private const val GOV = "https://apis.data.go.kr/1360000/VilageFcstInfoService_2.0"
    /** 기상청 API 허브 동네예보 서비스 베이스 (authKey). */
    private const val HUB = "https://apihub.kma.go.kr/api/typ02/openApi/VilageFcstInfoService_2.0"
    private const val EVERY_MS = 20 * 60 * 1000L    // 성공 후 다음 갱신까지 20분
    private const val RETRY_MS = 3 * 60 * 1000L     // 실패 후 재시도까지 3분

    @Volatile var now: Now? = null; private set

    @Volatile private var busy = false
    @Volatile private var nextAt = 0L
    private var lastGrid: Pair<Int, Int>? = null

    /** 예보 묶음 — [label]/[icon] 은 UI 용 한 줄 요약. */
    data class Now(
        val tempC: Double?,     // 기온 (T1H/TMP)
        val sky: Int?,          // 하늘 SKY(1 맑음 3 구름많음 4 흐림)
        val pty: Int?,          // 강수 PTY(0 없음 1 비 2 비/눈 3 눈 4 소나기 5 빗방울 6 진눈깨비 7 눈날림)
        val pop: Int?,          // 강수확률 POP(%)
        val tmn: Double?,       // 일 최저 TMN
        val tmx: Double?,       // 일 최고 TMX
        val at: Long,           // 갱신 epoch ms
        /** Open-Meteo 의 WMO 날씨 코드 (기상청 조회면 null). 안개(45/48)/뇌우(95+)처럼
         *  SKY/PTY 로 나뉘지 않는 날씨를 라벨/아이콘에 살린다. */
        val wmo: Int? = null,
    ) {
        /** 한국어 한 단어 요약 ("맑음"/"구름많음"/"비"/"눈"/"안개"/"소나기"/"뇌우"/""). */
        val label: String get() = when {
            // Thunder comes first, as in icon, since its code also carries rain PTY. Any other PTY
            // above 0 wins over the fog codes.
            wmo != null && wmo >= 95 -> "뇌우"
            pty != null && pty > 0 -> when (pty) { 1 -> "비"; 2 -> "비/눈"; 3 -> "눈"; 4 -> "소나기"; 5 -> "빗방울"; 6 -> "진눈깨비"; 7 -> "눈날림"; else -> "비" }
            wmo == 45 || wmo == 48 -> "안개"
            sky == 1 -> "맑음"
            sky == 3 -> "구름많음"
            sky == 4 -> "흐림"
            else -> ""
        }
        /** 아이콘 키 (sun/cloudy/overcast/rain/snow/fog/thunder/temp). */
        val icon: String get() = when {
            wmo == 45 || wmo == 48 -> "fog"
            wmo != null && wmo >= 95 -> "thunder"
            pty == 3 || pty == 7 -> "snow"
            pty != null && pty > 0 -> "rain"
            sky == 1 -> "sun"
            sky == 3 -> "cloudy"
            sky == 4 -> "overcast"
            else -> "temp"
        }
    }

    fun restore(ctx: Context) {
        // An existing value is newer than the stored one, so restore never overwrites it.
        if (now != null) return
        val s = prefs(ctx).getString("last", null) ?: return
        try {
            val o = JSONObject(s)
            now = Now(o.readDouble("t"), o.readInt("sky"),
                o.readInt("pty"), o.readInt("pop"), o.readDouble("tmn"),
                o.readDouble("tmx"), o.optLong("at"), o.readInt("wmo"))
        } catch (e: Throwable) { Log.w(TAG, "저장값 읽기 실패: $e") }
    }

    private fun JSONObject.readDouble(k: String): Double? = if (isNull(k)) null else getDouble(k)
    private fun JSONObject.readInt(k: String): Int? = if (isNull(k)) null else getInt(k)
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("weather", Context.MODE_PRIVATE)
    private fun save(ctx: Context, n: Now) {
        try { prefs(ctx).edit().putString("last", JSONObject().apply {
            // Storing JSONObject.NULL keeps each key present, and readDouble/readInt turn it back
            // into null.
            put("t", n.tempC ?: JSONObject.NULL); put("sky", n.sky ?: JSONObject.NULL)
            put("pty", n.pty ?: JSONObject.NULL); put("pop", n.pop ?: JSONObject.NULL)
            put("tmn", n.tmn ?: JSONObject.NULL); put("tmx", n.tmx ?: JSONObject.NULL)
            put("at", n.at); put("wmo", n.wmo ?: JSONObject.NULL)
        }.toString()).apply() } catch (e: Throwable) { Log.w(TAG, "저장 실패: $e") }
    }

    /** 격자가 바뀌었거나 다음 갱신 시각이 지났으면 백그라운드로 당긴다. 호출은 바로 돌아온다. */
    fun tick(ctx: Context) {
        val app = ctx.applicationContext
        if (busy) return
        val nowMs = System.currentTimeMillis()
        val loc = VehicleData.lastLocation ?: return     // GPS 위치 없으면 건너뜀
        val g = grid(loc.latitude, loc.longitude)
        // lastGrid is the grid of the last attempt, so the first call depends on nextAt = 0 alone.
        // Once it is set, a grid change bypasses both the 20-minute and the 3-minute wait; a failed
        // fetch in the new grid then waits its 3 minutes.
        val moved = lastGrid != null && lastGrid != g
        if (!moved && nowMs < nextAt) return
        // 키 없으면 Open-Meteo 좌표 호출, 키가 있으면 기상청 격자 호출.
        val key = DashConfig(app).kmaKey
        busy = true; lastGrid = g
        Thread({
            try {
                val n = if (key.isBlank()) openMeteo(loc.latitude, loc.longitude) else fetch(key, g.first, g.second)
                if (n != null) {
                    // now and the saved copy change together and only on success. A failure leaves
                    // the previous value in place.
                    now = n; save(app, n)
                    nextAt = System.currentTimeMillis() + EVERY_MS
                    Log.w(TAG, "날씨 ${n.tempC}° ${n.label} (격자 ${g.first},${g.second})")
                } else nextAt = System.currentTimeMillis() + RETRY_MS   // 실패면 곧 재시도
            } catch (e: Throwable) {
                Log.w(TAG, "날씨 실패: $e")
                nextAt = System.currentTimeMillis() + RETRY_MS
            } finally { busy = false }
        }, "weather").start()
    }

    /** Open-Meteo 무료 예보 — 현재 기온/날씨 코드와 오늘 최저·최고·강수확률을 받는다.
     *  timezone 은 Asia/Seoul 로 고정. */
    private fun openMeteo(lat: Double, lon: Double): Now? {
        val u = "https://api.open-meteo.com/v1/forecast" +
            "?latitude=%.4f&longitude=%.4f".format(Locale.US, lat, lon) +
            "&current=temperature_2m,precipitation,weather_code" +
            "&daily=temperature_2m_max,temperature_2m_min,precipitation_probability_max" +
            "&timezone=Asia%2FSeoul&forecast_days=1"
        val conn = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 15000
        }
        // A non-2xx status throws, so tick's catch applies the 3-minute retry. A body without
        // "current" returns null and gets the same retry.
        if (conn.responseCode !in 200..299)
            throw java.io.IOException("HTTP ${conn.responseCode}")
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val o = JSONObject(body)
        val cur = o.optJSONObject("current") ?: return null
        val daily = o.optJSONObject("daily")
        // -1 marks a missing weather_code. It maps to null SKY/PTY and a null wmo.
        val (sky, pty) = wmo(cur.optInt("weather_code", -1))
        return Now(
            tempC = if (cur.isNull("temperature_2m")) null else cur.getDouble("temperature_2m"),
            sky = sky, pty = pty,
            pop = daily?.firstInt("precipitation_probability_max"),
            tmn = daily?.firstDouble("temperature_2m_min"),
            tmx = daily?.firstDouble("temperature_2m_max"),
            at = System.currentTimeMillis(),
            wmo = cur.optInt("weather_code", -1).takeIf { it >= 0 },
        )
    }
    private fun JSONObject.firstInt(k: String): Int? =
        optJSONArray(k)?.let { if (it.length() > 0 && !it.isNull(0)) it.getInt(0) else null }
    private fun JSONObject.firstDouble(k: String): Double? =
        optJSONArray(k)?.let { if (it.length() > 0 && !it.isNull(0)) it.getDouble(0) else null }
    /** WMO 날씨 코드 → (SKY, PTY) 근사 매핑. 라벨/아이콘용이라 근사로 충분. */
    private fun wmo(code: Int): Pair<Int?, Int?> = when (code) {
        0, 1 -> 1 to 0              // 맑음/대체로 맑음
        2 -> 3 to 0                 // 부분 구름
        // Fog keeps SKY 4. The fog label and icon come from wmo, not from SKY.
        3, 45, 48 -> 4 to 0         // 흐림/안개
        51, 53, 55 -> 4 to 5        // 이슬비
        56, 57 -> 4 to 2            // 어는 이슬비
        61, 63, 65 -> 4 to 1        // 비
        66, 67 -> 4 to 2            // 어는 비
        71, 73, 75, 77 -> 4 to 3    // 눈
        80, 81, 82 -> 4 to 4        // 소나기
        85, 86 -> 4 to 3             // 눈 소나기
        95, 96, 99 -> 4 to 1         // 뇌우 → 비
        else -> null to null
    }

    /** null = 이번엔 못 얻음(거부/장애/데이터 없음). 호출자가 직전 값 유지 + 재시도. */
    private fun fetch(key: String, nx: Int, ny: Int): Now? {
        val (d1, t1) = ncstBase()
        val ncst = call("getUltraSrtNcst", key, nx, ny, d1, t1, rows = 100)
            ?.associate { it.first to it.second } ?: emptyMap()
        val (d2, t2) = fcstBase()
        // TMP/SKY/PTY 는 fcst 가 보완(초단기실황엔 SKY 없음). 같은 항목은 처음 나온 값만 쓴다.
        val fcst = HashMap<String, String>()
        // A category repeats once per forecast time. Keeping the first one seen stops later hours
        // from overwriting it.
        call("getVilageFcst", key, nx, ny, d2, t2, rows = 300).orEmpty()
            .forEach { (k, v) -> if (!fcst.containsKey(k)) fcst[k] = v }
        val tempC = ncst["T1H"]?.toDoubleOrNull() ?: fcst["TMP"]?.toDoubleOrNull()
        // This counts as failure only when neither a temperature nor a SKY value came back. Any
        // other field may be null.
        if (tempC == null && fcst["SKY"] == null) return null
        return Now(
            tempC = tempC,
            sky = fcst["SKY"]?.toIntOrNull(),
            pty = ncst["PTY"]?.toIntOrNull() ?: fcst["PTY"]?.toIntOrNull(),   // 초단기실황 0 이면 실제 무강수
            pop = fcst["POP"]?.toIntOrNull(),
            tmn = fcst["TMN"]?.toDoubleOrNull(),
            tmx = fcst["TMX"]?.toDoubleOrNull(),
            at = System.currentTimeMillis(),
        )
    }

    /** 키 형태로 포털을 고른다 — 40자 미만이고 %·+ 가 없으면 apihub (authKey),
     *  그 외는 공공데이터포털 (serviceKey). */
    private fun portal(key: String): Pair<String, String> =
        if (key.length < 40 && '%' !in key && '+' !in key)
            HUB to "authKey" else GOV to "serviceKey"

    private fun call(
        op: String, key: String, nx: Int, ny: Int, d: String, t: String, rows: Int,
    ): List<Pair<String, String>>? {
        val (base, keyParam) = portal(key)
        // 이미 인코딩된 키(% 포함)는 그대로, 아니면 한 번 인코딩.
        val k = if ('%' in key) key else URLEncoder.encode(key, "UTF-8")
        val u = "$base/$op?$keyParam=$k&pageNo=1&numOfRows=$rows&dataType=JSON" +
            "&base_date=$d&base_time=$t&nx=$nx&ny=$ny"
        val conn = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("User-Agent", "BeetleLauncher")
        }
        val body = try {
            // Returning here still runs the finally block, so the connection is always
            // disconnected.
            if (conn.responseCode != 200) { Log.w(TAG, "$op HTTP ${conn.responseCode}"); return null }
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally { try { conn.disconnect() } catch (_: Throwable) {} }
        // JSON 이 아닌 응답(오류 페이지 등)은 데이터 아님.
        if (!body.trimStart().startsWith("{")) {
            Log.w(TAG, "$op 응답이 JSON 이 아닙니다: ${body.take(200)}")
            return null
        }
        val root = JSONObject(body)
        // {"result":{...}} 는 거부 응답.
        root.optJSONObject("result")?.let { r ->
            Log.w(TAG, "$op 거부: ${r.optInt("status")} ${r.optString("message")}")
            return null
        }
        val response = root.optJSONObject("response") ?: return null
        val code = response.optJSONObject("header")?.optString("resultCode")
        // Only "00" is success. A missing header gives a null code, which is treated as failure
        // too.
        if (code != "00") {
            Log.w(TAG, "$op resultCode=$code ${response.optJSONObject("header")?.optString("resultMsg")}")
            return null
        }
        val items = response.optJSONObject("body")?.optJSONObject("items")?.optJSONArray("item")
            ?: return null
        // (category, 값) — 실황은 obsrValue, 예보는 fcstValue. 빈 항목은 뺀다.
        return List(items.length()) { i ->
            val it = items.optJSONObject(i) ?: return@List null
            val cat = it.optString("category").ifBlank { return@List null }
            // Observation items carry obsrValue and forecast items carry fcstValue. The first
            // non-blank of the two is used, and an item with neither is dropped by the
            // filterNotNull below.
            val value = it.optString("obsrValue").ifBlank { it.optString("fcstValue") }
                .ifBlank { return@List null }
            cat to value
        }.filterNotNull()
    }

    // ── 기상청 발표 시각(base_date/base_time) ──────────────────────────────

    private fun ymd(c: Calendar): String = "%04d%02d%02d".format(
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

    /** 초단기실황 — 매시 정시 발표, 45분에 호출 가능. */
    private fun ncstBase(): Pair<String, String> {
        val c = Calendar.getInstance()
        // Before minute 45 the current hour is not yet available. Calendar carries the date back,
        // so 00:30 gives the previous day at 2300.
        if (c.get(Calendar.MINUTE) < 45) c.add(Calendar.HOUR_OF_DAY, -1)
        return ymd(c) to "%02d00".format(c.get(Calendar.HOUR_OF_DAY))
    }

    /** 동네예보 — 02/05/08/11/14/17/20/23시 발표. 15분 여유를 두고 가장 최근 발표 시각을 고른다. */
    private fun fcstBase(): Pair<String, String> {
        val c = Calendar.getInstance()
        // Step back 15 minutes before choosing, so a forecast issued moments ago is not requested
        // too early. Example: 14:10 becomes 13:55, h = 13, and the base is 1100.
        c.add(Calendar.MINUTE, -15)
        val h = c.get(Calendar.HOUR_OF_DAY)
        val base = listOf(23, 20, 17, 14, 11, 8, 5, 2).firstOrNull { it <= h }
        // Before 02:15 no forecast from today qualifies, so the 2300 run of the previous day is
        // used.
        if (base == null) { c.add(Calendar.DAY_OF_MONTH, -1); return ymd(c) to "2300" }
        return ymd(c) to "%02d00".format(base)
    }

    // ── 위경도 → 기상청 격자(LCC 투영) ──────────────────

    fun grid(lat: Double, lon: Double): Pair<Int, Int> {
        // Constants of the grid's Lambert conformal conic projection: standard parallels at 30°
        // and 60°, origin at 38°N 126°E, placed at grid cell (43, 136). re is in grid-cell units,
        // so ra, ro, x and y are all in cells.
        val re = 6371.00877 / 5.0; val slat1 = Math.PI * 30.0 / 180.0
        val slat2 = Math.PI * 60.0 / 180.0; val olon = Math.PI * 126.0 / 180.0
        val olat = Math.PI * 38.0 / 180.0; val xo = 43.0; val yo = 136.0
        val sn = (Math.tan(Math.PI * 0.25 + slat2 * 0.5) / Math.tan(Math.PI * 0.25 + slat1 * 0.5))
            .let { Math.log(Math.cos(slat1) / Math.cos(slat2)) / Math.log(it) }
        val sf = Math.tan(Math.PI * 0.25 + slat1 * 0.5).let {
            Math.pow(it, sn) * Math.cos(slat1) / sn }
        val ro = re * sf / Math.pow(Math.tan(Math.PI * 0.25 + olat * 0.5), sn)
        val ra = re * sf / Math.pow(Math.tan(Math.PI * 0.25 + lat * Math.PI / 180.0 * 0.5), sn)
        var theta = lon * Math.PI / 180.0 - olon
        // Wrap the longitude offset into [-π, π] so a point across the antimeridian still gets a
        // short angle.
        if (theta > Math.PI) theta -= 2.0 * Math.PI
        if (theta < -Math.PI) theta += 2.0 * Math.PI
        theta *= sn
        // floor(v + 0.5) rounds half up. Plain toInt() would truncate toward zero and shift every
        // cell by up to one.
        return Math.floor(ra * Math.sin(theta) + xo + 0.5).toInt() to
            Math.floor(ro - ra * Math.cos(theta) + yo + 0.5).toInt()
    }
}
