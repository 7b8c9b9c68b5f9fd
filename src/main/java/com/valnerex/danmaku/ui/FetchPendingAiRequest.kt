/*
 * Looks up a pending AI request by appending its "request_id" string to the billing requests path.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.billing.billingGet
import com.google.gson.JsonObject

/**
 * 按 request_id 查询待处理 AI 请求的当前状态。
 */
suspend fun fetchPendingAiRequest(pending: JsonObject): JsonObject {
    return billingGet("v2/billing/requests/" + pending.get("request_id").asString)
}
