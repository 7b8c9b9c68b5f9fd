/*
 * Chooses how to bring up a requested runtime from the active runtime id and whether that runtime
 * is still running.
 */
package com.valnerex.danmaku.live

object LiveRuntimeActivationPolicy {
    fun decide(activeRuntimeId: String?, requestedRuntimeId: String, runtimeActive: Boolean = true): LiveRuntimeActivation =
        when {
            activeRuntimeId == null -> LiveRuntimeActivation.ACTIVATE
            activeRuntimeId == requestedRuntimeId && runtimeActive -> LiveRuntimeActivation.REUSE
            // Same id with runtimeActive false restarts; a differing id switches.
            activeRuntimeId == requestedRuntimeId -> LiveRuntimeActivation.RESTART
            else -> LiveRuntimeActivation.SWITCH
        }
}
