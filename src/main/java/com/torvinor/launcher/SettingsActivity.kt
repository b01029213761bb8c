package com.torvinor.launcher

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date
import com.torvinor.launcher.adb.AdbLink
import com.torvinor.launcher.adb.Ports
import kotlin.reflect.KMutableProperty0

/**
 * 런처 설정 — 독의 「런처설정」에서 연다. 코드로 만든 화면(CarFnActivity 와 같은 모양):
 * 구역마다 이름 + 스위치 / 단계 버튼 / 입력칸 / 버튼 줄. 바꾸면 바로 DashConfig 에 저장하고,
 * 런처로 돌아가면 HomeActivity 가 다시 읽는다.
 */
class SettingsActivity : Activity() {
    private lateinit var cfg: DashConfig
    private lateinit var box: LinearLayout
    /** 사진을 고르는 중인 주행 모드(null = 공통 바탕). */
    private var picking: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cfg = DashConfig(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#0B1220"), Color.parseColor("#10192A")))
            setPadding(dp(28), dp(18), dp(28), dp(14))
        }
        root.addView(TextView(this).apply { text = "런처 설정"; setTextColor(Style.ink); textSize = 26f; typeface = Style.thin })
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(box) }, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.END; setPadding(0, dp(10), 0, 0)
            addView(Button(this@SettingsActivity).apply { text = "완료"; setOnClickListener { finish() } })
        })
        setContentView(root)
        build()
    }

    private fun build() {
        box.removeAllViews()
        section("내비")
        text("카카오 키 (있으면 내비 페이지)", cfg::kakaoKey) { KeyVault.backup(this) }
        switch("경로 이탈 시 재탐색", cfg::navReroute)
        choice("경로 우선", listOf(0 to "추천", 1 to "빠른 길", 2 to "짧은 길"), cfg::navPriority)
        switch("북쪽 위", cfg::navNorthUp)
        choice("지도 기울기", listOf(0 to "평면", 1 to "조금", 2 to "많이"), cfg::navTilt)
        cycle("지도 : 목록 비율", (8..50 step 2).map { it to "%.1f".format(it / 10f) }, { (cfg.navMapWeight * 10).toInt() }, { cfg.navMapWeight = it / 10f })
        switch("음성 안내", cfg::navVoice)

        section("지도")
        text("브이월드 키", cfg::vworldKey) { KeyVault.backup(this) }
        choice("지도 종류", listOf(0 to "기본", 1 to "OSM", 2 to "다크", 3 to "도로", 4 to "회색", 5 to "위성"), cfg::mapSource)
        cycle("지도 크기", (4..10).map { it to "×%.2f".format(it / 4f) }, { (cfg.mapScale * 4).toInt() }, { cfg.mapScale = it / 4f })
        choice("지도 어둡게", listOf(0 to "안 함", 1 to "조금", 2 to "많이"), cfg::mapDim)
        choice("지도 캐시 한도", listOf(100, 300, 500, 600, 1000, 2000, 4000).map { it to "$it MB" }, cfg::mapCacheMb)
        val cache = info("캐시 ${MapTiles.cacheMb(this)} MB")
        button("캐시 비우기") { MapTiles.clearCache(this); cache.text = "캐시 ${MapTiles.cacheMb(this)} MB" }
        val bulk = info("")
        button("전국 지도 미리 받기 (와이파이)") {
            MapTiles.prefetchKorea(this) { d, t -> runOnUiThread { bulk.text = if (d < 0) "와이파이가 아니다" else "전국 지도 $d / $t" } }
        }
        button("미리 받기 멈춤") { MapTiles.stopBulk() }

        section("단속 카메라")
        text("단속카메라 키", cfg::camApiKey) { KeyVault.backup(this) }
        switch("단속 카메라 경고", cfg::camWarnOn)
        choice("1차 경고 거리", (100..900 step 50).map { it to "${it}m" }, cfg::camStep1)
        choice("2차 경고 거리", (50..800 step 50).map { it to "${it}m" }, cfg::camStep2)
        choice("3차 경고 거리", (30..500 step 10).map { it to "${it}m" }, cfg::camStep3)
        choice("경고 표시 시간", (3..30).map { it to "${it}초" }, cfg::camHoldSec)
        switch("경고 알림음", cfg::camChime)
        choice("자동 갱신", listOf(0 to "끔", 7 to "7일", 14 to "14일", 30 to "30일"), cfg::camAutoDays)
        val cams = info(camText())
        button("지금 내려받기") {
            cams.text = "내려받는 중…"
            Thread({
                val n = SpeedCam.shared(this).download(cfg.camApiKey) { d, t -> runOnUiThread { cams.text = "내려받는 중 $d / $t" } }
                if (n >= 0) cfg.camCount = n
                runOnUiThread { cams.text = if (n < 0) "키가 없거나 받지 못했다" else camText() }
            }, "cam-download").start()
        }

        section("키")
        text("기상청 키", cfg::kmaKey) { KeyVault.backup(this) }
        text("제미나이 키", cfg::geminiKey) { KeyVault.backup(this) }
        button("QR 사진에서 키 읽기") { QrKey.pick(this, null) { build() } }
        button("키를 QR 로 보이기") {
            val json = QrKey.exportJson(this).takeIf { it != "{}" } ?: return@button hud("내보낼 키가 없다")
            val qr = QrKey.make(json, dp(320)) ?: return@button hud("내보낼 키가 없다")
            AlertDialog.Builder(this).setView(ImageView(this).apply { setImageBitmap(qr) }).setPositiveButton("닫기", null).show()
        }

        section("음성")
        switch("음성 제어", cfg::voiceControl)
        text("제미나이 모델", cfg::geminiModel)
        button("모델 목록") {
            VoiceControl.listModels(this) { models, err ->
                runOnUiThread {
                    if (models.isEmpty()) return@runOnUiThread hud(err ?: "모델이 없다")
                    AlertDialog.Builder(this).setItems(models.toTypedArray()) { _, i -> cfg.geminiModel = models[i]; build() }.show()
                }
            }
        }
        info("마이크 소스 ${cfg.micSource}")
        button("마이크 점검") { VoiceControl.micProbe(this) }

        section("페이지")
        switch("라디오 페이지", cfg::radio) { build() }
        switch("TV 페이지", cfg::tv) { build() }
        switch("앱 임베드 시험 페이지", cfg::embedTest)
        text("임베드할 앱 패키지", cfg::embedPkg)
        val order = cfg.pageOrder().filter { !cfg.pageFixed(it) }
        for ((i, id) in order.withIndex()) row(cfg.pageLabel(id), Button(this).apply {
            text = "앞으로"; isEnabled = i > 0
            setOnClickListener { cfg.savePageOrder(order.toMutableList().apply { add(i - 1, removeAt(i)) }); build() }
        })
        button("차량 기능 항목") { startActivity(Intent(this, CarFnActivity::class.java)) }
        button("대시보드 초기화") { cfg.reset(); hud("대시보드 배치를 처음으로 돌렸다"); build() }

        section("독 · 홈")
        switch("독에 앱", cfg::dockApps)
        switch("독 이름 표시", cfg::dockLabels)
        choice("독 크기", listOf(0 to "작게", 1 to "보통", 2 to "크게"), cfg::dockScale)
        switch("시계 표시", cfg::showClock)
        switch("홈 버튼은 순정 홈", cfg::homeStock)
        switch("뒤로 버튼은 순정 홈", cfg::backStock)
        val apps = AppRepo.loadAll(this); val dk = Dock(this)
        row("내비 앱 (독의 내비 버튼)", Button(this).apply {
            text = apps.firstOrNull { it.key == dk.getNavKey() }?.label ?: "자동"
            setOnClickListener {
                AlertDialog.Builder(this@SettingsActivity).setItems((listOf("자동") + apps.map { it.label }).toTypedArray()) { _, i ->
                    dk.setNavKey(apps.getOrNull(i - 1)?.key); build()
                }.show()
            }
        })
        field("미디어 앱 패키지", { cfg.mediaApp ?: "" }, { cfg.mediaApp = it.trim().ifBlank { null } })

        section("대시보드")
        val tiles = cfg.load()
        for (c in tiles) row(c.tile.label, Switch(this).apply {
            isChecked = c.enabled; setOnCheckedChangeListener { _, on -> c.enabled = on; cfg.save(tiles) }
        }).addView(Button(this).apply {
            text = "${c.span}칸"
            setOnClickListener { c.span = c.tile.spans[(c.tile.spans.indexOf(c.span) + 1) % c.tile.spans.size]; text = "${c.span}칸"; cfg.save(tiles) }
        })
        choice("타일 모양", listOf(0 to "유리+테두리", 1 to "유리", 2 to "배경 없음"), cfg::tileStyle)
        switch("속도 아날로그", cfg::speedAnalog)
        switch("GPS 속도 아날로그", cfg::gpsAnalog)
        switch("모터 회전 아날로그", cfg::rpmAnalog)
        switch("토크 아날로그", cfg::torqueAnalog)
        switch("모터 온도 아날로그", cfg::tempAnalog)
        choice("토크 단위", listOf(0 to "Nm", 1 to "kgf·m", 2 to "lb·ft"), cfg::torqueUnit)
        choice("타이어 단위", listOf(1 to "bar", 2 to "psi", 3 to "kPa"), cfg::tyreUnit)
        choice("계기 부드러움", listOf(0 to "즉시", 1 to "보통", 2 to "부드럽게"), cfg::gaugeSmooth)
        choice("야간", listOf(-1 to "자동", 0 to "주간", 1 to "야간"), cfg::nightOverride)
        for ((k, label) in DashConfig.MODES) cycle("$label 모드 값", (0..15).map { it to "$it" }, { cfg.driveModeValue(k) }, { cfg.setDriveModeValue(k, it) })

        section("클러스터")
        switch("클러스터 계기판 표시", cfg::clusterGauges)
        choice("바탕", listOf(0 to "색", 1 to "사진", 2 to "모드별 사진"), cfg::clusterBgMode)
        choice("바탕색", DashConfig.CLUSTER_BGS.mapIndexed { i, c -> i to c.first }, cfg::clusterBg)
        choice("사진 어둡게", (0..85 step 5).map { it to "$it%" }, cfg::clusterBgDim)
        row("바탕 사진: " + (cfg.clusterBgImage?.let { "${java.io.File(it).length() / 1024} KB" } ?: "없음"), Button(this).apply { text = "고르기"; setOnClickListener { pickPicture(null) } })
        for ((k, label) in DashConfig.MODES) row("$label 모드 배경: ${cfg.modeBgLabel(k)}", Switch(this).apply {
            isChecked = cfg.modeBgOn(k); setOnCheckedChangeListener { _, on -> cfg.setModeBgOn(k, on) }
        }).addView(Button(this).apply { text = "고르기"; setOnClickListener { pickPicture(k) } })
        switch("속도 아날로그", cfg::clusterSpeedAnalog)
        switch("GPS 속도 아날로그", cfg::clusterGpsAnalog)
        switch("모터 회전 아날로그", cfg::clusterRpmAnalog)
        switch("토크 아날로그", cfg::clusterTorqueAnalog)
        switch("모터 온도 아날로그", cfg::clusterTempAnalog)
        switch("클러스터에 안내 표시", cfg::clusterHud)
        switch("클러스터 음악 표시", cfg::clusterMusic)
        switch("QNX 보고로 패널 바꾸기", cfg::clusterViewSwitch)
        for (p in 1..3) row("패널 $p", Switch(this).apply { isChecked = cfg.panelEnabled(p); setOnCheckedChangeListener { _, on -> cfg.togglePanel(p, on) } })
        val disp = cfg.clusterPrevMode
        if (disp < 0) info("QNX 가 알린 순정 화면이 아직 없다")
        else cycle("QNX 가 마지막에 알린 화면 $disp → 패널", (-1..3).map { it to if (it < 0) "없음" else "패널 $it" }, { cfg.clusterViewFor(disp) }, { cfg.mapClusterView(disp, it) })

        section("소리")
        switch("기어 음성", cfg::gearVoice)
        switch("주행 모드 소리", cfg::modeSound)
        choice("모드 소리 크기", listOf(0 to "작게", 1 to "보통", 2 to "크게"), cfg::modeSoundVolume)
        switch("스포츠 엔진음", cfg::sportSound)
        switch("스포츠 불꽃", cfg::sportFlame)
        choice("스위치 음성", listOf(0 to "끔", 1 to "켬", 2 to "크게"), cfg::switchFeedback)
        choice("라디오 음량", (0..10).map { it to "$it" }, cfg::radioVolume) { Radio.applyVolume(this) }
        choice("TV 음량", (0..10).map { it to "$it" }, cfg::tvVolume) { Tv.applyVolume(this) }

        section("라디오 목록")
        for (s in Radio.stations(this)) entry(s.name, s.url, { n, u -> Radio.edit(this, s.id, n, u) }) { Radio.remove(this, s.id) }
        button("라디오 추가") { ask("라디오 추가", "", "") { n, u -> Radio.add(this, n, u) } }
        button("라디오 기본값") { Radio.resetAll(this); build() }
        button("Download/beetle-radio.txt 가져오기") { imported(Radio.importFile(this)) }

        section("TV 목록")
        for (c in Tv.channels(this)) entry(c.name, c.url, { n, u -> Tv.edit(this, c.id, n, u) }) { Tv.remove(this, c.id) }
        button("TV 추가") { ask("TV 추가", "", "") { n, u -> Tv.add(this, n, u) } }
        button("TV 기본값") { Tv.resetAll(this); build() }
        button("Download/beetle-tv.txt 가져오기") { imported(Tv.importFile(this)) }

        section("진단")
        button("TTS 점검") { NavVoice.probe(this) }
        button("QNX 점검") { QnxProbe.run(this) { hud(it) } }
        button("음악 브라우저 점검") { MusicBrowse.probe(this) }
        button("음악 세션 점검") { MusicBrowse.probeSession(this) }

        section("업데이트")
        text("업데이트 주소", cfg::updateUrl)
        val up = info("")
        var found: Updater.Info? = null; var apk: java.io.File? = null
        button("새 버전 확인") {
            Updater.check(this) { i, err -> found = i; up.text = err ?: i?.let { "새 버전 ${it.version} (${it.versionCode}) ${it.notes}" } ?: "최신 버전이다" }
        }
        button("내려받기") {
            val i = found ?: return@button hud("먼저 새 버전을 확인하세요")
            Updater.download(this, i, { up.text = "내려받는 중 $it%" }) { f, err -> apk = f; up.text = err ?: "내려받음: ${f?.name}" }
        }
        button("설치") {
            val f = apk ?: return@button hud("먼저 내려받으세요")
            up.text = "설치 중…"
            Updater.install(this, f) { _, msg -> up.text = msg ?: "" }
        }
        button("다운로드 폴더에 저장") {
            val f = apk ?: return@button hud("먼저 내려받으세요")
            up.text = Updater.saveToDownloads(this, f, f.name, found?.versionCode ?: 0)?.let { "저장: $it" } ?: "저장 실패"
        }

        section("무선 ADB")
        val auto = info("무선 ADB 로 런처에 필요한 권한과 알림 접근을 스스로 받는다")
        button("③ 완전 자동화") { auto.text = "진행 중…"; Thread({ val r = automate(); runOnUiThread { auto.text = r } }, "automate").start() }

        section("정보")
        VehicleData.last.let { info(if (it.available) "차량 SDK 연결됨" else "차량 SDK 연결 안 됨 ${it.sdkStatus}") }
    }

    /** 로컬 adbd 셸로 권한·알림 접근·설치 허용을 준다. 한 일을 돌려준다. */
    private fun automate(): String {
        if (!Ports.adbdOpen(1200)) return "무선 ADB 가 꺼져 있다 — 개발자 옵션에서 켜고 다시 누르세요"
        val kp = AdbLink.ensureKeyPair(this, "완전 자동화")
        val d = when (val o = AdbLink.connect(Ports.probePort(), kp, "완전 자동화") {}) {
            is AdbLink.Outcome.Failed -> return "셸에 못 붙음: ${o.detail}"
            is AdbLink.Outcome.Ok -> o.dadb
        }
        val pkg = packageName
        val cmds = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE).map { "pm grant $pkg $it" } +
            "cmd notification allow_listener $pkg/${MediaListener::class.java.name}" + "appops set $pkg REQUEST_INSTALL_PACKAGES allow"
        return try {
            cmds.joinToString("\n") { c -> "$c → " + d.shell("$c 2>&1").allOutput.trim().ifBlank { "ok" } }
        } catch (t: Throwable) { "실패: ${t.message}" } finally { runCatching { d.close() } }
    }

    /** 클러스터 바탕 사진(mode 가 null 이면 공통, 아니면 그 주행 모드 것)을 문서 선택기로 고른다. */
    private fun pickPicture(mode: String?) {
        picking = mode
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_PICTURE)
    }

    /** 고른 사진은 앱 파일로 복사해 그 경로를 둔다(modeBgLabel 이 경로를 본다). */
    @Deprecated("document picker result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data ?: return
        if (requestCode != PICK_PICTURE || resultCode != RESULT_OK) return
        val f = java.io.File(filesDir, "cluster_bg_${picking ?: "all"}")
        f.writeBytes(runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes() } }.getOrNull() ?: return hud("사진을 읽지 못했다"))
        picking.let { if (it == null) cfg.clusterBgImage = f.path else cfg.setModeBg(it, f.path) }
        build()
    }

    private fun camText(): String {
        val at = SpeedCam.shared(this).updatedAt
        return "카메라 ${cfg.camCount}곳 · " + (if (at == 0L) "받은 적 없음" else DateFormat.getDateInstance().format(Date(at)))
    }

    private fun imported(n: Int) { hud(if (n < 0) "파일이 없다" else "${n}줄 반영"); build() }

    // ── 줄 만들기 ──
    private fun section(title: String) = box.addView(TextView(this).apply {
        text = title; setTextColor(Style.accent); textSize = 17f; typeface = Style.bold; setPadding(0, dp(16), 0, dp(6))
    })

    private fun row(label: String, control: View?): LinearLayout = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(4), dp(12), dp(4))
        background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(Style.glass); setStroke(dp(1), Style.glassEdge) }
        addView(TextView(this@SettingsActivity).apply { text = label; setTextColor(Style.ink); textSize = 15f }, LinearLayout.LayoutParams(0, -2, 1f))
        control?.let { addView(it) }
        box.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
    }

    private fun switch(label: String, p: KMutableProperty0<Boolean>, after: () -> Unit = {}) = row(label, Switch(this).apply {
        isChecked = p.get(); setOnCheckedChangeListener { _, on -> p.set(on); after() }
    })

    private fun choice(label: String, options: List<Pair<Int, String>>, p: KMutableProperty0<Int>, after: () -> Unit = {}) =
        cycle(label, options, { p.get() }, { p.set(it); after() })

    /** 누를 때마다 다음 값으로. */
    private fun cycle(label: String, options: List<Pair<Int, String>>, get: () -> Int, set: (Int) -> Unit) {
        val b = Button(this)
        fun show() { b.text = options.firstOrNull { it.first == get() }?.second ?: "${get()}" }
        show()
        b.setOnClickListener { set(options[(options.indexOfFirst { it.first == get() } + 1) % options.size].first); show() }
        row(label, b)
    }

    private fun text(label: String, p: KMutableProperty0<String>, after: () -> Unit = {}) = field(label, { p.get() }, { p.set(it); after() })

    /** 입력칸 + 저장. */
    private fun field(label: String, get: () -> String, set: (String) -> Unit) {
        val e = EditText(this).apply {
            setText(get()); setTextColor(Style.ink); inputType = InputType.TYPE_CLASS_TEXT; minWidth = dp(260); textSize = 14f
        }
        row(label, e).addView(Button(this).apply { text = "저장"; setOnClickListener { set(e.text.toString()); hud("$label 저장") } })
    }

    private fun button(label: String, onClick: () -> Unit) = row(label, Button(this).apply { text = "실행"; setOnClickListener { onClick() } })

    private fun info(text: String): TextView = TextView(this).apply {
        this.text = text; setTextColor(Style.muted); textSize = 13f; setPadding(dp(12), 0, dp(12), dp(6))
        box.addView(this)
    }

    /** 목록 한 줄: 이름·주소, 편집, 삭제(기본 제공은 숨김). */
    private fun entry(name: String, url: String, edit: (String, String) -> Unit, remove: () -> Unit) {
        row("$name\n$url", Button(this).apply { text = "편집"; setOnClickListener { ask(name, name, url, edit) } })
            .addView(Button(this).apply { text = "삭제"; setOnClickListener { remove(); build() } })
    }

    private fun ask(title: String, name: String, url: String, done: (String, String) -> Unit) {
        val n = EditText(this).apply { hint = "이름"; setText(name) }
        val u = EditText(this).apply { hint = "주소"; setText(url) }
        AlertDialog.Builder(this).setTitle(title)
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(n); addView(u) })
            .setPositiveButton("저장") { _, _ -> done(n.text.toString(), u.text.toString()); build() }
            .setNegativeButton("취소", null).show()
    }

    private fun hud(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private companion object { const val PICK_PICTURE = 7 }
}
