package com.valnerex.danmaku.live

internal object StartAttachStoppingUpdate :
    (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * Only message changes; stopPending and the attach fields are left untouched.
     */
    override fun invoke(state: LiveControlSnapshot) =
        state.copy(message = "直播正在停止，请等待结果后重试")
}
