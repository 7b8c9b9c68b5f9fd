package com.valnerex.danmaku.api

data class BillingGroup(
    val id: String,
    val name: String,
)
