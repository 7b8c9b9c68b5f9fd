package com.valnerex.danmaku.billing

import com.valnerex.danmaku.api.ApiClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Request

internal fun billingGet(path: String): JsonObject {
    // Captured before the request so the post-response check can detect an account switch.
    val owner = BillingV2.currentUser()
    val request = Request.Builder()
        .url(ApiClient.baseUrl.trimEnd('/') + "/" + path)
        .build()
    return ApiClient.httpClient().newCall(request).execute().use { response ->
        val envelope = JsonParser().parse(response.body?.string() ?: "").asJsonObject
        // Drop the result if the signed-in account changed while the request was running.
        if (owner != BillingV2.currentUser()) throw IOException("账号已切换")
        // A non-2xx status or a body code other than 0 fails, preferring the server's message.
        if (!response.isSuccessful || envelope.get("code")?.asInt != 0) {
            throw IOException(envelope.get("message")?.asString ?: "加载失败")
        }
        envelope.getAsJsonObject("data")
    }
}
