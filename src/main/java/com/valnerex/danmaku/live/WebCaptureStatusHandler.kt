/*
 * Records capture status in the shared live control state for one runtime.
 */
package com.valnerex.danmaku.live

internal class WebCaptureStatusHandler(
    private val runtimeId: String
) : (String) -> Unit {
    override fun invoke(status: String) {
        // Statuses from another runtime are ignored.
        if (LiveControlState.snapshot().runtimeId == runtimeId) {
            LiveControlState.update(WebCaptureStatusUpdate(status))
        }
    }
}
