package com.torvinor.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 설정 저장소 (SharedPreferences + JSON).
 * 타일의 순서·켜고 끄기·칸 수, 차량 버튼 순서·숨김과 각종 화면 설정을 저장한다.
 */
class DashConfig(context: Context) {
    private val prefs = context.getSharedPreferences("dash", Context.MODE_PRIVATE)

    /** 미디어 앱 패키지. null이면 지정 안 함. */
    var mediaApp: String?
        get() = prefs.getString("media_app", null)
        set(v) = prefs.edit().apply {
            // On null the key is removed, so the getter falls back to its null default.
            if (v == null) remove("media_app") else putString("media_app", v)
        }.apply()

    /** 내비 앱 패키지. null이면 지정 안 함. */
    var navApp: String?
        get() = prefs.getString("nav_app", null)
        set(v) = prefs.edit().apply {
            if (v == null) remove("nav_app") else putString("nav_app", v)
        }.apply()

    var wakeAdbKick: Boolean
        get() = prefs.getBoolean("wake_adbkick", false)
        set(v) = prefs.edit().putBoolean("wake_adbkick", v).apply()

    /** 음성 제어. (기본 끔) */
    var voiceControl: Boolean
        get() = prefs.getBoolean("voice_control", false)
        set(v) = prefs.edit().putBoolean("voice_control", v).apply()

    var geminiModel: String
        get() = prefs.getString("gemini_model", "gemini-flash-latest")!!
        set(v) = prefs.edit().putString("gemini_model", v).apply()

    var geminiKey: String
        get() = prefs.getString("gemini_key", "") ?: ""
        set(v) = prefs.edit().putString("gemini_key", v).apply()

    /** 업데이트 주소. 항상 '/'로 끝나게 돌려준다. */
    var updateUrl: String
        get() {
            val url = prefs.getString("update_url", "http://updates.example/")!!
            // The slash is added on read only; the stored value is left as entered.
            return if (!url.endsWith("/")) "$url/" else url
        }
        set(v) = prefs.edit().putString("update_url", v).apply()

    /** 클러스터 바탕 방식. 0~2. */
    var clusterBgMode: Int
        get() = prefs.getInt("cluster_bg_mode", 0)
        set(v) = prefs.edit().putInt("cluster_bg_mode", v.coerceIn(0, 2)).apply()

    /** 클러스터 바탕 사진 경로. null이면 없음. */
    var clusterBgImage: String?
        get() = prefs.getString("cluster_bg_image", null)
        set(v) = prefs.edit().apply {
            if (v == null) remove("cluster_bg_image") else putString("cluster_bg_image", v)
        }.apply()

    /** 바탕 사진 어둡게 하는 정도. 0~85, 기본 40. */
    var clusterBgDim: Int
        get() = prefs.getInt("cluster_bg_dim", 40)
        set(v) = prefs.edit().putInt("cluster_bg_dim", v.coerceIn(0, 85)).apply()

    // ── 클러스터용 아날로그 표시. 속도 외에는 대시 설정값을 기본으로 따른다. ──
    var clusterSpeedAnalog: Boolean
        get() = prefs.getBoolean("cl_speed_analog", true)
        set(v) = prefs.edit().putBoolean("cl_speed_analog", v).apply()

    /**
     * Until "cl_gps_analog" is written, this reads through to gpsAnalog, so changing the dash
     * setting also changes the cluster. After the first write the two are independent. The rpm,
     * torque and temp pairs below behave the same way.
     */
    var clusterGpsAnalog: Boolean
        get() = prefs.getBoolean("cl_gps_analog", gpsAnalog)
        set(v) = prefs.edit().putBoolean("cl_gps_analog", v).apply()

    var clusterRpmAnalog: Boolean
        get() = prefs.getBoolean("cl_rpm_analog", rpmAnalog)
        set(v) = prefs.edit().putBoolean("cl_rpm_analog", v).apply()

    var clusterTorqueAnalog: Boolean
        get() = prefs.getBoolean("cl_torque_analog", torqueAnalog)
        set(v) = prefs.edit().putBoolean("cl_torque_analog", v).apply()

