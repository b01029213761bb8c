/*
 * Lists the installed apps' launcher activities, except this app's own, as AppEntry values sorted
 * by label. It also starts an entry's activity, falling back to the package's launch intent. The
 * two functions share no state, but launch relies on the className that loadAll recorded.
 */
package com.torvinor.launcher

import android.content.Context
import android.content.Intent

object AppRepo {

    /** 실행 가능한 모든 앱을 나열하고, 레이블 순서로 정렬합니다(대소문자 무시). */
    fun loadAll(context: Context): List<AppEntry> {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val self = context.packageName

        val out = ArrayList<AppEntry>(64)
        for (ri in pm.queryIntentActivities(intent, 0)) {
            val ai = ri.activityInfo ?: continue
            // This launcher's own package is skipped, so it never lists itself.
            if (ai.packageName == self) continue
            // A missing or blank label falls back to the package name; for example, "  " trims to
            // "" and is replaced.
            val label = ri.loadLabel(pm)?.toString()?.trim().takeUnless { it.isNullOrEmpty() }
                ?: ai.packageName
            // If an icon fails to load, the default activity icon is used and the entry is still
            // added.
            val icon = try {
                ri.loadIcon(pm)
            } catch (e: Exception) {
                pm.defaultActivityIcon
            }
            out.add(AppEntry(label, ai.packageName, ai.name, icon))
        }
        // The sort ignores case, so "apple" sorts before "Banana".
        out.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
        return out
    }

    /** [entry] 앱의 메인 액티비티 시작 (정상 실행). true 반환 = 성공. */
    fun launch(context: Context, entry: AppEntry): Boolean {
        return try {
            // NEW_TASK is needed because the context may not be an Activity.
            val i = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(entry.packageName, entry.className)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
            context.startActivity(i)
            true
        } catch (e: Exception) {
            // 컴포넌트 실행 실패 시 패키지 런치 인텐트로 폴백.
            val fb = context.packageManager.getLaunchIntentForPackage(entry.packageName)
            // Returns false when the package has no launch intent or that intent also fails to
            // start.
            if (fb != null) {
                fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(fb)
                    true
                } catch (e2: Exception) {
                    false
                }
            } else {
                false
            }
        }
    }
}
