package com.torvinor.launcher

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import java.time.Duration

// What the tests share: the host's application, its main looper and the view tree.

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** [v] and every view below it. */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

/** Lets background work and the main looper run until [done], for [max] tenths of a second at most. */
fun waitFor(max: Int = 60, done: () -> Boolean) { repeat(max) { if (done()) return; Thread.sleep(100); idle(100) } }

/** The car's QNX and cluster services as the stand-in, bound where the launcher looks for them, and the cluster's display. */
fun carCluster(): local.QnxStub = local.QnxStub().also { q ->
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent("com.ts.qnxservice").setPackage("com.ts.qnxapp"), ComponentName("com.ts.qnxapp", "QnxService"), q)
    val cl = ComponentName("com.ts.appservice.cluster", "com.ts.appservice.cluster.service.ClusterCoreService")
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(cl), cl, q.cluster)
    ShadowDisplayManager.addDisplay("w1280dp-h480dp")
}
