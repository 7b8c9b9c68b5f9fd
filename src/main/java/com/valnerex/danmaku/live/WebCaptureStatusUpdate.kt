package com.valnerex.danmaku.live

/**
 * Replaces only captureStatus, storing the string exactly as given.
 */
internal class WebCaptureStatusUpdate(
    private val status: String
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot) = it.copy(
        captureStatus = status
    )
}
