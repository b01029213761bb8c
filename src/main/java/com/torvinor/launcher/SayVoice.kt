package com.torvinor.launcher

import android.content.Context

/**
 * 말 재생기 — 번들해 둔 음성 응답(R.raw.say_*)들을 SwitchVoice.prompt 로 낸다.
 *
 * 번들한 클립: ok / partial / nope / unclear / nokey / failed / music / radioon / radiooff / navstart / wait
 */
object SayVoice {

    /** say_<code> 클립과 1:1. */
    val CODES = listOf("ok", "partial", "nope", "unclear", "nokey", "failed", "music", "radioon", "radiooff", "navstart", "wait")

    /**
     * Input is trimmed and lowercased, so " OK " resolves to say_ok. Null and unknown codes give
     * null, and play then stays silent.
     */
    private fun res(code: String?): Int? = when (code?.trim()?.lowercase()) {
        "ok"       -> R.raw.say_ok
        "partial"  -> R.raw.say_partial
        "nope"     -> R.raw.say_nope
        "unclear"  -> R.raw.say_unclear
        "nokey"    -> R.raw.say_nokey
        "failed"   -> R.raw.say_failed
        "music"    -> R.raw.say_music
        "radioon"  -> R.raw.say_radioon
        "radiooff" -> R.raw.say_radiooff
        "navstart" -> R.raw.say_navstart
        "wait"     -> R.raw.say_wait
        else       -> null
    }

    /**
     * Order matches CODES, so CLIPS[i] is the clip for CODES[i]. Add new codes to both lists, in
     * res, and in the when.
     */
    val CLIPS: List<Int> = listOf(
        R.raw.say_ok, R.raw.say_partial, R.raw.say_nope, R.raw.say_unclear, R.raw.say_nokey,
        R.raw.say_failed, R.raw.say_music, R.raw.say_radioon, R.raw.say_radiooff, R.raw.say_navstart,
        R.raw.say_wait)

    /** 응답 코드로 말을 낸다. 알 수 없는 코드면 조용히 넘긴다. */
    fun play(ctx: Context, code: String?) { res(code)?.let { SwitchVoice.prompt(ctx, it) } }

    /** reply 코드 사전 — 응답을 쓰는 쪽에 주는 안내문. */
    fun promptHelp(): String = """말로 대답할 때는 `reply` 에 **아래 코드 하나**를 같이 넣어라(소리로 낼 것이 정해져 있다).
  ok       시킨 것을 했다
  partial  일부만 됐다
  nope     이 차가 지원하지 않는다
  unclear  무슨 말인지 모르겠다
  failed   하려다 실패했다
  music    음악을 튼다
  radioon  라디오를 켠다      radiooff  라디오를 끈다
  navstart 길안내를 시작한다
  wait     시간이 걸린다
`say` 는 화면에 띄울 문장이라 자유롭게 쓰되, `reply` 는 반드시 위 코드 중 하나여야 한다."""
}
