/*
 * Tests how responses and exceptions become user messages through apiErrorMessage, dataOrNull and
 * userFacingError, each called both as an extension and as a plain function.
 */
package com.valnerex.danmaku.api

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.Response

class ResponseHelpersTest {
    /**
     * Wraps any body text, valid JSON or not, in a Retrofit error response with a JSON media type.
     */
    private fun error(code: Int, body: String): Response<ApiResponse<String>> =
        Response.error(code, body.toResponseBody("application/json".toMediaType()))

    @Test
    fun apiErrorMessagePrefersTheEnvelopeThenTheRawBodyThenTheStatus() {
        // An HTTP success whose envelope code is not zero still yields the envelope's message.
        assertEquals("余额不足", Response.success(ApiResponse<String>(40201, "余额不足", null, "r1")).apiErrorMessage())
        assertEquals("手机号已注册", error(409, """{"code":40901,"message":"手机号已注册"}""").apiErrorMessage())
        // A 300-character body that is not an envelope comes back cut to its first 120 characters,
        // and an empty body falls back to a message carrying the status, 500 here.
        assertEquals("x".repeat(120), error(502, "x".repeat(300)).apiErrorMessage())
        assertEquals("请求失败（500）", apiErrorMessage(error(500, "")))
    }

    @Test
    fun dataOrNullNeedsCodeZero() {
        // Data is returned only when the code is 0; any other code gives null even with data
        // present.
        assertNull(dataOrNull(Response.success(ApiResponse(40001, "bad", "data", null))))
        assertEquals("data", Response.success(ApiResponse(0, "ok", "data", null)).dataOrNull())
    }

    @Test
    fun userFacingErrorHidesEnglishTransportErrors() {
        assertEquals("无法连接服务器，请检查网络", UnknownHostException("api.local").userFacingError())
        assertEquals("连接超时，请稍后重试", userFacingError(SocketTimeoutException("timeout")))
        // A non-English message passes through unchanged, while an English one is replaced by the
        // fallback argument.
        assertEquals("登录已过期", IllegalStateException("登录已过期").userFacingError())
        assertEquals("保存失败", IllegalStateException("boom").userFacingError("保存失败"))
    }
}
