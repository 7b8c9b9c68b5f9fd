/*
 * Activation is allowed only while no stop is in progress.
 */
package com.valnerex.danmaku.live

object LiveRuntimeCommandPolicy {
    fun canActivate(stopping: Boolean): Boolean = !stopping
}
