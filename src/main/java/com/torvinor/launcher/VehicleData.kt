/*
 * Gathers vehicle state from two sources into one string-keyed map of raw numbers. SDK listeners
 * push values through SdkEvents.sink, and getters with no listener are read by reflection on a
 * one-second loop. fold turns that map into a Snapshot, and publish hands the Snapshot to
 * observers on the main thread when it differs from the last one. start must run first: until it
 * fills devices, send returns false, read returns null, and poll only re-folds. press works out
 * the next value for a function from the last Snapshot and sends it through send.
 */
package com.torvinor.launcher

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.bydauto.ac.BYDAutoAcDevice
import android.hardware.bydauto.charging.BYDAutoChargingDevice
import android.hardware.bydauto.collectdata.BYDAutoCollectDataDevice
import android.hardware.bydauto.doorlock.BYDAutoDoorLockDevice
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice
import android.hardware.bydauto.instrument.BYDAutoInstrumentDevice
import android.hardware.bydauto.light.BYDAutoLightDevice
import android.hardware.bydauto.seat.BYDAutoSeatDevice
import android.hardware.bydauto.setting.BYDAutoSettingDevice
import android.hardware.bydauto.statistic.BYDAutoStatisticDevice
import android.hardware.bydauto.tyre.BYDAutoTyreDevice
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torvinor.launcher.sdk.*

/**
 * 차량 상태 허브. sdk 패키지의 리스너들이 SdkEvents 로 넘기는 값과 리스너가 없는 값(게터 폴링)을
 * 키별 원시값으로 모아 [Snapshot] 으로 접어 메인 스레드에서 구독자에게 낸다. 명령은 [send] 로 장치 세터에.
 */
object VehicleData {
    private const val T = "BeetleVehicle"

    /** 차량 상태 한 장. 기본값 = 아직 모름. */
    data class Snapshot(
        val specValues: Map<String, Int> = emptyMap(),
        val locked: Boolean? = null, val trunkOpen: Boolean? = null, val windowsOpen: Boolean? = null,
        val mirrorFolded: Boolean? = null, val sunshadePos: Int? = null, val childLock: BooleanArray? = null,
        val ambientOn: Boolean? = null, val seatVent: IntArray? = null, val seatHeat: IntArray? = null,
        val drlOn: Boolean? = null, val steerHeat: Boolean? = null, val defrostFront: Boolean? = null,
        val defrostRear: Boolean? = null, val rainClose: Boolean? = null, val autoWiper: Boolean? = null,
        val rearWindowLock: Boolean? = null, val welcomeLight: Boolean? = null, val acAntibac: Boolean? = null,
        val rearAcOn: Boolean? = null, val windMode: Int? = null, val lockRiseWindow: Boolean? = null,
        val longPressWindow: Boolean? = null, val mirrorAutoFold: Boolean? = null, val autoLock: Boolean? = null,
        val overspeedLock: Boolean? = null, val regen: Int? = null, val chargeLimit: Int? = null,
        val acTempC: Int? = null, val acTemp2C: Int? = null, val acWind: Int? = null, val acAuto: Boolean? = null,
        val acCompressor: Boolean? = null, val acDual: Boolean? = null, val acInner: Boolean? = null,
        val acOn: Boolean? = null, val outTempC: Int? = null, val tyreKpa: FloatArray? = null,
        val tyreTempC: IntArray? = null, val speedKmh: Double? = null, val gpsKmh: Double? = null,
        val socPct: Float? = null, val charging: Boolean = false, val chargingKw: Float? = null,
        val chargeRestMin: Int? = null, val usableKwh: Float? = null, val plugged: Boolean? = null,
        val chargingState: Int? = null, val odoKm: Float? = null, val tripKm: Float? = null,
        val tripMiles: Boolean = false, val consumption: Float? = null, val available: Boolean = false,
        val doorsOpen: BooleanArray? = null, val tripMin: Int? = null, val consHistory: FloatArray? = null,
        val instantCons: Float? = null, val rangeKm: Int? = null, val rangeMiles: Boolean = false,
        val gearLabel: String = "–", val driveMode: Int? = null, val sdkStatus: String = "",
        val motorRpm: IntArray? = null, val motorTorque: IntArray? = null, val motorTempC: IntArray? = null,
    )