    var clusterTempAnalog: Boolean
        get() = prefs.getBoolean("cl_temp_analog", tempAnalog)
        set(v) = prefs.edit().putBoolean("cl_temp_analog", v).apply()

    /** 켜 둔 클러스터 패널 번호. 쉼표로 이어 저장한다. */
    var clusterPanels: List<Int>
        get() = (prefs.getString("cluster_panels", "1,2,3") ?: "")
            .split(",").mapNotNull { it.trim().toIntOrNull() }
        set(v) = prefs.edit().putString("cluster_panels", v.joinToString(",")).apply()

    /** 패널 0은 항상 켜져 있다. */
    fun panelEnabled(view: Int): Boolean = view == 0 || view in clusterPanels

    fun togglePanel(view: Int, on: Boolean) {
        val list = clusterPanels.toMutableList()
        if (on) {
            if (view !in list) list.add(view)
        } else {
            list.remove(view)
        }
        // Panel 0 can be stored here, but panelEnabled treats it as always on, so turning it off
        // has no effect. An empty list is stored as "" and reads back as empty, not as the "1,2,3"
        // default.
        clusterPanels = list.sorted()
    }

    var clusterViewSwitch: Boolean
        get() = prefs.getBoolean("cluster_view_switch", true)
        set(v) = prefs.edit().putBoolean("cluster_view_switch", v).apply()

    /** "insDisp:view" 목록에서 해당 화면의 패널을 찾는다. 없으면 -1. */
    fun clusterViewFor(insDisp: Int): Int {
        // The first entry whose key matches wins. An entry with a non-numeric view is skipped and
        // the scan goes on. For "3:1,5:2", clusterViewFor(5) returns 2.
        for (entry in (prefs.getString("cluster_view_map", "") ?: "").split(",")) {
            val parts = entry.split(":")
            if (parts.size == 2 && parts[0].trim().toIntOrNull() == insDisp) {
                parts[1].trim().toIntOrNull()?.let { return it }
            }
        }
        return -1
    }

    /** 해당 화면의 기존 항목을 지우고 새 매핑을 뒤에 붙인다. */
    fun mapClusterView(insDisp: Int, view: Int) {
        // Entries whose key does not parse are kept and blank ones are dropped. For "3:1,5:2",
        // mapClusterView(3, 4) stores "5:2,3:4", keeping one entry per insDisp.
        val kept = (prefs.getString("cluster_view_map", "") ?: "").split(",").filter {
            it.isNotBlank() && it.split(":").getOrNull(0)?.trim()?.toIntOrNull() != insDisp
        }
        prefs.edit().putString("cluster_view_map", (kept + "$insDisp:$view").joinToString(",")).apply()
    }

    var embedTest: Boolean
        get() = prefs.getBoolean("embed_test", false)
        set(v) = prefs.edit().putBoolean("embed_test", v).apply()

    /** 임베드할 앱 패키지. */
    var embedPkg: String
        get() = prefs.getString("embed_pkg", "com.nhn.android.nmap")!!
        set(v) = prefs.edit().putString("embed_pkg", v.trim()).apply()

    var embedNav: Boolean
        get() = prefs.getBoolean("embed_nav", false)
        set(v) = prefs.edit().putBoolean("embed_nav", v).apply()

