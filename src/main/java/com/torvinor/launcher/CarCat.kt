package com.torvinor.launcher

/**
 * 차량설정 카테고리와 화면 표시용 라벨.
 */
enum class CarCat(val label: String) {
    /**
     * Reordering constants changes ordinal values and the entries order.
     */
    DOORS("도어 · 잠금"),
    WINDOWS("창문 · 미러"),
    LIGHTS("조명"),
    CLIMATE("공조 · 시트"),
    DRIVE("주행 · 충전"),
    SAFETY("안전 · 경고"),
}
