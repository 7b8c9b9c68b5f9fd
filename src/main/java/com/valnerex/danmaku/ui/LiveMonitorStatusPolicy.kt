/*
 * Lets a runtime status replace the monitor's status only when the show isn't stopped and no
 * stopping or stop-failure message is showing.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.live.LiveControlSnapshot
import com.valnerex.danmaku.live.LiveStage

object LiveMonitorStatusPolicy {
    fun canReplaceRuntimeStatus(snapshot: LiveControlSnapshot): Boolean =
        snapshot.stage != LiveStage.STOPPED &&
            snapshot.message != "正在停止直播..." &&
            snapshot.message != "停止失败，请重试"
}
