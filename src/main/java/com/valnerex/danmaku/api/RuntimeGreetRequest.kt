/*
 * Carries only the nickname sent with a runtime greeting request.
 */
package com.valnerex.danmaku.api

data class RuntimeGreetRequest(
    val nickname: String,
)
