/*
 * Defines the fixed set of dashboard tiles, each with a lookup id, label, default width, allowed
 * widths and default visibility; byId maps an id back to its tile.
 */
package com.torvinor.launcher

/**
 * 대시보드 타일 종류.
 *
 * defaultSpan 은 기본 너비, spans 는 타일이 지원하는 너비 후보(오름차순),
 * defaultOn 은 기본 표시 여부.
 */
enum class Tile(val id: String, val label: String, val defaultSpan: Int, val spans: IntArray, val defaultOn: Boolean) {
    /**
     * In every entry the defaultSpan is one of its spans values; for example, CAR defaults to 3
     * within (2, 3).
     */
    CAR("car", "내 차", 3, intArrayOf(2, 3), true),
    SPEED("speed", "속도", 2, intArrayOf(1, 2, 3, 4, 6), true),
    TEMP("temp", "외기 온도", 1, intArrayOf(1, 2), true),
    BATTERY("battery", "배터리", 2, intArrayOf(1, 2), true),
    CHARGING("charging", "충전", 2, intArrayOf(1, 2), false),
    ODO("odo", "누적 주행거리", 1, intArrayOf(1, 2), false),
    DOORS("doors", "도어 · 잠금", 2, intArrayOf(1, 2), true),
    TRIP("trip", "이번 주행", 2, intArrayOf(1, 2), true),
    CONSUMPTION("consumption", "평균 전비", 1, intArrayOf(1, 2), false),
    TYRE("tyre", "타이어 공기압", 2, intArrayOf(1, 2), false),
    CLIMATE("climate", "공조", 2, intArrayOf(2, 3), false),
    WEATHER("weather", "날씨", 2, intArrayOf(1, 2), false),
    ;
    companion object {
        /**
         * Scans all entries linearly and returns null for an unknown id instead of throwing.
         */
        fun byId(id: String): Tile? = values().firstOrNull { it.id == id }
    }
}
