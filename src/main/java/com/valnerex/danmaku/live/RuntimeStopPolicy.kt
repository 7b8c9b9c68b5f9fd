/*
 * Contacts the backend on stop only when the user confirmed it.
 */
package com.valnerex.danmaku.live

object RuntimeStopPolicy {
    fun shouldCallBackend(userConfirmed: Boolean): Boolean = userConfirmed
}
