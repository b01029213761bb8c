package local

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the weather services: Open-Meteo's /v1/forecast (current and daily values of the
 * place nearest the requested latitude/longitude) and the KMA village forecast at both portals
 * (apihub.kma.go.kr with authKey, apis.data.go.kr with serviceKey: getUltraSrtNcst and
 * getVilageFcst for the requested nx/ny), answering from stubs/weather.json. A key that the data
 * file does not list gets the portal's "result" rejection; a grid with no place gets NO_DATA.
 */
object WeatherStub : HttpHandler {
    private val data by lazy { JSONObject(Web.data("weather.json")) }
    private val places get() = data.getJSONArray("places").let { a -> List(a.length()) { a.getJSONObject(it) } }

    override fun handle(x: HttpExchange) {
        val q = Web.query(x)
        val path = x.requestURI.path
        when {
            path.endsWith("/v1/forecast") -> openMeteo(x, q["latitude"]!!.toDouble(), q["longitude"]!!.toDouble())
            "VilageFcstInfoService_2.0" in path -> kma(x, path.substringAfterLast('/'), q)
            else -> Web.reply(x, 404, "{}")
        }
    }

    private fun openMeteo(x: HttpExchange, lat: Double, lon: Double) {
        val p = places.minByOrNull { (it.getDouble("lat") - lat).let { d -> d * d } + (it.getDouble("lon") - lon).let { d -> d * d } }!!
        val o = p.getJSONObject("openMeteo")
        // precipitation is always 0, and each daily array holds one day, where Open-Meteo returns
        // seven by default; the requested variables are not read.
        Web.reply(x, 200, JSONObject()
            .put("latitude", lat).put("longitude", lon)
            .put("current", JSONObject().put("temperature_2m", o.getDouble("temp")).put("precipitation", 0).put("weather_code", o.getInt("code")))
            .put("daily", JSONObject().put("temperature_2m_max", JSONArray().put(o.getDouble("max")))
                .put("temperature_2m_min", JSONArray().put(o.getDouble("min")))
                .put("precipitation_probability_max", JSONArray().put(o.getInt("pop"))))
            .toString())
    }

    private fun kma(x: HttpExchange, op: String, q: Map<String, String>) {
        val raw = x.requestURI.rawQuery.split("&").firstOrNull { it.startsWith("authKey=") || it.startsWith("serviceKey=") }?.substringAfter("=")
        val keys = data.getJSONArray("kmaKeys").let { a -> List(a.length()) { a.getString(it) } }
        if (raw == null || (raw !in keys && java.net.URLDecoder.decode(raw, "UTF-8") !in keys)) {
            return Web.reply(x, 200, JSONObject().put("result", JSONObject().put("status", 401).put("message", "등록되지 않은 인증키")).toString())
        }
        val p = places.firstOrNull { it.getInt("nx") == q["nx"]?.toInt() && it.getInt("ny") == q["ny"]?.toInt() }
        val header = JSONObject().put("resultCode", if (p == null) "03" else "00").put("resultMsg", if (p == null) "NO_DATA" else "NORMAL_SERVICE")
        val items = JSONArray()
        if (p != null) {
            val k = p.getJSONObject("kma")
            val (cats, field) = if (op == "getUltraSrtNcst") listOf("T1H", "PTY") to "obsrValue" else listOf("TMP", "SKY", "PTY", "POP", "TMN", "TMX") to "fcstValue"
            // One item per category, with no fcstDate or fcstTime and no paging, unlike the KMA,
            // which returns a row per forecast hour.
            for (c in cats) items.put(JSONObject().put("baseDate", q["base_date"]).put("baseTime", q["base_time"])
                .put("category", c).put(field, k.getString(c)).put("nx", p.getInt("nx")).put("ny", p.getInt("ny")))
        }
        Web.reply(x, 200, JSONObject().put("response", JSONObject().put("header", header)
            .put("body", JSONObject().put("dataType", "JSON").put("items", JSONObject().put("item", items)).put("totalCount", items.length()))).toString())
    }
}
