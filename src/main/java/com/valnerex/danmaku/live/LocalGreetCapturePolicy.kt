/*
 * Permits local greet capture only in the LIVE stage with the setting enabled.
 */
package com.valnerex.danmaku.live

object LocalGreetCapturePolicy {
    fun canRequest(stage: LiveStage, localGreetCaptureEnabled: Boolean): Boolean =
        stage == LiveStage.LIVE && localGreetCaptureEnabled
}
