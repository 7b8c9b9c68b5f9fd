package com.valnerex.danmaku.live

internal class FailAttachUpdateSecond(
    private val message: String,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * Only replaces the status text; isRunning stays as it was.
     */
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(
                message = message,
            )
}
