package com.valnerex.danmaku.live

import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.MobileInteractionEvent
import com.valnerex.danmaku.api.RuntimeGreetRequest
import kotlinx.coroutines.launch

internal class WebCaptureEventHandler(
    private val service: LiveRuntimeService,
    private val runtimeId: String,
    private val room: String,
    private val outbox: MobileInteractionOutbox
) : (String) -> Unit {
    override fun invoke(payload: String) {
        val current = LiveControlState.snapshot()
        // Decoded at most once, by whichever branch below needs it first.
        val decoded by lazy { LiveWebInteraction.decode(payload, room) }

        // When the play plan hands greeting to this device, each captured entry's viewer is sent
        // to the runtime's greet route.
        if (!service.stopping && current.runtimeId == runtimeId && LocalGreetCapturePolicy.canRequest(current.stage, current.localGreetCaptureEnabled)) {
            decoded?.takeIf { it.type == "enter_room" }?.let { entry ->
                service.scope.launch { runCatching { ApiClient.get().enqueueRuntimeGreet(runtimeId, RuntimeGreetRequest(entry.nickname)) } }
            }
        }

        // Events are dropped, not queued, while stopping, for another runtime, outside 已开播 or with
        // capture off.
        if (!service.stopping && current.runtimeId == runtimeId && current.stage == LiveStage.LIVE && current.mobileInteractionCaptureEnabled) {
            // Payloads that decode to null are ignored. Product context comes from the same
            // snapshot used for the checks.
            decoded?.let { event ->
                outbox.add(event.copy(
                    showProductId = current.currentShowProductId,
                    contextStartedAt = current.productContextStartedAt
                ))
            }
        }
    }
}
