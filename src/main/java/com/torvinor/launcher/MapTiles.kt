package com.torvinor.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 전역 Web Mercator 타일 로더 + 디스크 캐시.
 *
 * 기본은 OpenStreetMap(키 불필요). 설정에서 V-World 키를 넣으면 V-World 로 전환한다.
 *
 * 네트워크는 백그라운드에서 받고, 메모리 LRU 로 최근 타일을 들고 있는다.
 */
object MapTiles {
    const val SIZE = 256
    private const val TAG = "BeetleMap"

    // V-World 가 키 오류(HTTP 401/403)를 주면 이후엔 OSM 으로 돌린다. clearCache 때 풀린다.
    @Volatile private var vworldBlocked = false
    // 베이스 스타일 (null=OSM) — 설정 소스 번호로 정한다. 라벨 레이어는 style() 값으로 판단.
    private fun style(ctx: Context): String? {
        val cfg = DashConfig(ctx)
        // A blank key always means OSM, whatever mapSource says.
        if (vworldBlocked || cfg.vworldKey.isBlank()) return null
        return when (cfg.mapSource) {
            1 -> null                 // OpenStreetMap 강제
            2 -> "midnight"           // 다크
            3 -> "Base"               // 도로지도
            4 -> "gray"               // 회색
            5 -> "Satellite"          // 위성 영상
            else -> "Base"            // 그 밖의 값은 기본 도로지도
        }
    }

    /** V-World 로 쓰는 중인지 */
    fun usingVworld(ctx: Context) = style(ctx) != null

    /** 어두운 베이스(midnight/Satellite)인지 */
    fun darkBase(ctx: Context): Boolean {
        val s = style(ctx); return s == "midnight" || s == "Satellite"
    }

    /** 라벨 레이어(Hybrid) 타일 (베이스 위에 덧그림). OSM 모드에선 null */
    fun label(ctx: Context, z: Int, x: Int, y: Int): Bitmap? {
        if (!usingVworld(ctx)) return null
        return fetch(ctx, z, x, y, "Hybrid", "h")
    }

    private fun url(ctx: Context, z: Int, x: Int, y: Int): String {
        val key = DashConfig(ctx).vworldKey
        val s = style(ctx)
        if (s == null) {
            return "https://tile.openstreetmap.org/$z/$x/$y.png"
        }
        // WMTS: {Style}/{TileMatrix}/{TileRow=y}/{TileCol=x}.확장자 — OSM x/y 와 순서가 다르다.
        val fmt = if (s == "Satellite") "jpeg" else "png"
        // WMTS puts the row (y) before the column (x), the reverse of the OSM path.
        return "https://api.vworld.kr/req/wmts/1.0.0/$key/$s/$z/$y/$x.$fmt"
    }

    // 스타일이 다르면 캐시 키도 다르게 (전환 시 낡은 타일 재사용 방지)
    private fun key(ctx: Context, z: Int, x: Int, y: Int) =
        (style(ctx)?.take(4) ?: "osm") + "/$z/$x/$y"

    /**
     * Without an overridden sizeOf, the limit counts entries: at most 160 bitmaps.
     */
    private val mem = LruCache<String, Bitmap>(160)
    private val inFlight = Collections.synchronizedSet(HashSet<String>())
    /**
     * Shared by fetch, trim and the prefetch jobs. A prefetch job holds one thread while it queues
     * its tiles.
     */
    private val io = Executors.newFixedThreadPool(3)

    // 한반도 전체 (대략 위도 33~38.65, 경도 124.5~131)
    private val KOREA = doubleArrayOf(33.0, 38.65, 124.5, 131.0)

    /**
     * mkdirs runs on every call, so the directory exists even after it has been deleted.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "tiles").apply { mkdirs() }
    // 예전 캐시 위치(cacheDir). cacheMb·clearCache 에서만 본다.
    private fun oldDir(ctx: Context) = File(ctx.cacheDir, "tiles")

    /** 타일을 새로 받았거나 V-World 가 거부돼 소스가 바뀌었을 때 불리는 콜백 */
    @Volatile var onTile: (() -> Unit)? = null

    /**
     * 타일을 가져온다. 메모리/캐시에 있으면 즉시 반환, 없으면 null 을 돌려주고
     * 백그라운드로 받아 와서 [onTile] 콜백으로 알린다.
     */
    fun get(ctx: Context, z: Int, x: Int, y: Int): Bitmap? = fetch(ctx, z, x, y, null, null)

