/*
 * Opens main only when the access token is non-null and not blank.
 */
package com.valnerex.danmaku.ui

object LoginStartupPolicy {
    fun shouldOpenMain(accessToken: String?): Boolean = !accessToken.isNullOrBlank()
}
