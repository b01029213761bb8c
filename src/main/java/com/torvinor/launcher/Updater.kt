package com.torvinor.launcher

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.torvinor.launcher.adb.AdbLink
import com.torvinor.launcher.adb.Ports
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 인앱 업데이트 (+ 자동 설치).
 *
 *   check()    latest.json 조회 → 이 빌드의 versionCode(148) 보다 크면 정보 반환
 *   download() apk 를 외부 파일 폴더(updates/) 로 스트리밍 다운로드(진행률 콜백)
 *   install()  무선ADB 가 열려 있으면 **조용한 자동 설치**(pm install -r) 시도 —
 *              로컬 ADB 셸에 apk 를 밀어 넣어 패키지매니저로 직접 설치, 성공하면 앱이 새 버전으로
 *              자동 재시작. ADB 가 없거나 셸 설치가 실패하면 **시스템 설치창**
 *              (ACTION_VIEW/INSTALL_PACKAGE) 로 폴백 — 이때 "알 수 없는 앱
 *              설치 허용"이 필요할 수 있어 안내를 붙인다.
 */
object Updater {
    data class Info(val versionCode: Int, val version: String, val apkUrl: String, val apkName: String,
                    val notes: String = "")

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private const val REMOTE_APK = "/data/local/tmp/beetle-update.apk"
    private const val SHELL_LOG = "/data/local/tmp/beetle-install.log"   // 셸 pm install 출력(실패 원인)
    private const val DL_LOG = "/sdcard/Download/beetle-install.log"     // 동일 로그를 공개 다운로드 폴더에도 사본

    /**
     * 최신 버전 확인. 새 버전이 있으면 Info, 없으면 null. 결과는 main 스레드로.
     * 실패 시 onResult(null, 실패 사유).
     */
    fun check(ctx: Context, onResult: (Info?, String?) -> Unit) {
        io.execute {
            val info: Info? = try { checkBlocking(ctx) } catch (e: Throwable) {
                Log.w(TAG, "확인 실패: $e")
                main.post { onResult(null, e.message ?: "네트워크 오류") }; return@execute
            }
            main.post { onResult(info, null) }
        }
    }

    private fun checkBlocking(ctx: Context): Info? {
        val base = DashConfig(ctx).updateUrl
        val json = JSONObject(httpText("${base}latest.json"))
        val code = json.optInt("versionCode", 0)
        val ver = json.optString("version", "?")
        val apk = json.optString("apk", "")
        // 진단 로그 — 업데이트가 안 뜰 때 이 한 줄로 원격 versionCode / 현재 versionCode(148)를 바로 대조.
        Log.w(TAG, "latest.json: version=$ver code=$code apk=$apk (현재 148)")
        if (code <= 148 || apk.isBlank()) return null   // 148 = 이 빌드의 versionCode
        return Info(code, ver, "$base$apk", apk, json.optString("notes", ""))
    }