    private fun fetch(ctx: Context, z: Int, x: Int, y: Int, layer: String?, prefix: String?): Bitmap? {
        // The "h" prefix keeps label tiles apart from base tiles of the same style, zoom and
        // position, both in memory and on disk. blocking() builds the same key, so tiles it saves
        // are found here.
        val k = (prefix ?: "") + key(ctx, z, x, y)
        mem.get(k)?.let { return it }

        // 디스크
        val f = File(dir(ctx), k.replace('/', '_') + ".png")
        if (f.isFile) {
            runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()?.let {
                mem.put(k, it); return it
            }
        }

        // 네트워크 (중복 요청 방지)
        if (inFlight.add(k)) {
            // The address is taken with the key, so a queued request keeps the source its cache name
            // says even if V-World is blocked before it runs.
            val u = if (layer == null) url(ctx, z, x, y)
                else "https://api.vworld.kr/req/wmts/1.0.0/${DashConfig(ctx).vworldKey}/$layer/$z/$y/$x.png"
            io.execute {
                var conn: HttpURLConnection? = null
                try {
                    conn = URL(u).openConnection() as HttpURLConnection
                    conn.connectTimeout = 6000; conn.readTimeout = 10000
                    conn.setRequestProperty("User-Agent", "BeetleLauncher/1.48")
                    if (conn.responseCode == 200) {
                        // The raw bytes are kept so the file matches exactly what the server sent.
                        // BitmapFactory detects the format from content, so JPEG bytes in a ".png"
                        // file still decode.
                        val bytes = conn.inputStream.readBytes()
                        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        if (bmp != null) {
                            mem.put(k, bmp)
                            runCatching {
                                f.parentFile?.mkdirs(); f.writeBytes(bytes)
                            }
                            // Called on an io thread.
                            onTile?.invoke()
                        }
                    } else if (conn.responseCode == 401 || conn.responseCode == 403) {
                        // 키가 거부됐다. 이유를 로그로 남기고 이후엔 OSM 으로 돌린다.
                        if (DashConfig(ctx).vworldKey.isNotBlank() && !vworldBlocked) {
                            // Only the first rejection logs and notifies. From then on style()
                            // returns null, so keys switch to "osm/..." and new requests go to
                            // OSM.
                            vworldBlocked = true
                            Log.w(TAG, "브이월드 거부(HTTP ${conn.responseCode}) — OSM 으로 돌린다. " +
                                    "인증키 신청에서 도메인을 DEFAULT 로 등록했는지, 활용 API 에 2D 지도가 있는지 확인하라")
                            onTile?.invoke()   // 새 소스로 다시 그리게
                        }
                    } else if (conn.responseCode != 404) {
                        Log.w(TAG, "타일 HTTP ${conn.responseCode}")
                    }
                } catch (t: Throwable) { Log.w(TAG, "타일 실패: $t") }
                finally { conn?.disconnect(); inFlight.remove(k) }
            }
        }
        return null
    }

    // 마지막으로 trim 한 시각. 1분 안에 다시 부르면 건너뛴다.
    @Volatile private var lastTrim = 0L

    /**
     * 캐시 용량이 한도를 넘으면 오래된 것부터 지운다 (백그라운드에서).
     */
    fun trim(ctx: Context, maxMb: Int = DashConfig(ctx).mapCacheMb) {
        val now = System.currentTimeMillis()
        // lastTrim is set before the work runs, so calls within 60 s are dropped even if the
        // earlier trim has not finished.
        if (now - lastTrim < 60_000) return
        lastTrim = now
        io.execute {
            try {
                val d = dir(ctx).listFiles() ?: return@execute
                // Oldest by modification time go first.
                val sorted = d.sortedBy { it.lastModified() }
                var total = sorted.sumOf { it.length() }
                // For example, 100 MB gives 104,857,600 bytes.
                val limit = maxMb.toLong() * 1024 * 1024
                if (total <= limit) return@execute
                var n = 0
                for (f in sorted) {
                    if (total <= limit) break
                    // The size is subtracted even if delete fails, so the loop always ends.
                    total -= f.length()
                    if (f.delete()) n++
                }
                Log.w(TAG, "타일 캐시 정리: ${n}개 지움 (상한 ${maxMb}MB)")
            } catch (t: Throwable) {
                Log.w(TAG, "캐시 정리 실패: $t")
            }
        }
    }

