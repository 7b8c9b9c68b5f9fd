package com.valnerex.danmaku.live

/**
 * Pure stage transition function: ATTACH always leads to 已开播, STOP leads
 * to 已停止. Returns null when STOP arrives while the runtime is still 未开始.
 */
object LiveStageMachine {
    fun transition(from: LiveStage, event: LiveEvent) = when (event) {
        LiveEvent.ATTACH -> LiveStage.LIVE
        // STOP from 已停止 yields 已停止 again, so a repeated stop is not rejected. Only 未开始 gives null.
        LiveEvent.STOP -> from.takeIf { it != LiveStage.IDLE }?.let { LiveStage.STOPPED }
    }
}
