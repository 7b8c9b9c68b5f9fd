package com.valnerex.danmaku.live

/**
 * Only message and stopPending change; every other snapshot field is kept.
 */
internal object RequestImmediateStopUpdate :
    (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(state: LiveControlSnapshot) =
        state.copy(message = "正在停止直播...", stopPending = true)
}
