package com.valnerex.danmaku.live

internal object ResumePlaybackSuccessUpdate :
    (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * Only message changes; stopPending and all other fields stay as they were.
     */
    override fun invoke(state: LiveControlSnapshot) =
        state.copy(message = "播放已恢复")
}
