/*
 * Holds one flag telling whether a runtime greeting was accepted.
 */
package com.valnerex.danmaku.api

data class RuntimeGreetResult(
    val accepted: Boolean,
)
