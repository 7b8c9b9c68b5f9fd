package com.valnerex.danmaku.live

/**
 * Replaces only message. All other snapshot fields are kept.
 */
internal class EnsurePlayerMessageUpdate(
    private val message: String,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(message = message)
}