    /**
     * 경로를 따라 지도 타일을 미리 받아 둔다. [pts] 는 위도·경도를 번갈아 담은 배열.
     */
    fun prefetchRoute(
        ctx: Context, pts: DoubleArray,
        zs: IntArray = intArrayOf(16, 17, 18),
        cap: Int = 1500,
    ) {
        io.execute {
            val tiles = LinkedHashSet<Triple<Int, Int, Int>>()
            var i = 0
            // The cap is checked once per route point, so the set can overshoot it by up to
            // zs.size × 9 tiles.
            while (i + 1 < pts.size && tiles.size < cap) {
                val lat = pts[i]; val lon = pts[i + 1]
                for (z in zs) {
                    // Example: lon 127 at z=16 gives 65536 × 307/360 ≈ 55887.6, which is tile
                    // 55887.
                    val cx = (worldX(lon, z) / SIZE).toInt()
                    val cy = (worldY(lat, z) / SIZE).toInt()
                    for (dy in -1..1) for (dx in -1..1) tiles.add(Triple(z, cx + dx, cy + dy))
                }
                // pts holds lat,lon pairs, so a step of 12 moves six points ahead.
                i += 12                              // 경로 점을 6개씩 건너뛰며 듬성듬성
            }
            Log.w(TAG, "경로 지도 미리 받기: ${tiles.size}장")
            for ((z, x, y) in tiles) {
                // Negative indices are skipped. The ±1 neighbours can go below zero at the map
                // edge.
                if (x < 0 || y < 0) continue
                get(ctx, z, x, y)                // 캐시 히트면 즉시, 미스면 백그라운드 다운로드
            }
            trim(ctx)
        }
    }

    @Volatile var bulkRunning = false
        private set
    @Volatile private var bulkStop = false

