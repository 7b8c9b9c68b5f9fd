package com.valnerex.danmaku.live

internal class FailAttachStoppedUpdate(
    private val message: String,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * Goes with the STOP transition, which marks the runtime not running, unlike
     * FailAttachMessageUpdate.
     */
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(
                    message = message,
                )
}
