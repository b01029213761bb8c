package com.torvinor.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 런처 본체(HOME). 위: 페이지 띠(DashConfig.pageOrder 순서, pageLabel), 가운데: 고른 페이지, 아래: 독.
 * 차량 스냅샷은 대시보드·차량 기능·독으로, 미디어 지금 재생은 독·주행 페이지로 간다.
 */
class HomeActivity : Activity(), DockBar.Host, CarPage.Host, SeatAdjustView.Host {
    private lateinit var cfg: DashConfig
    private lateinit var media: MediaHub
    private lateinit var dock: DockBar
    private lateinit var strip: LinearLayout
    private lateinit var frame: FrameLayout
    private val pages = LinkedHashMap<String, View>()
    private var current: String? = null
    private var fromSettings = false
    private var apps: List<AppEntry> = emptyList()
    private val appAdapter = AppAdapter(onLaunch = { launch(it) }, onPinToggle = { togglePin(it) })
    private var camNote: TextView? = null
    private var prevLoc: android.location.Location? = null
    /** 위치마다: 안내 진행(음성·도착·재탐색), 안내 중이면 전방 단속 카메라. */
    private val onLocation: (android.location.Location) -> Unit = { l ->
        Nav.onLocation(this, l)
        if (Nav.guiding && cfg.camWarnOn) {
            val bearing = if (l.hasBearing()) l.bearing else prevLoc?.bearingTo(l) ?: 0f
            val w = SpeedCam.shared(this).check(l.latitude, l.longitude, bearing, intArrayOf(cfg.camStep1, cfg.camStep2, cfg.camStep3))
            if (w != null) {
                Log.i(T, "단속 카메라 ${w.distM}m 앞 제한 ${w.limit} (${w.place}) 단계 ${w.level}")
                if (cfg.camChime) ToneGenerator(AudioManager.STREAM_MUSIC, 80).startTone(ToneGenerator.TONE_PROP_BEEP2, 300)
                camNote?.apply {
                    text = "단속 카메라 ${Nav.km(w.distM)} 앞 · 제한 ${w.limit} · ${w.place}"; visibility = View.VISIBLE
                    removeCallbacks(hideCam); postDelayed(hideCam, cfg.camHoldSec * 1000L)
                }
            }
            NavVoice.onCam(this, w)
        }
        prevLoc = l
    }
    private val hideCam = Runnable { camNote?.visibility = View.GONE }
    private var lastGear: String? = null
    private var lastMode: Int? = null
    /** 클러스터에 띄운 런처 계기. */
    private var cluster: ClusterScreen? = null
    /** QNX 가 이번 실행에서 마지막으로 알린 순정 화면(계기판 버튼을 누르면 잊는다). */
    private var qnxDisp: Int? = null
    private val onSnap: (VehicleData.Snapshot) -> Unit = { s ->
        (pages["dash"] as? DashboardPage)?.update(s)
        (pages["car"] as? CarPage)?.update(s)
        dock.update(s)
        cluster?.update(s)
        sounds(s)
        Weather.tick(this)   // 격자가 바뀌었거나 주기가 됐을 때만 당긴다. 타일은 스냅샷마다 다시 그린다.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cfg = DashConfig(this)
        media = MediaHub(this)
        VehicleData.start(this)
        GearVoice.warmUp(this)
        Weather.restore(this)
        Updater.cleanupAfterUpdate(this)
        NavVoice.init(this)
        SpeedCam.shared(this).autoUpdate(cfg)
        VehicleData.locationListeners.add(onLocation)
        Thread({ Clips.preload(applicationContext, ModeSound.CLIPS + SayVoice.CLIPS + SwitchVoiceMap.clips.values) }, "clips").start()

        build()
        media.listener = { now -> dock.setNow(now); cluster?.setNow(now); (pages["drive"] as? DrivePage)?.update(now) }
        media.start()
        VehicleData.observe(onSnap)
        // 바인더 스레드에서 온 클러스터 보고 — 화면 전환은 메인 스레드에서.
        QnxBridge.onInsUiChange = { type, disp, _, _ ->
            if (type == QnxBridge.INS_UI_CHANGE) runOnUiThread {
                val was = clusterAside()
                qnxDisp = disp; cfg.clusterPrevMode = disp
                if (clusterAside() != was) showCluster()
            }
        }
        QnxBridge.connect(this)
        Log.i(T, "시작: 페이지 ${pages.keys}")
        if (intent.getBooleanExtra("seatprobe", false)) for (d in listOf(true, false)) {
            Log.i(T, "seatprobe ${if (d) "운전석" else "조수석"}: " + (seatRead(d)?.let { SeatMemory.describe(this, it, d) } ?: "못 읽음"))
        }
    }

