package com.valnerex.danmaku.api

data class UpdateVoiceRequest(
    val name: String,
)
