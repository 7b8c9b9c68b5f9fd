package com.valnerex.danmaku.live

internal class FailAttachUpdateFirst(
    private val message: String,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * Also marks the runtime not running, unlike FailAttachUpdateSecond.
     */
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(
                    message = message,
                )
}
