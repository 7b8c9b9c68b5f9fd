/*
 * Turns Retrofit responses and exceptions into Chinese user text, and extracts data only from
 * fully successful envelopes.
 */
package com.valnerex.danmaku.api

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONObject
import retrofit2.Response

/**
 * Character range used to detect Chinese text, so userFacingError passes such messages through.
 */
private val CJK = '一'..'鿿'

/**
 * 从错误 Response 抽取用户可读文案。
 * 这里优先用 body.message，其次用 errorBody 的 JSON.message，最后回退 HTTP 码。
 */
fun <T> apiErrorMessage(resp: Response<ApiResponse<T>>): String {
    resp.body()?.message?.takeIf { it.isNotBlank() }?.let { return it }
    // string() consumes the error body, so it cannot be read again afterwards.
    val raw = resp.errorBody()?.string().orEmpty()
    if (raw.isNotBlank()) {
        runCatching { JSONObject(raw).optString("message") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        return raw.take(120) // 非 JSON 的原始错误体，截断兜底
    }
    return "请求失败（${resp.code()}）"
}

/**
 * 把任意 Throwable 转成用户可读中文。原生/英文异常（证书、超时、DNS 等）
 * 不直接暴露给用户；仅原样透传已含中文的 message。
 */
fun userFacingError(error: Throwable?, fallback: String = "网络异常，请稍后重试"): String {
    val msg = error?.message?.trim().orEmpty()
    // One Chinese character is enough, e.g. "超时 timeout" is returned unchanged.
    if (msg.any { it in CJK }) return msg
    // SSLException and both timeout types extend IOException, so they are listed before it to be
    // matched first.
    return when (error) {
        is UnknownHostException, is ConnectException -> "无法连接服务器，请检查网络"
        is SocketTimeoutException, is InterruptedIOException -> "连接超时，请稍后重试"
        is SSLException -> "安全连接失败，请稍后重试"
        is IOException -> "网络异常，请稍后重试"
        else -> fallback
    }
}

fun <T> Response<ApiResponse<T>>.dataOrNull(): T? {
    // Null also covers HTTP errors, a missing body and nonzero codes, so callers cannot tell these
    // apart from success with null data.
    if (!isSuccessful) return null
    val body = body() ?: return null
    if (body.code != 0) return null
    return body.data
}
