package com.torvinor.launcher

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// What the tests share: the host's application, its main looper and the view tree.

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** [v] and every view below it. */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

/** Lets background work and the main looper run until [done], for [max] tenths of a second at most. */
fun waitFor(max: Int = 60, done: () -> Boolean) { repeat(max) { if (done()) return; Thread.sleep(100); idle(100) } }
