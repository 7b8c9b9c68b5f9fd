/*
 * Unwraps script API payloads and turns failed responses into a ScriptApiError, which scriptData
 * throws when no data is present.
 */
package com.valnerex.danmaku.api

import com.google.gson.JsonParser
import java.io.IOException
import retrofit2.Response

fun <T> Response<ApiResponse<T>>.scriptData(): T =
    dataOrNull()
        ?: throw scriptApiError(this)

// Builds the error from the parsed body, else from the raw error body (JSON or plain text).
@Throws(IOException::class)
fun <T> scriptApiError(response: Response<ApiResponse<T>>): ScriptApiError {
    response.body()?.let { body ->
        return ScriptApiError(body.code, body.message, body.details)
    }

    val raw = response.errorBody()?.string().orEmpty()
    // Text that is not a JSON object fails inside runCatching, so the message becomes the first
    // 120 raw characters, or the status-code text when blank.
    return raw.runCatching {
        val root = JsonParser().parse(this).asJsonObject
        ScriptApiError(
            root.get("code")?.asInt ?: response.code(),
            root.get("message")?.asString ?: "请求失败（${response.code()}）",
            root.get("details"),
        )
    }.getOrNull() ?: ScriptApiError(
        response.code(),
        raw.take(120).ifBlank { "请求失败（${response.code()}）" },
    )
}
