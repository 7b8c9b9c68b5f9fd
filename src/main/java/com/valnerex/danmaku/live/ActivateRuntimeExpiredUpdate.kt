/*
 * Snapshot transform that sets the lease-expired message and clears isAudioPlaying, keeping every
 * other field.
 */
package com.valnerex.danmaku.live

internal object ActivateRuntimeExpiredUpdate : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot {
        return it.copy(
            message = "计费租约已到期，请恢复直播",
            isAudioPlaying = false,
        )
    }
}
