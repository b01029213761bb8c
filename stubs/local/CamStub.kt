package local

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the data.go.kr unmanned traffic camera API (api.data.go.kr
 * /openapi/tn_pubr_public_unmanned_traffic_camera_api): the cameras of stubs/cameras.json, paged by
 * pageNo/numOfRows, in the API's JSON (header.resultCode, body.totalCount, body.items.item[]).
 * A serviceKey that the file does not list gets the API's key error.
 */
object CamStub : HttpHandler {
    private val data by lazy { JSONObject(Web.data("cameras.json")) }

    override fun handle(x: HttpExchange) {
        val q = Web.query(x)
        val keys = data.getJSONArray("keys").let { a -> List(a.length()) { a.getString(it) } }
        if (q["serviceKey"] !in keys) return Web.reply(x, 200,
            JSONObject().put("header", JSONObject().put("resultCode", "30").put("resultMsg", "SERVICE_KEY_IS_NOT_REGISTERED_ERROR")).toString())
        val all = data.getJSONArray("items")
        val rows = q["numOfRows"]?.toIntOrNull() ?: 10; val page = q["pageNo"]?.toIntOrNull() ?: 1
        val items = JSONArray()
        for (i in (page - 1) * rows until minOf(all.length(), page * rows)) items.put(all.getJSONObject(i))
        Web.reply(x, 200, JSONObject()
            .put("header", JSONObject().put("resultCode", "00").put("resultMsg", "NORMAL_SERVICE"))
            .put("body", JSONObject().put("items", JSONObject().put("item", items)).put("totalCount", all.length())
                .put("numOfRows", rows).put("pageNo", page)).toString())
    }
}