    fun stopBulk() { bulkStop = true }
    // 와이파이(또는 이더넷)에 붙었는지. 판정에 실패하면 false
    fun onWifi(ctx: Context): Boolean = runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager
        val nw = cm?.activeNetwork
        val caps = nw?.let { cm?.getNetworkCapabilities(it) }
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
    }.getOrDefault(false)

    /**
     * 전국(한반도) 개요 지도 타일을 와이파이에서 백그라운드로 받아 둔다.
     *
     * 이미 디스크에 있는 타일은 건너뛴다. 진행은 200장마다 [onProgress] 로 넘기고,
     * 와이파이가 아니면 (-1, 0) 으로 알리고 시작하지 않는다.
     */
    fun prefetchKorea(
        ctx: Context,
        zs: IntArray = intArrayOf(12, 13, 14),
        onProgress: (done: Int, total: Int) -> Unit,
    ) {
        if (bulkRunning) return
        if (!onWifi(ctx)) { Log.w(TAG, "와이파이가 아니라 전국 개요를 시작하지 않는다"); onProgress(-1, 0); return }
        bulkRunning = true; bulkStop = false
        // Long-running threads hold the application context, not the caller's.
        val appCtx = ctx.applicationContext
        // These are separate threads rather than the io pool, so on-screen tile fetches are not
        // starved during a bulk run.
        Thread({
            try {
                // 작업 큐를 미리 만든다 (zoom → 타일 범위)
                val jobs = ArrayList<IntArray>()        // {z, tx, ty}
                for (z in zs) {
                    // Y grows southward, so max latitude with min longitude gives the smallest tx
                    // and ty. The ranges below therefore run upward.
                    val (tx0, ty0) = tileOf(KOREA[1], KOREA[2], z)   // 서북
                    val (tx1, ty1) = tileOf(KOREA[0], KOREA[3], z)   // 동남
                    for (ty in ty0..ty1) for (tx in tx0..tx1) jobs.add(intArrayOf(z, tx, ty))
                }
                val total = jobs.size
                Log.w(TAG, "전국 개요: ${total}장 받기 시작")
                // 와이파이를 놓치면 통째로 멈춘다
                Thread({
                    while (bulkRunning && !bulkStop) {
                        if (!onWifi(appCtx)) { Log.w(TAG, "와이파이가 끊겼다 — 전국 개요 멈춤")
                            bulkStop = true; break }
                        try { Thread.sleep(30000) } catch (e: InterruptedException) { break }
                    }
                }, "bulk-wifi").apply { start() }
                val next = AtomicInteger(0)
                val done = AtomicInteger(0)
                val workers = ArrayList<Thread>()
                // Four workers pull indexes from one shared counter, so each job is taken exactly
                // once. Stopping leaves the rest untaken.
                for (t in 1..4) {
                    val th = Thread({
                        while (!bulkStop) {
                            val idx = next.getAndIncrement()
                            if (idx >= total) break
                            val (z, tx, ty) = jobs[idx]
                            blocking(appCtx, z, tx, ty)
                            val n = done.incrementAndGet()
                            // This runs on a worker thread, not the caller's.
                            if (n % 200 == 0) onProgress(n, total)
                        }
                    }, "bulk-$t")
                    th.start()
                    workers.add(th)
                }
                for (t in workers) t.join()
                // The final report is sent even when the run was stopped.
                onProgress(done.get(), total)
                Log.w(TAG, "전국 개요: ${done.get()}/$total ${if (bulkStop) "(멈춤)" else "완료"}")
                trim(appCtx)
            } catch (t: Throwable) {
                Log.w(TAG, "전국 개요 실패: $t")
            } finally { bulkRunning = false }
        }, "bulk-map").apply { start() }
    }

    /** 주어진 위경도를 포함하는 타일 좌표(정수) */
    private fun tileOf(lat: Double, lon: Double, z: Int): Pair<Int, Int> =
        Pair((worldX(lon, z) / SIZE).toInt(), (worldY(lat, z) / SIZE).toInt())

    /** 동기 다운로드 (백그라운드 스레드 전용). V-World 면 라벨 레이어도 함께 디스크에 받아 둔다 */
    private fun blocking(ctx: Context, z: Int, x: Int, y: Int) {
        val layers = if (usingVworld(ctx)) listOf<Pair<String?, String>>(null to "", "Hybrid" to "h")
            else listOf<Pair<String?, String>>(null to "")
        for ((layer, prefix) in layers) {
            val k = prefix + key(ctx, z, x, y)
            val f = File(dir(ctx), k.replace('/', '_') + ".png")
            if (f.isFile) continue                  // 이미 받음
            var conn: HttpURLConnection? = null
            try {
                val u = if (layer == null) url(ctx, z, x, y)
                    else "https://api.vworld.kr/req/wmts/1.0.0/${DashConfig(ctx).vworldKey}/$layer/$z/$y/$x.png"
                conn = URL(u).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 12000
                conn.setRequestProperty("User-Agent", "BeetleLauncher/1.48")
                if (conn.responseCode == 200) {
                    val bytes = conn.inputStream.readBytes()
                    // 너무 작은 응답은 저장하지 않는다
                    if (bytes.size > 100) {
                        // The bytes are only written to disk, not to memory. A later get() decodes
                        // them from the file.
                        f.parentFile?.mkdirs(); f.writeBytes(bytes)
                    }
                }
            } catch (t: Throwable) {} finally { conn?.disconnect() }
        }
    }

    /** 현재 위치 둘레 (2r+1)×(2r+1) 타일을 줌마다 미리 받아 둔다 */
    fun prefetchAround(
        ctx: Context, lat: Double, lon: Double,
        zs: IntArray = intArrayOf(16, 17, 18),
        r: Int = 3,
    ) {
        io.execute {
            var n = 0
            for (z in zs) {
                val cx = (worldX(lon, z) / SIZE).toInt()
                val cy = (worldY(lat, z) / SIZE).toInt()
                for (dy in -r..r) for (dx in -r..r) {
                    val x = cx + dx
                    if (x >= 0) {
                        val y = cy + dy
                        if (y >= 0) {
                            get(ctx, z, x, y)
                            n++
                        }
                    }
                }
            }
            Log.w(TAG, "둘레 지도 미리 받기: ${n}장 ($lat,$lon)")
            trim(ctx)
        }
    }

    /** 디스크 캐시 크기(MB). 예전 위치도 함께 센다 */
    fun cacheMb(ctx: Context): Long {
        val cur = dir(ctx).listFiles()?.sumOf { it.length() } ?: 0L
        val old = oldDir(ctx).listFiles()?.sumOf { it.length() } ?: 0L
        // Integer division rounds down, so anything under 1 MiB reports 0.
        return (cur + old) / 1048576
    }

    fun clearCache(ctx: Context) {
        dir(ctx).listFiles()?.forEach { it.delete() }
        oldDir(ctx).listFiles()?.forEach { it.delete() }
        mem.evictAll()
        // Lets V-World be tried again after a rejection.
        vworldBlocked = false
    }

    /**
     * Mercator projection. Example: lat 0 at z=0 gives 128, half of the 256 px world.
     */
    fun worldY(lat: Double, z: Int): Double {
        val r = Math.toRadians(lat)
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * SIZE * (1 shl z)
    }

    /**
     * Inverse of worldY.
     */
    fun latOf(worldY: Double, z: Int): Double =
        Math.toDegrees(Math.atan(Math.sinh(Math.PI - worldY * (2 * Math.PI) / ((1 shl z) * SIZE))))

    /**
     * Inverse of worldX.
     */
    fun lonOf(worldX: Double, z: Int): Double = worldX / ((1 shl z) * SIZE) * 360.0 - 180.0

    /**
     * lon −180 maps to 0 and lon 180 maps to SIZE × 2^z.
     */
    fun worldX(lon: Double, z: Int): Double = (lon + 180.0) / 360.0 * SIZE * (1 shl z)
}
