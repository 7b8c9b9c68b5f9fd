package com.valnerex.danmaku.live

internal class FailAttachMessageUpdate(
    private val message: String,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * Only replaces the message; isRunning stays as it was.
     */
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(
                message = message,
            )
}
