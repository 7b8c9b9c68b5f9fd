/*
 * Snapshot update that replaces only the message and keeps every other field.
 */
package com.valnerex.danmaku.live

internal object FinishBackendStopRetryUpdate : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(
                message = "本机已停播，实例结束失败，请重试结束",
            )
}
