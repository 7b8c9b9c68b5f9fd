package com.valnerex.danmaku.live

/** Events that drive the live runtime stage. */
enum class LiveEvent {
    /**
     * Fed to LiveStageMachine.transition, which may reject an event for the current stage.
     */
    ATTACH,
    STOP
}