    fun load(): List<TileConfig> {
        val list = mutableListOf<TileConfig>()
        val raw = prefs.getString(KEY, null)
        if (raw != null) {
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Entries whose id Tile.byId does not recognise are skipped.
                    val tile = Tile.byId(o.optString("id")) ?: continue
                    // A stored span that the tile does not allow falls back to defaultSpan.
                    val span = o.optInt("span", tile.defaultSpan).let {
                        if (it in tile.spans) it else tile.defaultSpan
                    }
                    list.add(TileConfig(tile, o.optBoolean("on", tile.defaultOn), span))
                }
            } catch (e: Exception) {
                // A malformed stored array drops any tiles already parsed. Because raw is
                // non-null, the loop below then re-adds every tile switched off, not with its
                // defaultOn.
                list.clear()
            }
        }
        // 저장된 설정에 없던 타일은 끈 채로 추가한다.
        // 단 첫 실행(raw==null)은 타일별 기본값을 따른다.
        for (t in Tile.values()) {
            if (list.none { it.tile == t }) {
                // raw is null only on first run or after reset(), and then tiles take their own
                // defaultOn. Otherwise a tile absent from the stored array is added switched off.
                list.add(TileConfig(t, if (raw == null) t.defaultOn else false, t.defaultSpan))
            }
        }
        // ── 1회 동작 보정 ─────────────────────────────────
        // 충전이 켜져 있고 전비가 꺼진 저장 배치라면 충전을 끄고 전비를 2칸으로 켠다.
        // 딱 한 번만 실행한다.
        if (!prefs.getBoolean("layout_v2", false)) {
            val charging = list.firstOrNull { it.tile == Tile.CHARGING }
            val trip = list.firstOrNull { it.tile == Tile.TRIP }
            if (raw != null && charging != null && charging.enabled &&
                trip != null && !trip.enabled
            ) {
                charging.enabled = false
                trip.enabled = true
                trip.span = 2
                // The corrected layout is saved before the flag is set.
                save(list)
            }
            prefs.edit().putBoolean("layout_v2", true).apply()
        }
        return list
    }

    fun save(list: List<TileConfig>) {
        val arr = JSONArray()
        for (c in list) {
            arr.put(JSONObject()
                .put("id", c.tile.id)
                .put("on", c.enabled)
                .put("span", c.span))
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun reset() {
        // Only the tile layout and car button settings are cleared. The next load() sees no tiles
        // and applies defaults, while "layout_v2" stays set so the one-time fix does not run
        // again.
        prefs.edit().remove(KEY).remove("car_order").remove("car_hidden").apply()
    }

    // ── 차량 기능 버튼 순서
    fun carOrder(): List<CarFn> {
        val out = mutableListOf<CarFn>()
        val raw = prefs.getString("car_order", null)
        if (raw != null) {
            // Unknown and duplicate ids are dropped. Buttons missing from the saved string are
            // appended in CarFn.values() order.
            for (id in raw.split(",")) {
                val f = CarFn.byId(id)
                if (f != null && f !in out) out.add(f)
            }
        }
        // 저장 순서에 없는 버튼은 뒤에 붙인다.
        for (f in CarFn.values()) if (f !in out) out.add(f)
        return out
    }

    fun saveCarOrder(list: List<CarFn>) {
        prefs.edit().putString("car_order", list.joinToString(",") { it.id }).apply()
    }

    // ── 차량 탭에서 숨긴 버튼 (id 저장)
    fun carHidden(): Set<String> {
        // An empty string splits into one empty item, which the filter removes, so nothing stored
        // gives an empty set.
        val raw = prefs.getString("car_hidden", "")!!
        return raw.split(",").filter { it.isNotEmpty() }.toSet()
    }

    fun setCarHidden(id: String, hidden: Boolean) {
        val set = carHidden().toMutableSet()
        if (hidden) set.add(id) else set.remove(id)
        prefs.edit().putString("car_hidden", set.joinToString(",")).apply()
    }

    /** 타이어 압력 단위. 기본 1. */
    var tyreUnit: Int
        get() = prefs.getInt("tyre_unit", 1)
        set(v) = prefs.edit().putInt("tyre_unit", v).apply()

    /** 도크에 앱 아이콘 표시. (기본 끔) */
    var dockApps: Boolean
        get() = prefs.getBoolean("dock_apps", false)
        set(v) = prefs.edit().putBoolean("dock_apps", v).apply()

    /** 라디오 페이지 사용. (기본 끔) */
    var radio: Boolean
        get() = prefs.getBoolean("radio", false)
        set(v) = prefs.edit().putBoolean("radio", v).apply()

    /** TV 페이지 사용. (기본 끔) */
    var tv: Boolean
        get() = prefs.getBoolean("tv", false)
        set(v) = prefs.edit().putBoolean("tv", v).apply()

    /** TV 페이지 분할 비율 (0.25~0.75). */
    var tvSplit: Float
        get() = prefs.getFloat("tv_split", 0.5f).coerceIn(0.25f, 0.75f)
        set(v) = prefs.edit().putFloat("tv_split", v.coerceIn(0.25f, 0.75f)).apply()

    /** 하단 도크 표시 크기. 기본 1. */
    var dockScale: Int
        get() = prefs.getInt("dock_scale", 1)
        set(v) = prefs.edit().putInt("dock_scale", v).apply()

    /** 기어 음성 안내. (기본 켬) */
    var gearVoice: Boolean
        get() = prefs.getBoolean("gear_voice", true)
        set(v) = prefs.edit().putBoolean("gear_voice", v).apply()

    /** 상단 시계 표시. */
    var showClock: Boolean
        get() = prefs.getBoolean("show_clock", true)
        set(v) = prefs.edit().putBoolean("show_clock", v).apply()

    /** 타일 스타일. 기본 2. */
    var tileStyle: Int
        get() = prefs.getInt("tile_style", 2)
        set(v) = prefs.edit().putInt("tile_style", v).apply()

    /** 마지막으로 쓴 테마. -1이면 아직 없음. */
    var lastTheme: Int
        get() = prefs.getInt("last_theme", -1)
        set(v) = prefs.edit().putInt("last_theme", v).apply()

    /** 클러스터 화면 바탕 — CLUSTER_BGS의 인덱스. */
    var clusterBg: Int
        get() = prefs.getInt("cluster_bg", 0).coerceIn(0, CLUSTER_BGS.size - 1)
        set(v) = prefs.edit().putInt("cluster_bg", v.coerceIn(0, CLUSTER_BGS.size - 1)).apply()

    /** 야간 모드 강제 지정. -1이면 지정 안 함. */
    var nightOverride: Int
        get() = prefs.getInt("night_override", -1)
        set(v) = prefs.edit().putInt("night_override", v).apply()

    /** 하단 바로가기 버튼 이름 표시. (기본 켬) */
    var dockLabels: Boolean
        get() = prefs.getBoolean("dock_labels", true)
        set(v) = prefs.edit().putBoolean("dock_labels", v).apply()

    /** 계기판 값 부드러움. 0=즉시 1=보통 2=부드럽게. */
    var gaugeSmooth: Int
        get() = prefs.getInt("gauge_smooth", 1)
        set(v) = prefs.edit().putInt("gauge_smooth", v.coerceIn(0, 2)).apply()

    /**
     * The getter is not clamped. Any stored value other than 0 or 2 maps to 0.20, so it behaves
     * like 1.
     */
    val gaugeSmoothFactor: Float get() = when (gaugeSmooth) {
        0 -> 0f      // 즉시 반영
        2 -> 0.08f   // 부드럽게
        else -> 0.20f
    }

    /** 카카오 키. 비어 있지 않으면 nav 페이지를 쓴다. */
    var kakaoKey: String
        get() = prefs.getString("kakao_key", "")!!
        set(v) = prefs.edit().putString("kakao_key", v.trim()).apply()

    /** 내비 지도 비율. 정수×10으로 저장. */
    var navMapWeight: Float
        get() = (prefs.getInt("nav_map_w", 20)) / 10f
        set(v) = prefs.edit().putInt("nav_map_w", (v.coerceIn(0.8f, 5.0f) * 10).toInt()).apply()

    // ── 드라이브 모드 값. 저장값이 없으면 DEFAULT_MODES, 그것도 없으면 -1.
    fun driveModeValue(key: String): Int = prefs.getInt("dm_$key", DEFAULT_MODES[key] ?: -1)
    /**
     * The value is stored as given, with no range check.
     */
    fun setDriveModeValue(key: String, v: Int) = prefs.edit().putInt("dm_$key", v).apply()

    /** 값에 해당하는 모드 키. 없으면 null. */
    fun driveModeKey(v: Int?): String? {
        if (v == null) return null
        // Scans in MODES order (eco, normal, winter, sport), so if two modes hold the same value
        // the earlier one is returned. With the defaults, 3 maps to "normal".
        for ((k, _) in MODES) if (driveModeValue(k) == v) return k
        return null
    }

    /** 스포츠 모드 값. */
    var sportModeValue: Int
        get() = driveModeValue("sport")
        set(v) = setDriveModeValue("sport", v)

    /** 마이크 입력 소스. 기본 1. */
    var micSource: Int
        get() = prefs.getInt("mic_source", 1)
        set(v) = prefs.edit().putInt("mic_source", v).apply()

    /** 드라이브 모드 변경 시 알림음. (기본 켬) */
    var modeSound: Boolean
        get() = prefs.getBoolean("mode_sound", true)
        set(v) = prefs.edit().putBoolean("mode_sound", v).apply()

    /** 모드 변경음 크기. 0~2. */
    var modeSoundVolume: Int
        get() = prefs.getInt("mode_sound_vol", 1)
        set(v) = prefs.edit().putInt("mode_sound_vol", v.coerceIn(0, 2)).apply()

    // 화면별 음량. 0~10. 기본 8.
    var radioVolume: Int
        get() = prefs.getInt("radio_vol", 8)
        set(v) = prefs.edit().putInt("radio_vol", v.coerceIn(0, 10)).apply()

    var tvVolume: Int
        get() = prefs.getInt("tv_vol", 8)
        set(v) = prefs.edit().putInt("tv_vol", v.coerceIn(0, 10)).apply()

    var navVolume: Int
        get() = prefs.getInt("nav_vol", 8)
        set(v) = prefs.edit().putInt("nav_vol", v.coerceIn(0, 10)).apply()

    /** 0~10 음량을 제곱 곡선의 0~1 배율로 바꾼다. */
    fun volScale(v: Int): Float {
        // Squaring makes the low steps quieter: 5 gives 0.25, 8 gives 0.64 and 10 gives 1.0.
        val x = v.coerceIn(0, 10) / 10f
        return x * x
    }

    /**
     * 마이크 버튼 위치. "오른쪽,아래" 꼴로 저장한다.
     * 없거나 형식이 틀리면 null.
     */
    fun micPos(key: String): Pair<Int, Int>? {
        // key is the full preference key. Both values must be plain integers: "120,40" gives (120,
        // 40), while "120, 40" gives null because " 40" does not parse.
        val raw = prefs.getString(key, null) ?: return null
        val parts = raw.split(",")
        if (parts.size != 2) return null
        val r = parts[0].toIntOrNull() ?: return null
        val c = parts[1].toIntOrNull() ?: return null
        return r to c
    }

    fun setMicPos(key: String, right: Int, bottom: Int) {
        prefs.edit().putString(key, "$right,$bottom").apply()
    }

    /** 스위치 피드백. 0~2, 기본 1. */
    var switchFeedback: Int
        get() = prefs.getInt("switch_feedback", 1)
        set(v) = prefs.edit().putInt("switch_feedback", v.coerceIn(0, 2)).apply()

    /** 스포츠 모드 소리. 기본 끔. */
    var sportSound: Boolean
        get() = prefs.getBoolean("sport_sound", false)
        set(v) = prefs.edit().putBoolean("sport_sound", v).apply()

    /** 내비 음성 안내. (기본 켬) */
    var navVoice: Boolean
        get() = prefs.getBoolean("nav_voice", true)
        set(v) = prefs.edit().putBoolean("nav_voice", v).apply()

    /** 경로 재탐색. (기본 켬) */
    var navReroute: Boolean
        get() = prefs.getBoolean("nav_reroute", true)
        set(v) = prefs.edit().putBoolean("nav_reroute", v).apply()

    /** 경로 우선. 0=추천 1=최소시간 2=최단거리. */
    var navPriority: Int
        get() = prefs.getInt("nav_priority", 0)
        set(v) = prefs.edit().putInt("nav_priority", v.coerceIn(0, 2)).apply()

    /**
     * Values outside 1 and 2 map to "RECOMMEND", the same as the default 0.
     */
    val navPriorityKey: String get() = when (navPriority) {
        1 -> "TIME"
        2 -> "DISTANCE"
        else -> "RECOMMEND"
    }

    /** 지도 방향. true=북쪽 고정. 기본 끔. */
    var navNorthUp: Boolean
        get() = prefs.getBoolean("nav_north_up", false)
        set(v) = prefs.edit().putBoolean("nav_north_up", v).apply()

    /** 지도 기울기. 0=위에서 1=중간 2=입체. */
    var navTilt: Int
        get() = prefs.getInt("nav_tilt", 2)
        set(v) = prefs.edit().putInt("nav_tilt", v.coerceIn(0, 2)).apply()

    /** 기울기 단계의 각도(0/28/55도). */
    val navTiltDeg: Float get() = when (navTilt) {
        0 -> 0f
        1 -> 28f
        else -> 55f
    }

    /** 기상청 키. */
    var kmaKey: String
        get() = prefs.getString("kma_key", "")!!
        set(v) = prefs.edit().putString("kma_key", v.trim()).apply()

    /** 브이월드 인증키. */
    var vworldKey: String
        get() = prefs.getString("vworld_key", "")!!
        set(v) = prefs.edit().putString("vworld_key", v.trim()).apply()

    /** 클러스터에 안내 표시. (기본 켬) */
    var clusterHud: Boolean
        get() = prefs.getBoolean("cluster_hud", true)
        set(v) = prefs.edit().putBoolean("cluster_hud", v).apply()

    /** 카메라 경고. (기본 끔) */
    var camWarnOn: Boolean
        get() = prefs.getBoolean("cam_warn", false)
        set(v) = prefs.edit().putBoolean("cam_warn", v).apply()

    /**
     * Each step is clamped to its own range; nothing here keeps step1 above step2 or step2 above
     * step3.
     */
    var camStep1: Int
        get() = prefs.getInt("cam_step1", 500)
        set(v) = prefs.edit().putInt("cam_step1", v.coerceIn(100, 900)).apply()

    var camStep2: Int
        get() = prefs.getInt("cam_step2", 300)
        set(v) = prefs.edit().putInt("cam_step2", v.coerceIn(50, 800)).apply()

    var camStep3: Int
        get() = prefs.getInt("cam_step3", 100)
        set(v) = prefs.edit().putInt("cam_step3", v.coerceIn(30, 500)).apply()

    var camHoldSec: Int
        get() = prefs.getInt("cam_hold_sec", 10)
        set(v) = prefs.edit().putInt("cam_hold_sec", v.coerceIn(3, 30)).apply()

    var camChime: Boolean
        get() = prefs.getBoolean("cam_chime", true)
        set(v) = prefs.edit().putBoolean("cam_chime", v).apply()

    /** 카메라 API 키. 공백뿐이면 빈 문자열. */
    var camApiKey: String
        get() = prefs.getString("cam_key", "")?.takeUnless { it.isBlank() } ?: ""
        set(v) = prefs.edit().putString("cam_key", v.trim()).apply()

    /** 카메라 개수. */
    var camCount: Int
        get() = prefs.getInt("cam_count", 0)
        set(v) = prefs.edit().putInt("cam_count", v).apply()

    /** 자동 갱신 주기 일수. 0=끔. */
    var camAutoDays: Int
        get() = prefs.getInt("cam_auto_days", 0)
        set(v) = prefs.edit().putInt("cam_auto_days", v).apply()

    /** 마지막 자동 갱신 시도 시각. */
    var camAutoTriedAt: Long
        get() = prefs.getLong("cam_auto_tried", 0L)
        set(v) = prefs.edit().putLong("cam_auto_tried", v).apply()

    // ── 계기판 숫자를 아날로그 게이지로. (속도만 기본 켬) ──
    var speedAnalog: Boolean
        get() = prefs.getBoolean("speed_analog", true)
        set(v) = prefs.edit().putBoolean("speed_analog", v).apply()

    var clusterKeep4: Boolean
        get() = prefs.getBoolean("cluster_keep4", true)
        set(v) = prefs.edit().putBoolean("cluster_keep4", v).apply()

    var clusterHold: Boolean
        get() = prefs.getBoolean("cluster_hold", true)
        set(v) = prefs.edit().putBoolean("cluster_hold", v).apply()

    /** 스포츠 모드 불꽃 효과. 기본 켬. */
    var sportFlame: Boolean
        get() = prefs.getBoolean("sport_flame", true)
        set(v) = prefs.edit().putBoolean("sport_flame", v).apply()

    // ── 모드별 클러스터 배경 — 각 주행 모드에 사진을 따로 물린다. ──
    /** 해당 모드 배경 경로. null=없음. */
    fun modeBg(key: String): String? = prefs.getString("mode_bg_$key", null)

    /** 모드 배경 ON/OFF. 기본 켬. 끄면 사진을 지우지 않고 그 모드에서 폴백을 쓴다. */
    fun modeBgOn(key: String): Boolean = prefs.getBoolean("mode_bg_on_$key", true)

    fun setModeBgOn(key: String, on: Boolean) =
        prefs.edit().putBoolean("mode_bg_on_$key", on).apply()

    /** 배경 폴백 사슬 — 해당 모드 것 → 일반 모드 것 → 클러스터 바탕 사진. */
    fun modeBgEffective(key: String?): String? {
        // A mode's own picture is used only when its switch is on. Switching "normal" off also
        // skips the second step. Paths are returned without checking that the file exists.
        if (key != null && modeBgOn(key))
            modeBg(key)?.let { return it }
        if (modeBgOn("normal")) modeBg("normal")?.let { return it }
        return clusterBgImage
    }

    fun setModeBg(key: String, path: String?) = prefs.edit().apply {
        if (path == null) remove("mode_bg_$key") else putString("mode_bg_$key", path)
    }.apply()

    fun modeBgLabel(key: String): String {
        val p = modeBg(key) ?: return if (key == "normal")
            "없음 — 다른 모드의 기본이 됩니다" else "일반 배경을 따릅니다"
        // Size uses integer division, so a 1500-byte file shows 1 KB and a file under 1024 bytes
        // shows 0 KB. The label ignores modeBgOn.
        val f = File(p)
        return if (f.exists()) "사진 (${f.length() / 1024} KB)" else "사진 없음 — 다시 고르세요"
    }

    /** 클러스터 계기판 표시. 기본 끔. */
    var clusterGauges: Boolean
        get() = prefs.getBoolean("cluster_gauges", false)
        set(v) = prefs.edit().putBoolean("cluster_gauges", v).apply()

    /** 직전 클러스터 모드. -1이면 없음. */
    var clusterPrevMode: Int
        get() = prefs.getInt("cluster_prev_mode", -1)
        set(v) = prefs.edit().putInt("cluster_prev_mode", v).apply()

    /** 클러스터 음악 표시. 기본 끔. */
    var clusterMusic: Boolean
        get() = prefs.getBoolean("cluster_music", false)
        set(v) = prefs.edit().putBoolean("cluster_music", v).apply()

    /** 지도 배율. 1.0~2.5, 기본 2.0. */
    var mapScale: Float
        get() = prefs.getFloat("map_scale", 2.0f).coerceIn(1.0f, 2.5f)
        set(v) = prefs.edit().putFloat("map_scale", v.coerceIn(1.0f, 2.5f)).apply()

    /** 지도 어둡게. 0~2, 기본 1. */
    var mapDim: Int
        get() = prefs.getInt("map_dim", 1)
        set(v) = prefs.edit().putInt("map_dim", v.coerceIn(0, 2)).apply()

    /** 지도 캐시 용량(MB). 100~4000, 기본 600. */
    var mapCacheMb: Int
        get() = prefs.getInt("map_cache_mb", 600)
        set(v) = prefs.edit().putInt("map_cache_mb", v.coerceIn(100, 4000)).apply()

    /** 지도 종류. 기본 0. */
    var mapSource: Int
        get() = prefs.getInt("map_source", 0)
        set(v) = prefs.edit().putInt("map_source", v).apply()

    var clusterMusicA: Int
        get() = prefs.getInt("cluster_music_a", 1)
        set(v) = prefs.edit().putInt("cluster_music_a", v).apply()

    var clusterMusicB: Int
        get() = prefs.getInt("cluster_music_b", 0)
        set(v) = prefs.edit().putInt("cluster_music_b", v).apply()

    /** 홈 버튼을 기본 동작으로. (기본 끔) */
    var homeStock: Boolean
        get() = prefs.getBoolean("home_stock", false)
        set(v) = prefs.edit().putBoolean("home_stock", v).apply()

    /** 뒤로 버튼을 기본 동작으로. (기본 끔) */
    var backStock: Boolean
        get() = prefs.getBoolean("back_stock", false)
        set(v) = prefs.edit().putBoolean("back_stock", v).apply()

    /** 외부온도 아날로그 표시. */
    var tempAnalog: Boolean
        get() = prefs.getBoolean("temp_analog", false)
        set(v) = prefs.edit().putBoolean("temp_analog", v).apply()

    /** 토크 표시 단위. 기본 0. */
    var torqueUnit: Int
        get() = prefs.getInt("torque_unit", 0)
        set(v) = prefs.edit().putInt("torque_unit", v).apply()

    /** 토크 아날로그 표시. (기본 끔) */
    var torqueAnalog: Boolean
        get() = prefs.getBoolean("torque_analog", false)
        set(v) = prefs.edit().putBoolean("torque_analog", v).apply()

    /** RPM 아날로그 표시. (기본 끔) */
    var rpmAnalog: Boolean
        get() = prefs.getBoolean("rpm_analog", false)
        set(v) = prefs.edit().putBoolean("rpm_analog", v).apply()

    /** GPS 속도 아날로그 표시. (기본 끔) */
    var gpsAnalog: Boolean
        get() = prefs.getBoolean("gps_analog", false)
        set(v) = prefs.edit().putBoolean("gps_analog", v).apply()

    // ── 하단 페이지 순서 ──
    /**
     * 페이지 순서. FIXED 페이지가 앞에 오고, 그 뒤로 저장된 순서,
     * 마지막으로 저장 순서에 없는 사용 가능한 페이지가 붙는다.
     */
    fun pageOrder(): List<String> {
        // radio is inserted at index 0, so it leads the pages missing from the saved order. With
        // no saved order, no Kakao key, and radio and tv on, the result is dash, car, radio, apps,
        // drive, tv.
        val available = buildList {
            add("apps")
            // 카카오 키가 있으면 nav, 없으면 drive 페이지를 쓴다.
            if (kakaoKey.isNotBlank()) add("nav") else add("drive")
            if (radio) add(0, "radio")
            if (tv) add("tv")
        }
        // Saved ids that are not currently available are dropped from the result only. The stored
        // string is not rewritten here, so a page turned back on returns to its saved place.
        val saved = (prefs.getString("page_order", "") ?: "")
            .split(",").filter { it.isNotEmpty() && it in available }
        return (FIXED + saved + available.filterNot { it in saved }).toMutableList()
    }

    fun pageFixed(id: String): Boolean = id in FIXED

    /**
     * FIXED pages are stripped before saving because pageOrder always puts them first.
     */
    fun savePageOrder(order: List<String>) =
        prefs.edit().putString("page_order", order.filter { !pageFixed(it) }.joinToString(",")).apply()

    /**
     * Unknown ids are shown as the raw id.
     */
    fun pageLabel(id: String) = when (id) {
        "tv" -> "TV"; "nav" -> "내비"; "radio" -> "라디오"
        "apps" -> "앱"; "dash" -> "대시보드"; "car" -> "차량 기능"
        "drive" -> "주행"; else -> id
    }

    /**
     * CLUSTER_BGS is stored by index, so reordering or removing entries changes which colour
     * existing settings pick. clusterBg clamps an index past the end. MODES order decides ties in
     * driveModeKey.
     */
    companion object {
        private const val KEY = "tiles"
        // 클러스터 화면 바탕 (이름, 색).
        val CLUSTER_BGS = listOf(
            "검정" to Color.BLACK,
            "먹" to Color.parseColor("#0A0E13"),
            "감청" to Color.parseColor("#081120"),
            "숯" to Color.parseColor("#15191E"),
            "심야" to Color.parseColor("#0D0A16"),
            "안개" to Color.parseColor("#D8DEE4"),
            "백지" to Color.parseColor("#F2F4F6"),
        )

        // 주행 모드 (키, 표시 이름).
        val MODES = listOf("eco" to "에코", "normal" to "일반", "winter" to "윈터", "sport" to "스포츠")

        /** 모드별 기본 값. */
        val DEFAULT_MODES = mapOf("eco" to 1, "sport" to 2, "normal" to 3, "winter" to 4)

        // 항상 앞에 고정되는 페이지.
        val FIXED = listOf("dash", "car")
    }
}
