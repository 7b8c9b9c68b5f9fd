/*
 * Both checks read only the overlay permission flag, as exact opposites.
 */
package com.valnerex.danmaku.live

object LiveFloatWindowPolicy {
    fun canShowAttachedRuntime(overlayGranted: Boolean): Boolean = overlayGranted

    fun needsPermissionRequest(overlayGranted: Boolean): Boolean = !overlayGranted
}
