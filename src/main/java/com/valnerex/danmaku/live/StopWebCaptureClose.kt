package com.valnerex.danmaku.live

/**
 * Clears captureStatus and leaves every other snapshot field unchanged.
 */
internal object StopWebCaptureClose : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot) = it.copy(
        captureStatus = ""
    )
}
