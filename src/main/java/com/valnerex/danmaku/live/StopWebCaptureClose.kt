package com.valnerex.danmaku.live

/**
 * Clears webCaptureStatus and leaves every other snapshot field unchanged.
 */
private object StopWebCaptureClose : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot) = it.copy(
        webCaptureStatus = ""
    )
}
