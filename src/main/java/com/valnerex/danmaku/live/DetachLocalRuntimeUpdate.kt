package com.valnerex.danmaku.live

/**
 * Sets the message and turns local greet capture off. Playback fields are left untouched.
 */
internal class DetachLocalRuntimeUpdate(
    private val message: String,
) : (LiveControlSnapshot) -> LiveControlSnapshot {
    override fun invoke(it: LiveControlSnapshot): LiveControlSnapshot {
        return it.copy(
            message = message,
            localGreetCaptureEnabled = false,
        )
    }
}
