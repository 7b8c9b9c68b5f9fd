package com.valnerex.danmaku.api

data class VoiceDialectOption(
    val code: String,
    val label: String,
)
