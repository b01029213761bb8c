package com.torvinor.launcher

/** 동작 명세 하나. */
class Spec(
    val dev: String,
    val get: String,
    val set: String,
    val on: Int = 1,
    val off: Int = 2,
    /** 순환 토글 단계: (값, 버튼라벨) 목록 */
    val cycle: List<Pair<Int, String>>? = null,
    /** 먼저 보낼 값들 */
    val pre: IntArray = IntArray(0),
    /** 나중에 보낼 값들 */
    val post: IntArray = IntArray(0),
)
