package com.torvinor.launcher

/** 타일 1개의 구성(표시 여부 + 너비). */
class TileConfig(
    val tile: Tile,
    var enabled: Boolean,
    var span: Int,
)
