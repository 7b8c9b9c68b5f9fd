package com.valnerex.danmaku.ui

/**
 * One row of a dialect spinner; an unsupported dialect is shown but cannot be picked.
 */
data class DialectChoice(val code: String, val label: String, val supported: Boolean = true)