    // Seeded from the providers' last known fix and then replaced on each update; fold turns its
    // speed into gpsKmh.
    @Volatile var lastLocation: Location? = null
    /** 위치가 들어올 때마다(메인 스레드). */
    val locationListeners = java.util.concurrent.CopyOnWriteArrayList<(Location) -> Unit>()
    // The Snapshot press decides from and observe replays. It is replaced only when a new fold is
    // not equal to it under data-class equality.
    @Volatile var last = Snapshot(); private set
    // Delivery iterates over a copy of this list, so a listener may call unobserve while it is
    // being notified.
    private val listeners = mutableListOf<(Snapshot) -> Unit>()
    // Shared by the sink callback, poll and fold, and always accessed under its own lock. CarFn
    // spec values are stored under "spec:" plus the function id.
    private val raw = HashMap<String, Double>()
    // The last 60 instantaneous consumption values, oldest first. It is filled only from sink
    // callbacks posted to the main thread.
    private val history = ArrayDeque<Float>()
    private val main = Handler(Looper.getMainLooper())
    // Device name to SDK instance. It stays empty when start has not run or the SDK failed, and
    // send and read then bail out at once.
    private var devices: Map<String, Any> = emptyMap()
    // Failure text shown as sdkStatus when the raw "error" key is absent or 0.
    private var status = ""
    // Compared by identity, so a new application context (for example a fresh Application in the
    // same process) runs start again and resets the subscribers.
    private var startedFor: Context? = null

    /** 리스너 없는 값: 원시 키 ← 장치 게터(인자). */
    private val polled = listOf(
        Triple("speed", "instrument", "getCurrentSpeed"), Triple("outTemp", "ac", "getOutsideTemperature"),
        Triple("acWind", "ac", "getAcWindLevel"), Triple("acAuto", "ac", "getAcAutoState"),
        Triple("acComp", "ac", "getAcCompressorState"), Triple("acCycle", "ac", "getAcCycleMode"),
        Triple("acOn", "ac", "getAcPowerState"), Triple("windMode", "ac", "getAcWindMode"),
        Triple("rearac", "ac", "getRearAcState"), Triple("antibac", "ac", "getAcAntibacState"),
        Triple("defrost1", "ac", "getDefrostState:1"), Triple("defrost2", "ac", "getDefrostState:2"),
        Triple("window", "doorlock", "getWindowOpenPercent"), Triple("sunshade", "doorlock", "getSunshadePosition"),
        Triple("childLock1", "doorlock", "getChildLockState:1"), Triple("childLock2", "doorlock", "getChildLockState:2"),
        Triple("rearwinlock", "doorlock", "getRearWindowLock"), Triple("welcome", "light", "getWelcomeLightState"),
        Triple("rain", "setting", "getRainCloseWindowState"), Triple("lockrise", "setting", "getLockCloseWindowState"),
        Triple("longpresswin", "setting", "getLongPressWindowState"), Triple("mirrorauto", "setting", "getMirrorAutoFoldState"),
        Triple("autolock", "setting", "getAutoLockState"), Triple("overspeed", "setting", "getOverspeedLockState"),
        Triple("regen", "setting", "getRegenLevel"), Triple("chargelimit", "charging", "getChargeLimit"),
    )

    // The new listener gets the current snapshot at once, on the caller's thread, before any later
    // change.
    fun observe(l: (Snapshot) -> Unit) { listeners.add(l); l(last) }
    fun unobserve(l: (Snapshot) -> Unit) { listeners.remove(l) }

