/*
 * Records each HTTP exchange that passes through an OkHttp client into SlsLogger. intercept copies
 * the request body, lets the chain proceed and peeks at the response body. It then logs one
 * api_call entry with the bodies shortened by truncate and then masked by SlsPayloadRedactor.
 */
package com.valnerex.danmaku.sls

import java.nio.charset.Charset

import okhttp3.Interceptor
import okhttp3.Response

import okio.Buffer

/**
 * OkHttp Interceptor: capture request/response → SLS.
 * Bodies are truncated to 4096 characters and sensitive JSON values are redacted.
 */
class SlsInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The clock starts before the request body is copied, so the duration covers that copy as
        // well as the round trip.
        val start = System.currentTimeMillis()

        // Capture request body (best-effort)
        val reqBody: String? = request.body?.let { body ->
            try {
                val buf = Buffer()
                body.writeTo(buf)
                buf.readString(UTF8)
            } catch (_: Exception) { null }
        }

        // A failed call is reported as a network error and rethrown unchanged, so the caller still
        // sees the exception and no api_call entry is written.
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            SlsLogger.networkError(
                "${request.url.host}${request.url.encodedPath}",
                e,
                mapOf("method" to request.method)
            )
            throw e
        }

        val duration = System.currentTimeMillis() - start
        val respBody: String? = try {
            // peekBody copies at most 4096 bytes without consuming the body, so the caller can
            // still read the returned response.
            response.peekBody(MAX_BODY_CHARS.toLong()).string()
        } catch (_: Exception) { null }

        SlsLogger.log(
            level = if (response.code >= 400) "warn" else "info",
            event = "api_call",
            extra = mapOf(
                "method"    to request.method,
                "path"      to request.url.encodedPath,
                "query"     to (request.url.encodedQuery ?: ""),
                "status"    to response.code.toString(),
                "duration"  to duration.toString(),
                "req_body"  to SlsPayloadRedactor.redact(truncate(reqBody)),
                "resp_body" to SlsPayloadRedactor.redact(truncate(respBody)),
            ),
        )

        return response
    }

    private fun truncate(body: String?): String {
        // A null or blank body becomes an empty string, and a 5000-character body keeps its first
        // 4096 characters plus the marker.
        if (body.isNullOrBlank()) return ""
        return if (body.length <= MAX_BODY_CHARS) body
               else body.take(MAX_BODY_CHARS) + "...[truncated]"
    }

    companion object {
        private const val MAX_BODY_CHARS = 4096
        private val UTF8 = Charset.forName("UTF-8")
    }
}
