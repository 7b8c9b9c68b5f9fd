package com.valnerex.danmaku.auth

object AuthenticatedLoopPolicy {
    /**
     * A 401 that reaches a loop means the token refresh has already failed.
     */
    fun shouldStop(httpCode: Int): Boolean = httpCode == 401
}