    /** 다운로드 → 콜백(apk 파일). 진행률 0~100 콜백. */
    fun download(ctx: Context, info: Info, onProgress: (Int) -> Unit, onDone: (File?, String?) -> Unit) {
        io.execute {
            try {
                // 이전 다운로드본 정리(용량) — 외부 updates/ 의 이전 apk 삭제
                val dir = File((ctx.getExternalFilesDir(null) ?: ctx.filesDir), "updates").apply { mkdirs() }
                dir.listFiles()?.forEach { it.delete() }
                val out = fileIn(dir, info.apkName)
                val conn = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 20000; connect()
                }
                if (conn.responseCode !in 200..299) throw java.io.IOException("HTTP ${conn.responseCode}")
                val total = conn.contentLength.toLong()
                conn.inputStream.use { input ->
                    FileOutputStream(out).use { fos ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            fos.write(buf, 0, n); done += n
                            if (total > 0) {
                                val pct = (done * 100 / total).toInt()
                                main.post { onProgress(pct) }
                            }
                        }
                    }
                }
                Log.w(TAG, "다운로드 완료: ${out.length()}B → $out")
                main.post { onDone(out, null) }
            } catch (e: Throwable) {
                Log.w(TAG, "다운로드 실패: $e")
                main.post { onDone(null, e.message ?: "다운로드 오류") }
            }
        }
    }

    /**
     * 설치 — 로컬 ADB(무선디버깅)가 살아 있으면 조용한 자동 설치, 아니면 시스템 설치창 폴백.
     * onDone(자동설치 성공 여부, 안내메시지) — 자동설치 성공 시 곧 앱이 새 버전으로 재시작되니 안내만.
     */
    fun install(ctx: Context, apk: File, onDone: (Boolean, String?) -> Unit) {
        io.execute {
            // ① 로컬 ADB 셸 자동 설치 — 무선 ADB 가 열려 있고 연결되어야 한다.
            val shellErr = try { installViaShell(ctx, apk) } catch (e: Throwable) {
                Log.w(TAG, "셸 설치 실패: $e"); "셸 설치 실패: ${e.message}"
            }
            if (shellErr == null) {
                main.post { onDone(true, "설치 완료 — 런처가 새 버전으로 다시 시작됩니다") }
                return@execute
            }
            // ② 시스템 설치창 폴백. canRequestPackageInstalls()==false 면 설치창을 띄우지 않고
            // "알 수 없는 앱 설치 허용" 설정창으로 보낸다 — 설정에서 켜고 돌아와 다시 누르면 설치창이 뜬다.
            Log.w(TAG, "셸 설치 불가($shellErr) → 시스템 설치창으로")
            main.post {
                if (!ctx.packageManager.canRequestPackageInstalls()) {
                    Log.w(TAG, "설치 권한 없음 — 「이 앱의 설치 허용」 설정으로 보낸다")
                    val opened = try {
                        ctx.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
                    } catch (e: Throwable) { Log.w(TAG, "설치 허용 설정을 못 엶: $e"); false }
                    onDone(false, if (opened) {
                        "「이 앱의 설치를 허용」을 켠 뒤, 돌아와서 다시 「설치」를 눌러 주세요.\n(안드로이드가 앱마다 따로 묻는 항목입니다)"
                    } else "설치 권한이 없습니다. 설정 › 앱 › 비틀 런처 › 「알 수 없는 앱 설치」를 켠 뒤 다시 눌러 주세요.")
                    return@post
                }
                val uri = try { FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk) }
                catch (e: Throwable) {
                    Log.w(TAG, "FileProvider 실패: $e")
                    onDone(false, "파일을 넘기지 못했습니다: ${e.message}"); return@post
                }
                val viewIt = Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "application/vnd.android.package-archive") }
                val insIt = Intent(Intent.ACTION_INSTALL_PACKAGE).apply { data = uri }
                for (it in listOf(viewIt, insIt)) {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (ctx.packageManager.resolveActivity(it, 0) == null) { Log.w(TAG, "받는 앱 없음: ${it.action}"); continue }
                    try { ctx.startActivity(it); onDone(true, "설치창에서 「설치」를 눌러 주세요"); return@post }
                    catch (e: Throwable) { Log.w(TAG, "${it.action} 실패: $e") }
                }
                onDone(false, "이 차에는 설치 화면이 없습니다.\n다운로드 폴더에 apk 를 넣어 뒀습니다 — 파일 관리자로 그 파일을 눌러 설치해 주세요.")
            }
        }
    }

    /** adb 가 안 붙는 차용 폴백 — 내려받은 apk 를 **외부 공개 다운로드 폴더**에 사본 저장해,
     *  사용자가 아무 파일 관리자로 눌러 설치하게 한다.
     *  파일이름 = 호출처가 넘겨준 `name`.
     *  반환: 저장 위치(안내용) 또는 null(실패).
     *  targetCode>0 이면 이 사본을 "내려받은 업데이트"로 표시(pending) → 재시작 시 버전이 올라갔으면 지운다. */
    fun saveToDownloads(ctx: Context, apk: File, name: String, targetCode: Int = 0): String? {
        if (targetCode > 0) prefs(ctx).edit().putString(KEY_PENDING, name).putInt(KEY_PENDING_CODE, targetCode).apply()
        return try {
            if (Build.VERSION.SDK_INT >= 29) {
                val cv = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive")
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val resolver = ctx.contentResolver
                runCatching { // 같은 이름 이전 사본 삭제(중복 방지)
                    resolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "${MediaStore.Downloads.DISPLAY_NAME}=?", arrayOf(name)) }
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return null
                resolver.openOutputStream(uri)?.use { out -> apk.inputStream().use { it.copyTo(out) } } ?: return null
                Log.w(TAG, "다운로드 폴더에 저장: $name"); "다운로드/$name"
            } else {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
                val out = fileIn(dir, name)
                apk.inputStream().use { ins -> out.outputStream().use { ins.copyTo(it) } }
                Log.w(TAG, "다운로드 폴더에 저장: ${out.absolutePath}"); out.absolutePath
            }
        } catch (e: Throwable) { Log.w(TAG, "다운로드 폴더 저장 실패: $e"); null }
    }

    // ── 다운로드 폴더 apk 자동 정리 ──────────────────────────────────────────
    // 수동 설치 사본은 외부 "다운로드" 폴더에 남는다(사용자가 직접 꺼내 누를 수 있게).
    // 설치 후에는 더는 필요 없으니, 업데이트가 끝나 다시 시작된 시점(cleanupAfterUpdate)에 지난 사본을 치운다.
    private const val KEY_PENDING = "pending_apk"     // 다운로드 폴더에 남겨둔 apk 파일명
    private const val KEY_PENDING_CODE = "pending_code"   // 사본 제작 시 목표 versionCode(>0이면 추적중)
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("update", Context.MODE_PRIVATE)

    /** 설치된 런처 versionCode (PackageManager 기준). */
    private fun installedCode(ctx: Context): Int = try {
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    } catch (_: Throwable) { 0 }

    /** 지난 사본을 "다운로드"에서 지운다.
     *  단 사본 제작 시 기록한 목표 버전으로 업데이트가 **실제 완료**됐을 때만(현재 code ≥ pending code).
     *  설치창을 실패/취소해 런처 버전이 그대로면 apk를 지우지 않고 남겨, 직접 설치할 수 있게 한다. */
    fun cleanupAfterUpdate(ctx: Context) {
        val p = prefs(ctx)
        val name = p.getString(KEY_PENDING, null)?.takeIf { it.isNotBlank() } ?: return
        val pendingCode = p.getInt(KEY_PENDING_CODE, 0)
        val cur = installedCode(ctx)
        if (pendingCode > 0 && cur < pendingCode) {
            Log.w(TAG, "업데이트 미완료(현재 $cur < 목표 $pendingCode) — $name 남겨 둔다(수동 설치용)")
            return
        }
        var removed = false
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                removed = ctx.contentResolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    "${MediaStore.Downloads.DISPLAY_NAME}=?", arrayOf(name)) > 0
            } else {
                val f = fileIn(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
                removed = f.delete()
            }
        } catch (e: Throwable) { Log.w(TAG, "내려받은 apk 삭제 실패: $e") }
        Log.w(TAG, if (removed) "업데이트 완료 — 내려받은 apk 삭제: $name" else "삭제할 apk 없음: $name")
        p.edit().remove(KEY_PENDING).remove(KEY_PENDING_CODE).apply()
    }

    /**
     * 로컬 ADB 셸에 apk 를 밀어 넣어 패키지매니저로 설치. 설치는 셸에서 떼어낸 프로세스가 하고,
     * 끝나면 이 앱을 새 버전으로 재시작시킨다. 실패 메시지, 성공은 null.
     */
    private fun installViaShell(ctx: Context, apk: File): String? {
        if (!Ports.adbdOpen(1200)) return "무선 ADB 꺼짐"
        val keyPair = AdbLink.ensureKeyPair(ctx, "업데이트 설치")
        return when (val out = AdbLink.connect(Ports.probePort(), keyPair, "업데이트 설치", {})) {
            is AdbLink.Outcome.Failed -> out.detail
            is AdbLink.Outcome.Ok -> {
                val d = out.dadb
                try {
                    // 월드 읽기 권한으로 셸이 읽게 한다.
                    apk.setReadable(true, false)
                    d.push(apk, REMOTE_APK)
                    // pm install 이 자기 패키지를 교체하면 앱이 죽는다 → 명령을 셸에서 "떼어낸"
                    // 백그라운드 프로세스로 넘긴다(setsid = 새 세션, 호출자가 죽어도 생존).
                    // 끝에 다시 시작(am start HomeActivity).
                    val pkg = ctx.packageName
                    // pm 출력은 파일로 잡는다(설치 실패 원인 진단용). apk 는 지우고, 로그만 공개폴더 DL_LOG 로 사본.
                    val inner = "pm install -r -d $REMOTE_APK > $SHELL_LOG 2>&1; " +
                            "cp $SHELL_LOG $DL_LOG 2>/dev/null; rm -f $REMOTE_APK; sleep 2; am start -n $pkg/.HomeActivity >/dev/null 2>&1"
                    val launched = d.shell("command -v setsid >/dev/null && { setsid sh -c '" + inner + "' </dev/null >/dev/null 2>&1 & echo detached; }")
                    // setsid 가 없으면(표시 없음) nohup 으로 1회 재시도.
                    val handedOff = if ("detached" in launched.allOutput) launched
                                    else d.shell("nohup sh -c '" + inner + "' </dev/null >/dev/null 2>&1 & echo detached")
                    val msg = handedOff.allOutput.trim()
                    Log.w(TAG, "설치를 분리된 셸에 넘김 ($msg) — 잠시 후 런처가 다시 뜹니다")
                    Thread.sleep(12_000)
                    // 새 버전이 실제 깔렸으면 재시작만 남았으니 성공.
                    // 아직 안 깔렸으면 실패 — 원인 로그 위치를 같이 알린다.
                    val cur = try {
                        @Suppress("DEPRECATION")
                        ctx.packageManager.getPackageInfo(pkg, 0).versionCode
                    } catch (_: Throwable) { -1 }
                    if (cur > 148) null   // 148 = 이 빌드의 versionCode
                    else "설치 안 됨 (아직 versionCode $cur) — 원인은 $DL_LOG"
                } catch (e: Throwable) {
                    "shell: ${e.message}"
                } finally {
                    try { d.close() } catch (_: Throwable) {}
                }
            }
        }
    }

    /** dir 안의 name 파일. 경로가 dir 밖을 가리키면 IOException. */
    private fun fileIn(dir: File, name: String): File {
        val base = dir.canonicalFile
        val target = File(base, name).canonicalFile
        if (!target.path.startsWith(base.path + File.separator)) throw java.io.IOException("잘못된 파일 이름: $name")
        return File(dir, name)
    }

    private fun httpText(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 8000; connect()
        }
        if (conn.responseCode !in 200..299) throw java.io.IOException("HTTP ${conn.responseCode}")
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    private const val TAG = "BeetleUpdate"
}
