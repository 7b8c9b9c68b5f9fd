package com.valnerex.danmaku.live

/** Lifecycle applied to the live runtime when a runtime is requested. */
enum class LiveRuntimeActivation {
    /**
     * Chosen by LiveRuntimeActivationPolicy.decide from the active and requested runtime ids.
     */
    ACTIVATE,
    REUSE,
    RESTART,
    SWITCH
}
