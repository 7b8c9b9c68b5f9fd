/*
 * Turns a voice's dialect options into spinner choices, using one default entry when none exist; a
 * selected code not among them is prepended as a flagged entry.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.VoiceDialectOption

fun dialectChoices(
    capabilities: List<VoiceDialectOption>?,
    selectedCode: String,
): List<DialectChoice> {
    val supported = (capabilities.orEmpty().ifEmpty {
        listOf(VoiceDialectOption("default", "保持原音色表达"))
    }).map { DialectChoice(it.code, it.label) }
    return if (supported.any { it.code == selectedCode }) supported
    else listOf(DialectChoice(selectedCode, "不支持的方言（$selectedCode），请重新选择", false)) + supported
}
