package com.torvinor.launcher

import android.graphics.drawable.Drawable

/** 실행 가능한(런처 아이콘이 있는) 설치 앱 한 개. */
data class AppEntry(
    val label: String,
    val packageName: String,
    val className: String,
    val icon: Drawable,
) {
    /**
     * Package and activity joined by "/"; one package can yield several keys.
     */
    val key: String get() = "$packageName/$className"
}
