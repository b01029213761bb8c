package com.torvinor.launcher

import android.content.Context
import android.content.res.Configuration

/** 주/야간 판정. DashConfig.nightOverride(0=주간, 1=야간)가 있으면 그것, 없으면(-1) 시스템 야간 모드. */
object CarTheme {
    fun isNight(ctx: Context): Boolean = when (DashConfig(ctx).nightOverride) {
        0 -> false
        1 -> true
        else -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
}
