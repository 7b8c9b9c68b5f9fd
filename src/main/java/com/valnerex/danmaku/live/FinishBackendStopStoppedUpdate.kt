package com.valnerex.danmaku.live

internal object FinishBackendStopStoppedUpdate : (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * Clears the progress percent; the STOP transition marks the runtime not running.
     */
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(
                message = "已停止",
                progressPercent = null,
            )
}
