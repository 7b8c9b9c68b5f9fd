package com.valnerex.danmaku.live

internal object ResumePlaybackFailureUpdate :
    (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * Used for every failed resume, whatever the cause; only message changes.
     */
    override fun invoke(state: LiveControlSnapshot) =
        state.copy(message = "恢复失败，请检查余额和网络后重试")
}
