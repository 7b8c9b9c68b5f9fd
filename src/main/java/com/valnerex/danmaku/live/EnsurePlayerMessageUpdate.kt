package com.valnerex.danmaku.live

/**
 * Replaces only statusText. All other snapshot fields are kept.
 */
private class EnsurePlayerMessageUpdate(
    private val message: String,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(statusText = message)
}
