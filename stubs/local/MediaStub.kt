package local

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the radio and TV stream services, answering from stubs/streams.json: the radio
 * relay radio.bsod.kr (/stream?stn=&ch= redirects to a .pls or .m3u playlist that names the stream),
 * KBS's live channel API (channel_item[0].service_url), Naver's playback API (media[0].path), MBN's
 * stream auth (the stream address as text), redirects for the direct channel addresses, and the
 * streams themselves (a few bytes under /live/; the player is the host's).
 */
object MediaStub : HttpHandler {
    private val data by lazy { JSONObject(Web.data("streams.json")) }

    override fun handle(x: HttpExchange) {
        val host = x.requestURI.path.split("/")[1]
        val path = x.requestURI.path.removePrefix("/$host")
        val q = Web.query(x)
        val direct = data.getJSONObject("direct").optString("https://$host$path", "")
        when {
            direct.isNotEmpty() -> redirect(x, direct)
            path.startsWith("/live/") -> Web.reply(x, 200, ByteArray(64), "application/octet-stream")
            host == "radio.bsod.kr" && path == "/stream" -> {
                val s = data.getJSONObject("radio").optJSONObject("${q["stn"]}/${q["ch"]}") ?: return Web.reply(x, 404, "no such station")
                redirect(x, "/list/${q["stn"]}_${q["ch"]}.${s.getString("list")}")
            }
            host == "radio.bsod.kr" && path.startsWith("/list/") -> {
                val key = path.substringAfter("/list/").substringBeforeLast(".").replace("_", "/")
                val s = data.getJSONObject("radio").optJSONObject(key) ?: return Web.reply(x, 404, "")
                Web.reply(x, 200, if (path.endsWith(".pls")) "[playlist]\nNumberOfEntries=1\nFile1=${s.getString("stream")}\n"
                    else "#EXTM3U\n#EXTINF:-1,$key\n${s.getString("stream")}\n")
            }
            host == "cfpwwwapi.kbs.co.kr" -> {
                val url = data.getJSONObject("kbs").optString(path.substringAfterLast("/"), "")
                if (url.isEmpty()) Web.reply(x, 404, "{}")
                else Web.reply(x, 200, JSONObject().put("channel_item", JSONArray().put(JSONObject().put("service_url", url))).toString())
            }
            host == "api.tv.naver.com" -> {
                val url = data.getJSONObject("naver").optString(q["liveId"].orEmpty(), "")
                if (url.isEmpty()) Web.reply(x, 404, "{}")
                else Web.reply(x, 200, JSONObject().put("media", JSONArray().put(JSONObject().put("path", url))).toString())
            }
            host == "www.mbn.co.kr" -> Web.reply(x, 200, data.getString("mbn").toByteArray(), "text/plain")
            else -> Web.reply(x, 404, "")
        }
    }

    private fun redirect(x: HttpExchange, to: String) {
        x.responseHeaders.add("Location", to)
        x.sendResponseHeaders(302, -1); x.close()
    }
}
