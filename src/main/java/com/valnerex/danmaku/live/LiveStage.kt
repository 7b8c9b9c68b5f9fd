/*
 * Three runtime stages, each given display text by label().
 */
package com.valnerex.danmaku.live

enum class LiveStage {
    IDLE,
    LIVE,
    STOPPED;

    fun label() = when (this) {
        IDLE -> "未开始"
        LIVE -> "已开播"
        STOPPED -> "已停止"
    }
}
