package local

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plain stand-in for Google's Gemini API (generativelanguage.googleapis.com): no model runs here.
 * /v1beta/models lists the models of stubs/gemini.json; ...:generateContent reads the launcher's
 * prompt and answers with the JSON it asks for. For a typed command it picks, in this order, the
 * action forms the prompt teaches ("다음 곡" → "media:next") whose phrase is in the command, the
 * prompt's controls whose id, label or aliases are in it (":on"/":off" from the words for on and
 * off, ":N" from "N단"), or "X(으)로 가자" → "nav:X"; for recorded audio, which it cannot hear,
 * no actions and the reply "unclear". A key not listed gets HTTP 400.
 */
object GeminiStub : HttpHandler {
    private val data by lazy { JSONObject(Web.data("gemini.json")) }
    private val ACTIONS = listOf("music", "radio", "nav", "media", "vol", "page", "app", "navcmd")

    override fun handle(x: HttpExchange) {
        val keys = data.getJSONArray("keys").let { a -> List(a.length()) { a.getString(it) } }
        if (Web.query(x)["key"] !in keys) return Web.reply(x, 400, """{"error":{"code":400,"message":"API key not valid.","status":"INVALID_ARGUMENT"}}""")
        if (x.requestURI.path.endsWith("/models")) return Web.reply(x, 200, JSONObject().put("models", data.getJSONArray("models")).toString())
        val parts = JSONObject(x.requestBody.bufferedReader().readText()).getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
        val prompt = parts.getJSONObject(0).getString("text")
        val typed = (0 until parts.length()).none { parts.getJSONObject(it).has("inline_data") }
        val command = prompt.substringAfterLast("사용자 명령: ", "").trim()
        val actions = if (typed && command.isNotEmpty()) pick(prompt, command) else emptyList()
        val reply = when {
            actions.isEmpty() -> "unclear"
            actions[0] == "radio:off" -> "radiooff"
            actions[0].startsWith("radio:") -> "radioon"
            actions[0].startsWith("nav:") || actions[0].startsWith("navcmd:") && actions[0] != "navcmd:cancel" -> "navstart"
            actions[0].startsWith("music:") -> "music"
            else -> "ok"
        }
        val say = if (actions.isEmpty()) "무슨 말씀인지 모르겠어요" else "알겠습니다: ${actions.joinToString()}"
        val text = JSONObject().put("actions", JSONArray(actions)).put("say", say).put("reply", reply).toString()
        Web.reply(x, 200, JSONObject().put("candidates", JSONArray().put(JSONObject()
            .put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", text)))))).toString())
    }

    private fun flat(s: String) = s.replace(" ", "")

    private fun pick(prompt: String, command: String): List<String> {
        val said = flat(command)
        // 1. 프롬프트가 가르친 동작 — "말"/"말" → "form:값"
        var best: Pair<String, String>? = null
        for (line in prompt.lines()) {
            if ("→" !in line) continue
            for (seg in line.split(" · ")) {
                val action = Regex("→\\s*\"([a-z]+:[^\"]*)\"").find(seg)?.groupValues?.get(1) ?: continue
                if (action.substringBefore(':') !in ACTIONS) continue
                for (p in Regex("\"([^\"]+)\"").findAll(seg.substringBefore("→")).map { flat(it.groupValues[1]) })
                    if (p.isNotEmpty() && p in said && p.length > (best?.first?.length ?: 0)) best = p to action
            }
        }
        best?.let { return listOf(it.second) }
        // 2. 제어 목록 — "- id : 라벨 (이렇게도 말한다: a, b)"
        var ctl: Pair<String, String>? = null
        for (m in Regex("(?m)^- (\\w+) : (.*)$").findAll(prompt)) {
            val id = m.groupValues[1]; val desc = m.groupValues[2]
            val names = listOf(id, desc.substringBefore(" (")) + desc.substringAfter("이렇게도 말한다: ", "").removeSuffix(")").split(", ")
            for (n in names.map(::flat)) if (n.isNotEmpty() && n in said && n.length > (ctl?.first?.length ?: 0)) ctl = n to id
        }
        ctl?.let { (_, id) ->
            val level = Regex("(\\d)단").find(command)?.groupValues?.get(1)
            val suffix = when {
                level != null -> ":$level"
                Regex("꺼|끄|그만|해제").containsMatchIn(command) -> ":off"
                Regex("켜|틀어|올려").containsMatchIn(command) -> ":on"
                else -> ""
            }
            return listOf(id + suffix)
        }
        // 3. "어디로 가자"
        Regex("^(.+?)(으로|로)\\s*가자").find(command.trim())?.let { return listOf("nav:" + it.groupValues[1].trim()) }
        return emptyList()
    }
}