    /** 장치를 얻고 11개 리스너를 등록, SdkEvents 싱크를 깔고 1초 폴링과 위치 수신을 시작한다. 앱마다 한 번. */
    fun start(ctx: Context) {
        // Uses the application context so calls from different activities of one app match the
        // identity guard below.
        val app = ctx.applicationContext
        if (startedFor === app) return
        startedFor = app
        listeners.clear(); locationListeners.clear()   // 앞선 앱(프로세스 안 이전 실행)의 구독자는 버린다
        // Every event is posted to the main thread before it touches raw, history and the
        // listeners. SDK callback threads therefore never reach them directly.
        SdkEvents.sink = SdkEvents.Sink { k, v -> main.post { synchronized(raw) { raw[k] = v }; onEvent(k, v); publish() } }
        // devices is assigned only after all eleven lookups and registrations succeed. An
        // exception from any of them leaves devices empty.
        try {
            val ac = BYDAutoAcDevice.getInstance(app).also { it.registerListener(AcListener()) }
            val ch = BYDAutoChargingDevice.getInstance(app).also { it.registerListener(ChargingListener()) }
            val cd = BYDAutoCollectDataDevice.getInstance(app).also { it.registerListener(CollectListener()) }
            val dl = BYDAutoDoorLockDevice.getInstance(app).also { it.registerListener(DoorListener()) }
            val gb = BYDAutoGearboxDevice.getInstance(app).also { it.registerListener(GearListener()) }
            val ins = BYDAutoInstrumentDevice.getInstance(app).also { it.registerListener(InstrumentListener()) }
            val li = BYDAutoLightDevice.getInstance(app).also { it.registerListener(LightListener()) }
            val se = BYDAutoSeatDevice.getInstance(app).also { it.registerListener(SeatListener()) }
            val st = BYDAutoSettingDevice.getInstance(app).also { it.registerListener(SettingListener()) }
            val sa = BYDAutoStatisticDevice.getInstance(app).also { it.registerListener(StatListener()) }
            val ty = BYDAutoTyreDevice.getInstance(app).also { it.registerListener(TyreListener()) }
            // These keys are the device names used by the polled table, by CarFn specs and by
            // callers of send and read.
            devices = mapOf("ac" to ac, "charging" to ch, "collectdata" to cd, "doorlock" to dl, "gearbox" to gb,
                "instrument" to ins, "light" to li, "seat" to se, "setting" to st, "statistic" to sa, "tyre" to ty)
        } catch (t: Throwable) {
            // 차량 SDK 가 없는 기기 — available=false 로 칩에 사유 표시
            status = "차량 SDK 없음: ${t.javaClass.simpleName}"; Log.w(T, status, t)
        }
        // Location and the poll loop start even without the SDK, so gpsKmh and sdkStatus still
        // reach observers.
        listenLocation(app)
        // Polls at once, then the Runnable reposts itself every 1000 ms on the main looper.
        main.post(object : Runnable { override fun run() { poll(); main.postDelayed(this, 1000) } })
    }

    /** 장치 세터 호출. 인자 개수에 맞는 메서드를 찾는다. 실패하면 false. */
    fun send(dev: String, method: String, vararg args: Int): Boolean {
        // An unknown device name gives false.
        val d = devices[dev] ?: return false
        return try {
            // Picks the first public method with this name and argument count. When none matches,
            // first throws, and the catch returns false.
            val m = d.javaClass.methods.first { it.name == method && it.parameterTypes.size == args.size }
            // Polls right after a successful set so observers need not wait up to a second for the
            // next loop. On a background caller, publish posts the delivery to the main thread.
            m.invoke(d, *args.toTypedArray()); Log.i(T, "send $dev.$method${args.toList()}"); poll(); true
        } catch (t: Throwable) { Log.w(T, "send $dev.$method 실패: $t"); false }
    }

    /** 장치 게터 값. 게터가 "이름:n" 이면 n 을 첫 인자로 넘긴다. 없거나 실패하면 null. */
    fun read(dev: String, getter: String, vararg args: Int): Double? {
        val d = devices[dev] ?: return null
        // Builds the argument list from an optional ":n" suffix followed by args.
        // "getDefrostState:2" gives [2], and "getRegenLevel" has no suffix, so substringAfter
        // yields "" and the list is empty.
        val all = (getter.substringAfter(':', "").toIntOrNull()?.let { intArrayOf(it) } ?: IntArray(0)) + args
        return try {
            // Matches the name without the suffix and the total argument count, so the suffix
            // argument counts toward the overload choice.
            val m = d.javaClass.methods.first { it.name == getter.substringBefore(':') && it.parameterTypes.size == all.size }
            (m.invoke(d, *all.toTypedArray()) as? Number)?.toDouble()
        } catch (t: Throwable) { null }
    }

