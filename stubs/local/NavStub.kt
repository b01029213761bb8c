package local

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for Kakao's keyword search (dapi.kakao.com /v2/local/search/keyword.json: the places of
 * stubs/places.json whose name holds the query) and Kakao Mobility's directions
 * (apis-navi.kakaomobility.com /v1/directions: a computed route along straight legs from the
 * origin through the waypoints to the destination, a vertex every ~40 m, a guide at each leg's end
 * and the arrival, a result_code error when the ends are the same point). A key that
 * places.json does not list gets HTTP 401.
 */
object NavStub : HttpHandler {
    private val data by lazy { JSONObject(Web.data("places.json")) }
    private const val R = 6_371_000.0
    private const val KMH = 40.0

    override fun handle(x: HttpExchange) {
        val key = x.requestHeaders.getFirst("Authorization")?.removePrefix("KakaoAK ")
        val keys = data.getJSONArray("keys").let { a -> List(a.length()) { a.getString(it) } }
        if (key !in keys) return Web.reply(x, 401, """{"errorType":"AccessDeniedError","message":"wrong appKey"}""")
        val q = Web.query(x)
        when {
            x.requestURI.path.endsWith("/search/keyword.json") -> search(x, q["query"].orEmpty())
            x.requestURI.path.endsWith("/v1/directions") -> directions(x, q)
            else -> Web.reply(x, 404, "{}")
        }
    }

    private fun search(x: HttpExchange, query: String) {
        val places = data.getJSONArray("places")
        val docs = JSONArray()
        val want = query.replace(" ", "")
        for (i in 0 until places.length()) {
            val p = places.getJSONObject(i)
            // Matches a name substring with spaces removed and returns every hit at once; Kakao's
            // page, size, position and sort parameters are not read, and an empty query gives no
            // documents.
            if (want.isEmpty() || !p.getString("name").replace(" ", "").contains(want)) continue
            docs.put(JSONObject().put("id", "$i").put("place_name", p.getString("name")).put("address_name", p.getString("address"))
                .put("road_address_name", p.getString("road")).put("category_group_code", p.getString("code"))
                .put("category_name", p.getString("category")).put("x", p.getDouble("x").toString()).put("y", p.getDouble("y").toString()))
        }
        // meta has only total_count, without Kakao's pageable_count and is_end.
        Web.reply(x, 200, JSONObject().put("documents", docs).put("meta", JSONObject().put("total_count", docs.length())).toString())
    }

    private fun point(s: String) = s.split(",").let { doubleArrayOf(it[0].toDouble(), it[1].toDouble()) }   // x(lon), y(lat)

    private fun directions(x: HttpExchange, q: Map<String, String>) {
        val stops = listOf(point(q["origin"]!!)) + (q["waypoints"]?.split("|")?.filter { it.isNotBlank() }?.map(::point) ?: emptyList()) +
            listOf(point(q["destination"]!!))
        val route = JSONObject()
        val total = (0 until stops.size - 1).sumOf { dist(stops[it], stops[it + 1]) }
        if (total < 5) {
            route.put("result_code", 104).put("result_msg", "출발지와 도착지가 5 m 이내로 설정된 경우 경로를 탐색할 수 없음")
            return Web.reply(x, 200, JSONObject().put("routes", JSONArray().put(route)).toString())
        }
        val sections = JSONArray()
        for (i in 0 until stops.size - 1) {
            val a = stops[i]; val b = stops[i + 1]; val d = dist(a, b)
            val n = maxOf(1, (d / 40).toInt())
            val v = JSONArray()
            for (k in 0..n) v.put(a[0] + (b[0] - a[0]) * k / n).put(a[1] + (b[1] - a[1]) * k / n)
            val last = i == stops.size - 2
            // 다음 구간으로 꺾는 방향: 진행 방위의 차이
            val (type, text) = if (last) 101 to "목적지" else turn(bearing(a, b), bearing(b, stops[i + 2]))
            val guides = JSONArray()
            if (i == 0) guides.put(guide(a, 100, "출발지", 0))
            guides.put(guide(b, type, text, d.toInt()))
            // Duration assumes a fixed 40 km/h and traffic_state cycles 4, 3, 2 by leg rather than
            // coming from traffic; each leg is one road named by its number.
            sections.put(JSONObject().put("distance", d.toInt()).put("duration", (d / (KMH / 3.6)).toInt())
                .put("roads", JSONArray().put(JSONObject().put("name", "구간 ${i + 1}").put("distance", d.toInt())
                    .put("traffic_state", 4 - i % 3).put("traffic_speed", KMH).put("vertexes", v)))
                .put("guides", guides))
        }
        route.put("result_code", 0).put("result_msg", "길찾기 성공")
            .put("summary", JSONObject().put("distance", total.toInt()).put("duration", (total / (KMH / 3.6)).toInt()))
            .put("sections", sections)
        Web.reply(x, 200, JSONObject().put("trans_id", "stub").put("routes", JSONArray().put(route)).toString())
    }

    private fun guide(p: DoubleArray, type: Int, text: String, d: Int) =
        JSONObject().put("name", text).put("x", p[0]).put("y", p[1]).put("distance", d).put("type", type).put("guidance", text)

    /**
     * Gives only straight, left or right, split at a 30° bearing change; Kakao's guides have more
     * types.
     */
    private fun turn(inDeg: Double, outDeg: Double): Pair<Int, String> {
        val t = ((outDeg - inDeg + 540) % 360) - 180
        return when {
            t < -30 -> 1 to "좌회전"
            t > 30 -> 2 to "우회전"
            else -> 0 to "직진"
        }
    }

    private fun bearing(a: DoubleArray, b: DoubleArray): Double {
        val p1 = Math.toRadians(a[1]); val p2 = Math.toRadians(b[1]); val dl = Math.toRadians(b[0] - a[0])
        return Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)))
    }

    private fun dist(a: DoubleArray, b: DoubleArray): Double {
        val dLa = Math.toRadians(b[1] - a[1]); val dLo = Math.toRadians(b[0] - a[0])
        val h = Math.sin(dLa / 2).let { it * it } + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.sin(dLo / 2).let { it * it }
        return R * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))
    }
}
