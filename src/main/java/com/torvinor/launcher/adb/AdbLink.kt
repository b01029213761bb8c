package com.torvinor.launcher.adb

import android.content.Context
import android.util.Log
import dadb.AdbKeyPair
import dadb.Dadb
import dadb.DadbImpl
import java.io.File

/** 이 기기의 adbd(127.0.0.1)에 붙는 무선 ADB 연결 — 셸 사용자로 명령을 돌린다. 작업 스레드에서 부른다. */
object AdbLink {
    private const val T = "BeetleAdb"

    sealed class Outcome {
        class Ok(val dadb: Dadb) : Outcome()
        class Failed(val detail: String) : Outcome()
    }

    /** 앱 파일 폴더의 RSA 키. 없으면 만든다(처음 붙을 때 기기가 이 키를 허용할지 묻는다). */
    fun ensureKeyPair(ctx: Context, purpose: String): AdbKeyPair {
        val dir = File(ctx.filesDir, "adb").apply { mkdirs() }
        val priv = File(dir, "adbkey"); val pub = File(dir, "adbkey.pub")
        if (!priv.isFile || !pub.isFile) {
            AdbKeyPair.generate(priv, pub)
            Log.i(T, "ADB 키 생성 ($purpose)")
        }
        return AdbKeyPair.read(priv, pub)
    }

    /** 연결과 인증까지 해 본다. 진행 상황은 cb 로. */
    fun connect(port: Int, keyPair: AdbKeyPair, purpose: String, cb: (String) -> Unit): Outcome {
        cb("127.0.0.1:$port 연결 중 ($purpose)")
        val d = DadbImpl("127.0.0.1", port, keyPair, 3000, 20000)
        return try {
            d.supportsFeature("shell_v2")
            cb("연결됨"); Outcome.Ok(d)
        } catch (t: Throwable) {
            runCatching { d.closeConnection() }
            Log.w(T, "연결 실패 ($purpose): $t")
            Outcome.Failed("${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