    override fun onResume() {
        super.onResume()
        media.ensureBound()
        // 설정에서 돌아오면 페이지·독·시계를 새 설정으로 다시 만든다.
        if (fromSettings) { fromSettings = false; build(); onSnap(VehicleData.last) }
        else (pages["car"] as? CarPage)?.reloadConfig()
    }

    /** 앞으로 돌아오면 앱 목록을 다시 읽는다(그 사이 설치·삭제된 앱). */
    override fun onRestart() { super.onRestart(); loadApps() }

    /** 화면 전체: 위 페이지 띠(+시계), 가운데 페이지, 아래 독. */
    private fun build() {
        val landscape = resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#0B1220"), Color.parseColor("#10192A")))
        }
        strip = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(4), dp(12), 0) }
        frame = FrameLayout(this)
        dock = DockBar(this, landscape).also { it.host = this }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(strip, LinearLayout.LayoutParams(0, -1, 1f))
            if (cfg.showClock) addView(TextClock(this@HomeActivity).apply {
                format24Hour = "HH:mm"; format12Hour = "a h:mm"; textSize = 18f; setTextColor(Style.ink); setPadding(0, 0, dp(16), 0)
            })
        }, LinearLayout.LayoutParams(-1, dp(40)))
        root.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
        camNote = TextView(this).apply {
            setTextColor(Style.ink); textSize = 18f; typeface = Style.bold; visibility = View.GONE; setPadding(dp(16), dp(8), dp(16), dp(8))
            background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(Style.danger) }
        }
        root.addView(dock, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(8), dp(4), dp(8), dp(8)) })
        setContentView(root)
        loadApps()
        buildPages(landscape)
        media.lastNow?.let { now -> dock.setNow(now); (pages["drive"] as? DrivePage)?.update(now) }
        showCluster()
    }

    /** 이미 떠 있을 때 홈 버튼: homeStock 이면 순정 홈, 아니면 첫 페이지. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasCategory(Intent.CATEGORY_HOME)) { if (cfg.homeStock) openStockHome() else show(pages.keys.first()) }
    }

    /** 뒤로: backStock 이면 순정 홈, 아니면 첫 페이지. */
    @Deprecated("launcher back")
    override fun onBackPressed() { if (cfg.backStock) openStockHome() else show(pages.keys.first()) }

    /** 기어가 바뀌면 기어 음성, 주행 모드가 바뀌면 모드 소리(스포츠면 엔진음). 첫 값은 조용히. */
    private fun sounds(s: VehicleData.Snapshot) {
        if (s.gearLabel != lastGear) {
            if (lastGear != null && lastGear != "–") GearVoice.play(this, when (s.gearLabel) { "P" -> 3; "R" -> 1; "N" -> 0; "D" -> 2; else -> null })
            lastGear = s.gearLabel
        }
        if (s.driveMode != lastMode) {
            val key = cfg.driveModeKey(s.driveMode)
            if (lastMode != null) { ModeSound.play(this, key); if (key == "sport") SportSound.play(this) }
            lastMode = s.driveMode
        }
    }

    override fun onDestroy() {
        VehicleData.unobserve(onSnap)
        VehicleData.locationListeners.remove(onLocation)
        cluster?.dismiss()
        media.stop()
        super.onDestroy()
    }

    /** 페이지 띠와 페이지들을 pageOrder 로 다시 만든다. */
    private fun buildPages(landscape: Boolean) {
        pages.clear(); strip.removeAllViews(); frame.removeAllViews()
        camNote?.let { frame.addView(it, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL)) }
        micButton(frame)
        val cols = if (landscape) 6 else 2
        for (id in cfg.pageOrder()) {
            val page: View = when (id) {
                "dash" -> DashboardPage(this, cols, if (landscape) 3 else 6)
                "car" -> CarPage(this, if (landscape) 6 else 3).also { it.host = this }
                "apps" -> RecyclerView(this).apply {
                    layoutManager = GridLayoutManager(this@HomeActivity, if (landscape) 8 else 4)
                    adapter = appAdapter
                }
                "drive" -> DrivePage(this, media, landscape) { openNav() }
                "nav" -> NavPage(this)
                "radio" -> RadioPage(this, landscape)
                "tv" -> TvPage(this, landscape)
                else -> continue
            }
            addPage(id, page)
        }
        if (cfg.embedTest) addPage("embed", EmbedPage(this))
        show(current?.takeIf { it in pages } ?: pages.keys.first())
    }

    /** 페이지 하나와 띠의 이름. */
    private fun addPage(id: String, page: View) {
        pages[id] = page
        page.visibility = View.GONE
        frame.addView(page, 0, FrameLayout.LayoutParams(-1, -1))
        strip.addView(TextView(this).apply {
            text = cfg.pageLabel(id); tag = id; textSize = 15f; typeface = Style.medium
            setPadding(dp(14), dp(6), dp(14), dp(6))
            setOnClickListener { show(id) }
        })
    }

    /** 그 페이지를 보이고 띠의 이름을 밝힌다. */
    fun show(id: String) {
        if (id !in pages) return
        current = id
        for ((k, v) in pages) v.visibility = if (k == id) View.VISIBLE else View.GONE
        for (i in 0 until strip.childCount) (strip.getChildAt(i) as TextView).let {
            it.setTextColor(if (it.tag == id) Style.accent else Style.muted)
        }
    }

    private fun loadApps() {
        apps = AppRepo.loadAll(this)
        val dk = Dock(this)
        dk.seedIfEmpty(apps)
        appAdapter.submit(apps)
        val pinned = dk.keys()
        dock.setApps(pinned.mapNotNull { k -> apps.firstOrNull { it.key == k } })
        dock.setNav(dk.navEntry(apps))
    }

    private fun togglePin(e: AppEntry) {
        val dk = Dock(this)
        val was = dk.isPinned(e.key)
        dk.toggle(e.key)
        hud(when {
            was -> "독에서 뺐다: ${e.label}"
            dk.isPinned(e.key) -> "독에 고정: ${e.label}"
            else -> "독은 ${Dock.MAX}개까지"
        })
        loadApps()
    }

    // ── DockBar.Host: 차량 명령 ──
    private fun sw(on: Boolean) = if (on) 1 else 2
    override fun acTemp(zone: Int, t: Int) { VehicleData.send("ac", "setAcTemperature", zone, t) }
    override fun acCompressor(on: Boolean) { VehicleData.send("ac", "setAcCompressorState", sw(on)) }
    override fun acAuto(on: Boolean) { VehicleData.send("ac", "setAcAutoState", sw(on)) }
    override fun acPower(on: Boolean) { VehicleData.send("ac", "setAcPowerState", sw(on)) }
    override fun acDual(on: Boolean) { VehicleData.send("ac", "setAcTemperatureControlMode", if (on) 1 else 0) }
    override fun acCycle(inner: Boolean) { VehicleData.send("ac", "setAcCycleMode", sw(inner)) }
    override fun acWind(l: Int) { VehicleData.send("ac", "setAcWindLevel", l) }
    override fun seatHeat(area: Int, level: Int) { VehicleData.send("seat", "setSeatHeatLevel", area, level) }
    override fun seatVent(area: Int, level: Int) { VehicleData.send("seat", "setSeatVentLevel", area, level) }
    override fun defrost(area: Int, on: Boolean) { VehicleData.send("ac", "setDefrostState", area, sw(on)) }
    override fun steerHeat(on: Boolean) { VehicleData.send("seat", "setSteeringWheelWarmState", sw(on)) }
    override fun windows(open: Boolean) { VehicleData.send("doorlock", "setWindowOpenPercent", if (open) 100 else 0) }
    override fun mirror(fold: Boolean) { VehicleData.send("doorlock", "setRearMirrorFold", sw(fold)) }
    override fun doorLock(lock: Boolean) { VehicleData.send("doorlock", "setDoorLock", sw(lock)) }
    override fun ambient(on: Boolean) { VehicleData.send("light", "setAmbientState", sw(on)) }
    override fun rainClose(on: Boolean) { VehicleData.send("setting", "setRainCloseWindowState", sw(on)) }
    override fun autoWiper(on: Boolean) { VehicleData.send("setting", "setAutoRainWiperState", sw(on)) }

    // ── DockBar.Host: 미디어·앱·화면 ──
    /** 런처의 라디오·TV 가 재생 중이면 이웃 스테이션·채널로, 아니면 미디어 앱의 이전·다음 곡. */
    override fun mediaPrev() = when { Radio.isActive -> Radio.step(this, -1); Tv.isActive() -> Tv.step(this, -1); else -> media.prev() }
    override fun mediaPlayPause() = media.playPause()
    override fun mediaNext() = when { Radio.isActive -> Radio.step(this, 1); Tv.isActive() -> Tv.step(this, 1); else -> media.next() }
    override fun mediaOpen() = media.openApp()
    override fun launch(e: AppEntry) { if (!AppRepo.launch(this, e)) hud("실행 못 함: ${e.label}") }

    /** 카카오 키가 있으면 내비 페이지, 없으면 고른(또는 찾은) 내비 앱. */
    override fun openNav() {
        if (cfg.kakaoKey.isNotBlank() && "nav" in pages) { show("nav"); return }
        val e = Dock(this).navEntry(apps) ?: return hud("내비 앱이 없다")
        launch(e)
    }

    override fun toggleRotation() {
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        requestedOrientation = if (portrait) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    override fun toggleCluster() {
        if (clusterDisplay() == null) return hud("클러스터 화면이 없다")
        cfg.clusterGauges = !cfg.clusterGauges; qnxDisp = null; showCluster()
    }

    /** 화면 전환을 따를 때, QNX 가 알린 순정 화면이 켜진 패널에 이어져 있지 않으면 순정 계기판에 비켜선다. */
    private fun clusterAside() = cfg.clusterViewSwitch && qnxDisp?.let { d -> cfg.clusterViewFor(d).let { it < 0 || !cfg.panelEnabled(it) } } == true

    /** 주 화면 말고 DisplayManager 가 아는 화면(계기판). */
    private fun clusterDisplay() = (getSystemService(DISPLAY_SERVICE) as DisplayManager).displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }

    /** clusterGauges 이고 비켜서지 않으면 클러스터에 새 설정으로 계기를 띄우고, 아니면 내려 순정 계기판을 보인다. */
    private fun showCluster() {
        cluster?.dismiss(); cluster = null
        val d = clusterDisplay()
        if (cfg.clusterGauges && d == null) hud("클러스터 화면이 없다")
        if (cfg.clusterGauges && d != null && !clusterAside()) cluster = ClusterScreen(this, d).apply {
            show(); update(VehicleData.last); setNow(media.lastNow)
        }
        dock.setClusterOn(cluster != null)
    }

    /** 이 런처가 아닌 HOME 액티비티(순정 홈). */
    override fun openStockHome() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val other = packageManager.queryIntentActivities(home, 0).firstOrNull { it.activityInfo.packageName != packageName }
            ?: return hud("순정 홈이 없다")
        startActivity(Intent(home).setClassName(other.activityInfo.packageName, other.activityInfo.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun openCarSettings() {
        val i = packageManager.getLaunchIntentForPackage(CAR_SETTINGS) ?: return hud("차량 설정 앱이 없다")
        startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun openSettings() { fromSettings = true; startActivity(Intent(this, SettingsActivity::class.java)) }

    override fun hud(text: String) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }

    // ── CarPage.Host ──
    override fun carFn(fn: CarFn) {
        if (fn.id.endsWith("seatpos1") || fn.id.endsWith("seatpos2")) return openSeat(fn)
        val state = VehicleData.press(fn) ?: return hud("${fn.label}: 차가 받지 않았다")
        SwitchVoice.feedback(this, fn.id, state)
    }

    // ── 음성 제어 ──
    /** voiceControl 이 켜져 있으면 micPos 자리에 마이크 버튼. 탭=녹음/보내기, 길게=글로 명령, 끌어서 옮김. */
    private fun micButton(parent: FrameLayout) {
        if (!cfg.voiceControl) return
        val size = dp(64)
        val mic = Glyph(this, "mic").apply { contentDescription = "음성 명령" }
        val (right, bottom) = cfg.micPos(MIC_POS) ?: (dp(24) to dp(24))
        parent.addView(mic, FrameLayout.LayoutParams(size, size, Gravity.END or Gravity.BOTTOM).apply { rightMargin = right; bottomMargin = bottom })
        var downX = 0f; var downY = 0f; var moved = false
        mic.setOnTouchListener { v, e ->
            val lp = v.layoutParams as FrameLayout.LayoutParams
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; moved = false; false }
                MotionEvent.ACTION_MOVE -> {
                    if (!moved && Math.hypot((e.rawX - downX).toDouble(), (e.rawY - downY).toDouble()) < dp(12)) return@setOnTouchListener false
                    moved = true
                    lp.rightMargin = (lp.rightMargin - (e.rawX - downX)).toInt().coerceAtLeast(0)
                    lp.bottomMargin = (lp.bottomMargin - (e.rawY - downY)).toInt().coerceAtLeast(0)
                    downX = e.rawX; downY = e.rawY; v.layoutParams = lp; true
                }
                MotionEvent.ACTION_UP -> if (moved) { cfg.setMicPos(MIC_POS, lp.rightMargin, lp.bottomMargin); true } else false
                else -> false
            }
        }
        mic.setOnClickListener {
            if (!VoiceControl.available(this)) return@setOnClickListener hud("제미나이 키가 없다 — 런처 설정 › 키")
            if (!VoiceControl.recording) {
                if (VoiceControl.start(this)) { mic.setActive(true); mic.invalidate(); hud("듣는 중…") } else hud("마이크를 열지 못했다")
            } else {
                mic.setActive(false); mic.invalidate()
                VoiceControl.stopAndSend(this, voiceControls(), voiceState()) { acts, say, err -> heard(acts, say, err) }
            }
        }
        mic.setOnLongClickListener {
            if (moved) return@setOnLongClickListener true
            val input = EditText(this)
            AlertDialog.Builder(this).setTitle("글로 명령").setView(input)
                .setPositiveButton("보내기") { _, _ -> command(input.text.toString()) }.setNegativeButton("취소", null).show()
            true
        }
    }

    /** 글로 받은 명령을 제미나이에 보내 실행한다. */
    fun command(text: String) {
        VoiceControl.sendText(this, text, voiceControls(), voiceState()) { acts, say, err -> heard(acts, say, err) }
    }

    /** 차 페이지에서 바꿀 수 있는 기능: (id, 라벨과 별칭). */
    private fun voiceControls() = CarFn.values().filter { !it.hidden && it.id !in cfg.carHidden() }
        .map { it.id to VoiceAlias.line(it.id, it.label) }

    /** 지금 차 상태 요약(배터리·주행 가능·잠금·공조)과 안내 중이면 남은 길. */
    private fun voiceState(): String {
        val s = VehicleData.last
        val parts = listOfNotNull(
            s.socPct?.let { "배터리 ${it.toInt()}%" }, s.rangeKm?.let { "주행 가능 $it ${if (s.rangeMiles) "mi" else "km"}" },
            s.locked?.let { if (it) "문 잠김" else "문 열림" },
            s.acOn?.let { if (it) "공조 켜짐 ${s.acTempC ?: "?"}°" else "공조 꺼짐" },
            Nav.progress?.let { "안내 중: ${it.route.dest.name}까지 ${Nav.km(it.remainM)}, 도착 ${Nav.eta(it.remainSec)}" })
        return parts.joinToString(", ")
    }

    /** 제미나이 결과: 말은 화면에, reply 코드는 소리로, actions 는 차례로. */
    private fun heard(acts: List<String>, say: String?, err: String?) {
        if (err != null) return hud("음성 명령 실패: $err")
        val text = say?.substringBefore('\u0001').orEmpty(); val reply = say?.substringAfter('\u0001', "")
        if (text.isNotBlank()) hud(text)
        SayVoice.play(this, reply?.ifBlank { null } ?: if (acts.isEmpty()) "unclear" else "ok")
        for (a in acts) act(a)
    }

    /** 동작 하나. 모르는 id 는 건너뛴다. */
    fun act(a: String) {
        val head = a.substringBefore(':'); val arg = a.substringAfter(':', "")
        Log.i(T, "음성 동작 $a")
        when (head) {
            "music" -> if (!MusicBrowse.playFromSearch(this, arg)) hud("음악을 찾지 못했다: $arg")
            "radio" -> if (arg == "off") Radio.stop() else Radio.stations(this).firstOrNull { it.id == arg }?.let { Radio.play(this, it) }
            "nav" -> Nav.search(this, arg, VehicleData.lastLocation) { found, err ->
                val to = found.firstOrNull() ?: return@search hud(err ?: "$arg 을 찾지 못했다")
                guideTo(to)
            }
            "navcmd" -> when (arg) {
                "cancel" -> Nav.stop()
                "home", "work" -> NavPlaces(this).let { if (arg == "home") it.home else it.work }?.let { guideTo(it.toPlace()) }
                    ?: hud(if (arg == "home") "집이 정해지지 않았다" else "회사가 정해지지 않았다")
            }
            "media" -> when (arg) {
                "next" -> mediaNext(); "prev" -> mediaPrev()
                "pause" -> if (media.lastNow?.playing == true) media.playPause()
                "play" -> if (media.lastNow?.playing != true) media.playPause()
                "stop" -> (getSystemService(AUDIO_SERVICE) as AudioManager).apply {
                    dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP))
                    dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP))
                }
            }
            "vol" -> (getSystemService(AUDIO_SERVICE) as AudioManager).apply {
                when (arg) {
                    "up" -> adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
                    "down" -> adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)
                    "mute" -> adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
                    else -> arg.toIntOrNull()?.let { setStreamVolume(AudioManager.STREAM_MUSIC, it.coerceIn(0, getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0) }
                }
            }
            "page" -> show(arg)
            "app" -> apps.firstOrNull { it.label.replace(" ", "").contains(arg.replace(" ", ""), true) }?.let { launch(it) } ?: hud("앱을 찾지 못했다: $arg")
            else -> {
                val fn = CarFn.byId(head) ?: return
                val state = when {
                    arg == "on" -> VehicleData.press(fn, on = true)
                    arg == "off" -> VehicleData.press(fn, on = false)
                    arg.toIntOrNull() != null -> VehicleData.press(fn, level = arg.toInt())
                    else -> VehicleData.press(fn)
                }
                state?.let { SwitchVoice.feedback(this, fn.id, it) }
            }
        }
    }

    /** 현재 위치에서 그곳까지 길안내를 시작한다. */
    private fun guideTo(to: Nav.Place) {
        val here = VehicleData.lastLocation ?: return hud("현재 위치를 모른다")
        Nav.route(this, Nav.Place("현재 위치", "", here.latitude, here.longitude), to) { r, err ->
            if (r == null) return@route hud(err ?: "경로를 찾지 못했다")
            Nav.start(r, this); if ("nav" in pages) show("nav")
        }
    }

    // ── 시트 ──
    /** seatpos1/2(운전석), pseatpos1/2(조수석): 그 좌석의 조절판과 기억 위치 불러오기·저장. */
    private fun openSeat(fn: CarFn) {
        val driver = !fn.id.startsWith("p"); val slot = fn.id.last().digitToInt()
        val view = SeatAdjustView(this, driver, this)
        AlertDialog.Builder(this).setTitle(fn.label).setView(view)
            .setPositiveButton("저장 위치로") { _, _ ->
                val v = SeatMemory.load(this, driver, slot) ?: return@setPositiveButton hud("저장된 위치가 없다")
                seatWrite(driver, v); SwitchVoice.feedback(this, fn.id, "이동")
            }
            .setNeutralButton("지금 위치 저장") { _, _ ->
                val v = seatRead(driver) ?: return@setNeutralButton hud("시트 위치를 못 읽었다")
                SeatMemory.save(this, driver, slot, v); hud("${fn.label}에 저장")
            }
            .setNegativeButton("닫기", null).show()
    }

    override fun note(text: String) = hud(text)

    override fun seatRead(driver: Boolean): IntArray? {
        val seat = if (driver) 1 else 2
        val v = (0..4).map { VehicleData.read("seat", "getSeatPosition", seat, it) ?: return null }
        return v.map { if (it < 0) Int.MIN_VALUE else it.toInt() }.toIntArray()
    }

    override fun seatWrite(driver: Boolean, v: IntArray) {
        for ((axis, x) in v.withIndex()) if (x != Int.MIN_VALUE) VehicleData.send("seat", "setSeatPosition", if (driver) 1 else 2, axis, x)
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private companion object {
        const val T = "BeetleLauncher"
        const val CAR_SETTINGS = "com.byd.carsettings"
        const val MIC_POS = "mic_pos"
    }
}
