/*
 * Decides whether a failure stops the backend; every failure kind returns false.
 */
package com.valnerex.danmaku.live

object RuntimeFailurePolicy {
    fun shouldStopBackend(@Suppress("UNUSED_PARAMETER") failure: RuntimeFailure): Boolean = false
}
