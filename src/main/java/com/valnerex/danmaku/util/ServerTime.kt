/*
 * Trims fractional seconds beyond three digits from server timestamps so millisecond patterns can
 * parse them.
 */
package com.valnerex.danmaku.util

/**
 * Group 1 keeps the dot and the first three digits; the match also covers every digit after them.
 */
private val finerThanMillis = Regex("(\\.\\d{3})\\d+")

/** Cuts a server time's fraction to the milliseconds that the SSS patterns read: ".123456Z" gives ".123Z". */
internal fun String.cutToMillis(): String = replace(finerThanMillis, "$1")
