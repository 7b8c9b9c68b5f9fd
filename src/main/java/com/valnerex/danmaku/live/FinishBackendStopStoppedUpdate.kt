package com.valnerex.danmaku.live

internal object FinishBackendStopStoppedUpdate : (LiveControlSnapshot) -> LiveControlSnapshot {
    /**
     * Clears the progress percent and marks the runtime not running.
     */
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot = it.copy(
                statusText = "已停止",
                progressPercent = null,
                isRunning = false,
            )
}