    private fun poll() {
        // With no devices there is nothing to read, but location and status still get folded.
        if (devices.isEmpty()) { publish(); return }
        // Reads into a local map first, so the reflective getter calls never run while the raw
        // lock is held.
        val got = HashMap<String, Double>()
        // A null or non-numeric result leaves that key out of the update. putAll then keeps the
        // previous raw value rather than clearing it.
        for ((k, dev, g) in polled) read(dev, g)?.let { got[k] = it }
        // Only functions with a spec are read here, under the same "spec:" keys that fold reads
        // back into specValues.
        for (fn in CarFn.values()) fn.spec?.let { sp -> read(sp.dev, sp.get)?.let { got["spec:" + fn.id] = it } }
        synchronized(raw) { raw.putAll(got) }
        publish()
    }

    /** 이벤트에 딸린 일: 순간전비 기록. */
    private fun onEvent(k: String, v: Double) {
        // Caps the history at 60 entries by dropping the oldest.
        if (k == "instCons") { history.addLast(v.toFloat()); while (history.size > 60) history.removeFirst() }
    }

    @SuppressLint("MissingPermission")
    private fun listenLocation(ctx: Context) {
        // No LocationManager means no location, and start carries on.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // Runs on the main looper given below. It stores the fix, tells locationListeners, and
        // publishes so gpsKmh refreshes.
        val l = LocationListener { loc -> lastLocation = loc; locationListeners.forEach { it(loc) }; publish() }
        // Both providers feed the same listener, so whichever fix arrives last becomes
        // lastLocation.
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                // GPS is tried first. A network fix seeds lastLocation only when GPS had none.
                lm.getLastKnownLocation(p)?.let { if (lastLocation == null) lastLocation = it }
                // Asks for updates at least one second apart with no minimum distance. A
                // SecurityException or a missing provider is caught per provider.
                lm.requestLocationUpdates(p, 1000L, 0f, l, Looper.getMainLooper())
            } catch (t: Throwable) { Log.w(T, "위치 $p: $t") }
        }
    }

    private fun publish() {
        val s = fold()
        // Skips delivery when the new fold equals the last one, so repeated polls with no change
        // notify nobody.
        if (s == last) return
        last = s
        // Delivers to a copy of the list, directly when already on the main thread and by posting
        // otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) listeners.toList().forEach { it(s) }
        else main.post { listeners.toList().forEach { it(s) } }
    }

    /** 원시값 → Snapshot. 스위치 값 1=켜짐, 2=꺼짐, 그 밖(0, 없음)=모름. */
    private fun fold(): Snapshot {
        // Works on a copy taken under the lock, so the long fold below never holds raw.
        val r = synchronized(raw) { HashMap(raw) }
        // Raw values are doubles, and i rounds them, so 1.6 becomes 2.
        fun i(k: String) = r[k]?.let { Math.round(it).toInt() }
        fun f(k: String) = r[k]?.toFloat()
        // A rounded value of 1 means on and 2 means off. 0, other values or a missing key mean
        // unknown.
        fun b(k: String) = when (i(k)) { 1 -> true; 2 -> false; else -> null }
        // Null when no key in the range exists. Otherwise missing slots become Int.MIN_VALUE:
        // ints("seatVent", 2, 1) reads seatVent1 and seatVent2.
        fun ints(prefix: String, n: Int, from: Int = 0) =
            if ((from until from + n).none { r.containsKey(prefix + it) }) null
            else IntArray(n) { i(prefix + (from + it)) ?: Int.MIN_VALUE }
        // Only known locks count. lock0=1 with lock1=2 gives locked=false, and no known lock gives
        // null.
        val locks = (0..3).mapNotNull { b("lock$it") }
        // Keeps nulls, so each index still matches a door position.
        val doors = (0..3).map { b("door$it") }
        // gearCur wins over gearRaw when both exist.
        val gear = i("gearCur") ?: i("gearRaw")
        val restH = i("restH"); val restM = i("restM")
        // An error code of 0 counts as no error.
        val err = i("error")?.takeIf { it != 0 }
        val specs = CarFn.values().mapNotNull { fn -> i("spec:" + fn.id)?.let { fn.id to it } }.toMap()
        // Derived fields follow these rules. A window value below 0 is unknown, and above 0 means
        // open. An unknown child-lock side reads false. Seat levels below 0 become 0. Tyre
        // pressure arrives in bar and is multiplied by 100, and missing tyres give 0. A missing
        // tyre temperature becomes -1000. GPS m/s times 3.6 gives km/h. restH=1 and restM=20 give
        // 80 minutes. tripTime is divided by 60. windMode outside 1..7, regen 0 and chargeLimit
        // outside 1..100 become null. available needs devices and no error.
        return Snapshot(
            specValues = specs,
            locked = if (locks.isEmpty()) null else locks.all { it },
            trunkOpen = b("tailState"), windowsOpen = i("window")?.takeIf { it >= 0 }?.let { it > 0 },
            mirrorFolded = b("mirror"), sunshadePos = i("sunshade"),
            childLock = if (b("childLock1") == null && b("childLock2") == null) null
                else booleanArrayOf(b("childLock1") == true, b("childLock2") == true),
            ambientOn = b("ambient"), seatVent = ints("seatVent", 2, 1)?.map { if (it < 0) 0 else it }?.toIntArray(),
            seatHeat = ints("seatHeat", 2, 1)?.map { if (it < 0) 0 else it }?.toIntArray(),
            drlOn = b("drl") ?: b("drl2"), steerHeat = b("steerHeat"), defrostFront = b("defrost1"), defrostRear = b("defrost2"),
            rainClose = b("rain"), autoWiper = b("autoWiper"), rearWindowLock = b("rearwinlock"), welcomeLight = b("welcome"),
            acAntibac = b("antibac"), rearAcOn = b("rearac"), windMode = i("windMode")?.takeIf { it in 1..7 },
            lockRiseWindow = b("lockrise"), longPressWindow = b("longpresswin"), mirrorAutoFold = b("mirrorauto"),
            autoLock = b("autolock"), overspeedLock = b("overspeed"), regen = i("regen")?.takeIf { it != 0 },
            chargeLimit = i("chargelimit")?.takeIf { it in 1..100 },
            acTempC = i("acT1"), acTemp2C = i("acT2"), acWind = i("acWind"), acAuto = b("acAuto"),
            acCompressor = b("acComp"), acDual = i("acDual")?.let { it == 1 }, acInner = b("acCycle"), acOn = b("acOn"),
            outTempC = i("outTemp"),
            // 타이어 압력은 bar 로 들어오고 스냅샷은 kPa
            tyreKpa = if ((0..3).none { r.containsKey("tyre$it") }) null else FloatArray(4) { (f("tyre$it") ?: 0f) * 100f },
            tyreTempC = ints("tyreT", 4)?.map { if (it == Int.MIN_VALUE) -1000 else it }?.toIntArray(),
            speedKmh = r["speed"], gpsKmh = lastLocation?.takeIf { it.hasSpeed() }?.let { it.speed * 3.6 },
            socPct = f("soc") ?: f("socInt"), charging = i("chargeState") == 1, chargingKw = f("chargeKw"),
            chargeRestMin = if (restH == null && restM == null) null else (restH ?: 0) * 60 + (restM ?: 0),
            usableKwh = f("kwh") ?: f("kwh2"), plugged = i("gun")?.let { it != 0 }, chargingState = i("chargeState"),
            odoKm = f("odo"), tripKm = f("trip"), tripMiles = i("tripUnit") == 1, consumption = f("cons0") ?: f("cons1"),
            available = devices.isNotEmpty() && err == null, doorsOpen = if (doors.all { it == null }) null else BooleanArray(4) { doors[it] == true },
            tripMin = i("tripTime")?.let { it / 60 }, consHistory = if (history.isEmpty()) null else history.toFloatArray(),
            instantCons = f("instCons"), rangeKm = i("range") ?: i("range2"), rangeMiles = i("rangeUnit") == 1,
            gearLabel = when (gear) { 3 -> "P"; 1 -> "R"; 0 -> "N"; 2 -> "D"; else -> "–" }, driveMode = i("gear"),
            sdkStatus = if (err != null) "차량 SDK 오류 $err" else status,
            motorRpm = ints("mrpm", 4), motorTorque = ints("mtq", 4), motorTempC = ints("mtemp", 4),
        )
    }

    /**
     * 차량 기능 하나를 바꾼다. on 이 없으면 지금과 반대로, level 이 있으면 그 단계로.
     * spec 이 있으면 pre 값들, 정한 값, post 값들 순서로 세터에 보낸다.
     * 바뀐 상태 이름(SwitchVoiceMap 의 state: "켜기"/"끄기"/"열기"/"닫기"/단계 라벨)을 돌려준다. 못 보냈으면 null.
     */
    fun press(fn: CarFn, on: Boolean? = null, level: Int? = null): String? {
        // Every decision below uses the last published snapshot, not a fresh read.
        val s = last
        // An explicit on wins. Otherwise it toggles, and an unknown state counts as off, so null
        // becomes on.
        fun flip(cur: Boolean?) = on ?: (cur != true)
        // An explicit level wins. Otherwise it takes the step after the current value, wrapping
        // round. With steps [70,80,90,100], cur=100 gives index (3+1)%4=0, so 70. cur=null gives
        // indexOf -1, so the first step.
        fun next(cur: Int?, steps: List<Int>) = level ?: steps[(steps.indexOf(cur) + 1) % steps.size]
        fun name(b: Boolean) = if (b) "켜기" else "끄기"
        // Functions with a spec return inside this block. The per-field commands further down
        // serve only functions without one.
        fn.spec?.let { sp ->
            val cur = s.specValues[fn.id]
            // A cycle spec steps through its values, and on=false jumps to the first one. A plain
            // spec compares the current value with sp.on: when it matches and on is null,
            // flip(true) gives false, so sp.off is sent.
            val v = when {
                sp.cycle != null -> level?.takeIf { l -> sp.cycle.any { it.first == l } }
                    ?: if (on == false) sp.cycle.first().first else next(cur, sp.cycle.map { it.first })
                else -> if (flip(cur == sp.on)) sp.on else sp.off
            }
            // The results of the pre and post sends are ignored. Only the main value decides
            // success.
            for (x in sp.pre) send(sp.dev, sp.set, x)
            val ok = send(sp.dev, sp.set, v)
            for (x in sp.post) send(sp.dev, sp.set, x)
            // Reports the cycle label for the sent value when there is one. Otherwise it reports
            // 켜기 or 끄기 by whether v equals sp.on.
            return if (!ok) null else sp.cycle?.firstOrNull { it.first == v }?.second ?: name(v == sp.on)
        }
        // 스냅샷 필드로 그리는 기능: 장치, 세터, 인자, 바뀐 뒤 켜짐 여부
        class Cmd(val dev: String, val set: String, val on: Boolean, vararg val args: Int)
        // Appends 1 for on and 2 for off after any leading arguments, the same encoding fold's b
        // reads. CHILD_R with childLock[1]=false sends (2, 1).
        fun sw(dev: String, set: String, cur: Boolean?, vararg lead: Int) = flip(cur).let { Cmd(dev, set, it, *lead, if (it) 1 else 2) }
        val c = when (fn) {
            CarFn.LOCK -> sw("doorlock", "setDoorLock", s.locked)
            CarFn.TRUNK -> sw("setting", "setTailState", s.trunkOpen)
            // Not a toggle: a null on counts as on, so it opens fully, and only on=false sends 0.
            CarFn.WIN_OPEN -> (on != false).let { Cmd("doorlock", "setWindowOpenPercent", it, if (it) 100 else 0) }
            CarFn.WIN_CLOSE -> (on != false).let { Cmd("doorlock", "setWindowOpenPercent", it, if (it) 0 else 100) }
            CarFn.WIN_VENT -> (on != false).let { Cmd("doorlock", "setWindowOpenPercent", it, if (it) 10 else 0) }
            CarFn.REAR_WIN_LOCK -> sw("doorlock", "setRearWindowLock", s.rearWindowLock)
            CarFn.MIRROR -> sw("doorlock", "setRearMirrorFold", s.mirrorFolded)
            // An explicit level is sent as the position. Otherwise it toggles between 100 and 0,
            // treating a position above 50 as open. The result counts as on when the position is
            // above 50.
            CarFn.SUNSHADE -> (level ?: if (flip((s.sunshadePos ?: 0) > 50)) 100 else 0).let { Cmd("doorlock", "setSunshadePosition", it > 50, it) }
            // Leading argument 1 picks the same side getChildLockState:1 reads.
            CarFn.CHILD_L -> sw("doorlock", "setChildLockState", s.childLock?.get(0), 1)
            CarFn.CHILD_R -> sw("doorlock", "setChildLockState", s.childLock?.get(1), 2)
            CarFn.AUTO_LOCK -> sw("setting", "setAutoLockState", s.autoLock)
            CarFn.OVERSPEED_LOCK -> sw("setting", "setOverspeedLockState", s.overspeedLock)
            CarFn.LOCK_RISE -> sw("setting", "setLockCloseWindowState", s.lockRiseWindow)
            CarFn.LONG_PRESS_WIN -> sw("setting", "setLongPressWindowState", s.longPressWindow)
            CarFn.MIRROR_AUTOFOLD -> sw("setting", "setMirrorAutoFoldState", s.mirrorAutoFold)
            CarFn.RAIN -> sw("setting", "setRainCloseWindowState", s.rainClose)
            CarFn.WIPER -> sw("setting", "setAutoRainWiperState", s.autoWiper)
            // Toggles between levels 3 and 2. Level 3 is reported as on.
            CarFn.REGEN -> (level ?: if (flip(s.regen == 3)) 3 else 2).let { Cmd("setting", "setRegenLevel", it == 3, it) }
            CarFn.SEAT_HEAT, CarFn.SEAT_HEAT_P, CarFn.SEAT_VENT, CarFn.SEAT_VENT_P -> {
                val heat = fn == CarFn.SEAT_HEAT || fn == CarFn.SEAT_HEAT_P
                // Index 0 is for the variants without _P and 1 for the _P ones. The setter gets
                // index + 1 as its first argument.
                val i = if (fn == CarFn.SEAT_HEAT || fn == CarFn.SEAT_VENT) 0 else 1
                val cur = (if (heat) s.seatHeat else s.seatVent)?.get(i) ?: 0
                // on=true keeps a nonzero level or uses 1, on=false sends 0, and null cycles
                // 0→1→2→0 (cur 2 gives 3%3=0). Every level is clamped to 0..2.
                val lv = (level ?: when (on) { true -> if (cur > 0) cur else 1; false -> 0; null -> (cur + 1) % 3 }).coerceIn(0, 2)
                Cmd("seat", if (heat) "setSeatHeatLevel" else "setSeatVentLevel", lv > 0, i + 1, lv)
            }
            CarFn.STEER -> sw("seat", "setSteeringWheelWarmState", s.steerHeat)
            CarFn.DEFROST_F -> sw("ac", "setDefrostState", s.defrostFront, 1)
            CarFn.DEFROST_R -> sw("ac", "setDefrostState", s.defrostRear, 2)
            CarFn.REAR_AC -> sw("ac", "setRearAcState", s.rearAcOn)
            CarFn.ANTIBAC -> sw("ac", "setAcAntibacState", s.acAntibac)
            // Steps through modes 1..7 and always reports 켜기.
            CarFn.WIND_MODE -> Cmd("ac", "setAcWindMode", true, next(s.windMode, (1..7).toList()))
            CarFn.AMBIENT -> sw("light", "setAmbientState", s.ambientOn)
            CarFn.DRL -> sw("light", "setDayTimeLightState", s.drlOn)
            CarFn.WELCOME -> sw("light", "setWelcomeLightState", s.welcomeLight)
            // Steps through 70, 80, 90 and 100 unless a level is given. Any limit below 100 is
            // reported as on.
            CarFn.CHARGE_LIMIT -> next(s.chargeLimit, listOf(70, 80, 90, 100)).let { Cmd("charging", "setChargeLimit", it < 100, it) }
            else -> return null
        }
        // A failed send makes the whole press return null.
        if (!send(c.dev, c.set, *c.args)) return null
        // The trunk speaks in open and close words. Every other function uses 켜기 and 끄기.
        return if (fn == CarFn.TRUNK) (if (c.on) "열기" else "닫기") else name(c.on)
    }
}
