/*
 * Stop the service after an attach failure only without an active runtime.
 */
package com.valnerex.danmaku.live

object AttachFailurePolicy {
    fun shouldStopService(hasActiveRuntime: Boolean): Boolean = !hasActiveRuntime
}
