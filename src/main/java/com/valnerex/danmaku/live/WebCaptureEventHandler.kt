package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.MobileInteractionEvent

internal class WebCaptureEventHandler(
    private val service: LiveRuntimeService,
    private val runtimeId: String,
    private val room: String,
    private val outbox: MobileInteractionOutbox
) : (String) -> Unit {
    override fun invoke(payload: String) {
        val current = LiveControlState.snapshot()

        // Events are dropped, not queued, while stopping, for another runtime, outside 已开播 or with
        // capture off.
        if (!service.stopping && current.runtimeId == runtimeId && current.stage == LiveStage.LIVE && current.mobileInteractionCaptureEnabled) {
            // Payloads that decode to null are ignored. Product context comes from the same
            // snapshot used for the checks.
            LiveWebInteraction.decode(payload, room)?.let { event ->
                outbox.add(event.copy(
                    showProductId = current.currentShowProductId,
                    contextStartedAt = current.productContextStartedAt
                ))
            }
        }
    }
}
