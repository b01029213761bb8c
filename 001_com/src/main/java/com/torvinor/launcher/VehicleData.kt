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
 * 차량 상태 허브. 002_sdk 리스너들이 SdkEvents 로 넘기는 값과 리스너가 없는 값(게터 폴링)을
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

    @Volatile var lastLocation: Location? = null
    @Volatile var last = Snapshot(); private set
    private val listeners = mutableListOf<(Snapshot) -> Unit>()
    private val raw = HashMap<String, Double>()
    private val history = ArrayDeque<Float>()
    private val main = Handler(Looper.getMainLooper())
    private var devices: Map<String, Any> = emptyMap()
    private var status = ""
    private var started = false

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

    fun observe(l: (Snapshot) -> Unit) { listeners.add(l); l(last) }
    fun unobserve(l: (Snapshot) -> Unit) { listeners.remove(l) }

    /** 장치를 얻고 11개 리스너를 등록, SdkEvents 싱크를 깔고 1초 폴링과 위치 수신을 시작한다. */
    fun start(ctx: Context) {
        if (started) return
        started = true
        val app = ctx.applicationContext
        SdkEvents.sink = SdkEvents.Sink { k, v -> main.post { synchronized(raw) { raw[k] = v }; onEvent(k, v); publish() } }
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
            devices = mapOf("ac" to ac, "charging" to ch, "collectdata" to cd, "doorlock" to dl, "gearbox" to gb,
                "instrument" to ins, "light" to li, "seat" to se, "setting" to st, "statistic" to sa, "tyre" to ty)
        } catch (t: Throwable) {
            // 차량 SDK 가 없는 기기 — available=false 로 칩에 사유 표시
            status = "차량 SDK 없음: ${t.javaClass.simpleName}"; Log.w(T, status, t)
        }
        listenLocation(app)
        main.post(object : Runnable { override fun run() { poll(); main.postDelayed(this, 1000) } })
    }

    /** 장치 세터 호출. 인자 개수에 맞는 메서드를 찾는다. 실패하면 false. */
    fun send(dev: String, method: String, vararg args: Int): Boolean {
        val d = devices[dev] ?: return false
        return try {
            val m = d.javaClass.methods.first { it.name == method && it.parameterTypes.size == args.size }
            m.invoke(d, *args.toTypedArray()); Log.i(T, "send $dev.$method${args.toList()}"); poll(); true
        } catch (t: Throwable) { Log.w(T, "send $dev.$method 실패: $t"); false }
    }

    /** 장치 게터 값. "이름:인자" 형식이면 int 인자 하나를 넘긴다. 없으면 null. */
    private fun read(dev: String, getter: String): Double? {
        val d = devices[dev] ?: return null
        val name = getter.substringBefore(':'); val arg = getter.substringAfter(':', "").toIntOrNull()
        return try {
            val m = d.javaClass.getMethod(name, *(if (arg != null) arrayOf(Int::class.java) else emptyArray()))
            (if (arg != null) m.invoke(d, arg) else m.invoke(d)) as? Number
        } catch (t: Throwable) { null }?.toDouble()
    }

    private fun poll() {
        if (devices.isEmpty()) { publish(); return }
        val got = HashMap<String, Double>()
        for ((k, dev, g) in polled) read(dev, g)?.let { got[k] = it }
        for (fn in CarFn.values()) fn.spec?.let { sp -> read(sp.dev, sp.get)?.let { got["spec:" + fn.id] = it } }
        synchronized(raw) { raw.putAll(got) }
        publish()
    }

    /** 이벤트에 딸린 일: 순간전비 기록. */
    private fun onEvent(k: String, v: Double) {
        if (k == "instCons") { history.addLast(v.toFloat()); while (history.size > 60) history.removeFirst() }
    }

    @SuppressLint("MissingPermission")
    private fun listenLocation(ctx: Context) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val l = LocationListener { loc -> lastLocation = loc; publish() }
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                lm.getLastKnownLocation(p)?.let { if (lastLocation == null) lastLocation = it }
                lm.requestLocationUpdates(p, 1000L, 0f, l, Looper.getMainLooper())
            } catch (t: Throwable) { Log.w(T, "위치 $p: $t") }
        }
    }

    private fun publish() {
        val s = fold()
        if (s == last) return
        last = s
        if (Looper.myLooper() == Looper.getMainLooper()) listeners.toList().forEach { it(s) }
        else main.post { listeners.toList().forEach { it(s) } }
    }

    /** 원시값 → Snapshot. 스위치 값 1=켜짐, 2=꺼짐, 그 밖(0, 없음)=모름. */
    private fun fold(): Snapshot {
        val r = synchronized(raw) { HashMap(raw) }
        fun i(k: String) = r[k]?.let { Math.round(it).toInt() }
        fun f(k: String) = r[k]?.toFloat()
        fun b(k: String) = when (i(k)) { 1 -> true; 2 -> false; else -> null }
        fun ints(prefix: String, n: Int, from: Int = 0) =
            if ((from until from + n).none { r.containsKey(prefix + it) }) null
            else IntArray(n) { i(prefix + (from + it)) ?: Int.MIN_VALUE }
        val locks = (0..3).mapNotNull { b("lock$it") }
        val doors = (0..3).map { b("door$it") }
        val gear = i("gearCur") ?: i("gearRaw")
        val restH = i("restH"); val restM = i("restM")
        val err = i("error")?.takeIf { it != 0 }
        val specs = CarFn.values().mapNotNull { fn -> i("spec:" + fn.id)?.let { fn.id to it } }.toMap()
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
     * spec 이 있으면 pre 값들, 정한 값, post 값들 순서로 세터에 보낸다. 보낸 값을 돌려준다(못 보냈으면 null).
     */
    fun press(fn: CarFn, on: Boolean? = null, level: Int? = null): Int? {
        val s = last
        fun sw(b: Boolean) = if (b) 1 else 2
        fun flip(cur: Boolean?) = on ?: (cur != true)
        fun next(cur: Int?, steps: List<Int>) = level ?: steps[(steps.indexOf(cur) + 1) % steps.size]
        fn.spec?.let { sp ->
            val cur = s.specValues[fn.id]
            val v = when {
                sp.cycle != null -> level?.takeIf { l -> sp.cycle.any { it.first == l } }
                    ?: if (on == false) sp.cycle.first().first else next(cur, sp.cycle.map { it.first })
                else -> if (flip(cur == sp.on)) sp.on else sp.off
            }
            for (x in sp.pre) send(sp.dev, sp.set, x)
            val ok = send(sp.dev, sp.set, v)
            for (x in sp.post) send(sp.dev, sp.set, x)
            return if (ok) v else null
        }
        val (dev, set, args) = when (fn) {
            CarFn.LOCK -> Triple("doorlock", "setDoorLock", intArrayOf(sw(flip(s.locked))))
            CarFn.TRUNK -> Triple("setting", "setTailState", intArrayOf(sw(flip(s.trunkOpen))))
            CarFn.WIN_OPEN -> Triple("doorlock", "setWindowOpenPercent", intArrayOf(if (on == false) 0 else 100))
            CarFn.WIN_CLOSE -> Triple("doorlock", "setWindowOpenPercent", intArrayOf(if (on == false) 100 else 0))
            CarFn.WIN_VENT -> Triple("doorlock", "setWindowOpenPercent", intArrayOf(if (on == false) 0 else 10))
            CarFn.REAR_WIN_LOCK -> Triple("doorlock", "setRearWindowLock", intArrayOf(sw(flip(s.rearWindowLock))))
            CarFn.MIRROR -> Triple("doorlock", "setRearMirrorFold", intArrayOf(sw(flip(s.mirrorFolded))))
            CarFn.SUNSHADE -> Triple("doorlock", "setSunshadePosition", intArrayOf(level ?: if (flip((s.sunshadePos ?: 0) > 50)) 100 else 0))
            CarFn.CHILD_L -> Triple("doorlock", "setChildLockState", intArrayOf(1, sw(flip(s.childLock?.get(0)))))
            CarFn.CHILD_R -> Triple("doorlock", "setChildLockState", intArrayOf(2, sw(flip(s.childLock?.get(1)))))
            CarFn.AUTO_LOCK -> Triple("setting", "setAutoLockState", intArrayOf(sw(flip(s.autoLock))))
            CarFn.OVERSPEED_LOCK -> Triple("setting", "setOverspeedLockState", intArrayOf(sw(flip(s.overspeedLock))))
            CarFn.LOCK_RISE -> Triple("setting", "setLockCloseWindowState", intArrayOf(sw(flip(s.lockRiseWindow))))
            CarFn.LONG_PRESS_WIN -> Triple("setting", "setLongPressWindowState", intArrayOf(sw(flip(s.longPressWindow))))
            CarFn.MIRROR_AUTOFOLD -> Triple("setting", "setMirrorAutoFoldState", intArrayOf(sw(flip(s.mirrorAutoFold))))
            CarFn.RAIN -> Triple("setting", "setRainCloseWindowState", intArrayOf(sw(flip(s.rainClose))))
            CarFn.WIPER -> Triple("setting", "setAutoRainWiperState", intArrayOf(sw(flip(s.autoWiper))))
            CarFn.REGEN -> Triple("setting", "setRegenLevel", intArrayOf(level ?: if (flip(s.regen == 3)) 3 else 2))
            CarFn.SEAT_HEAT, CarFn.SEAT_HEAT_P, CarFn.SEAT_VENT, CarFn.SEAT_VENT_P -> {
                val heat = fn == CarFn.SEAT_HEAT || fn == CarFn.SEAT_HEAT_P
                val i = if (fn == CarFn.SEAT_HEAT || fn == CarFn.SEAT_VENT) 0 else 1
                val cur = (if (heat) s.seatHeat else s.seatVent)?.get(i) ?: 0
                val lv = level ?: when (on) { true -> if (cur > 0) cur else 1; false -> 0; null -> (cur + 1) % 3 }
                Triple("seat", if (heat) "setSeatHeatLevel" else "setSeatVentLevel", intArrayOf(i + 1, lv.coerceIn(0, 2)))
            }
            CarFn.STEER -> Triple("seat", "setSteeringWheelWarmState", intArrayOf(sw(flip(s.steerHeat))))
            CarFn.DEFROST_F -> Triple("ac", "setDefrostState", intArrayOf(1, sw(flip(s.defrostFront))))
            CarFn.DEFROST_R -> Triple("ac", "setDefrostState", intArrayOf(2, sw(flip(s.defrostRear))))
            CarFn.REAR_AC -> Triple("ac", "setRearAcState", intArrayOf(sw(flip(s.rearAcOn))))
            CarFn.ANTIBAC -> Triple("ac", "setAcAntibacState", intArrayOf(sw(flip(s.acAntibac))))
            CarFn.WIND_MODE -> Triple("ac", "setAcWindMode", intArrayOf(next(s.windMode, (1..7).toList())))
            CarFn.AMBIENT -> Triple("light", "setAmbientState", intArrayOf(sw(flip(s.ambientOn))))
            CarFn.DRL -> Triple("light", "setDayTimeLightState", intArrayOf(sw(flip(s.drlOn))))
            CarFn.WELCOME -> Triple("light", "setWelcomeLightState", intArrayOf(sw(flip(s.welcomeLight))))
            CarFn.CHARGE_LIMIT -> Triple("charging", "setChargeLimit", intArrayOf(next(s.chargeLimit, listOf(70, 80, 90, 100))))
            else -> return null
        }
        return if (send(dev, set, *args)) args.last() else null
    }
}
