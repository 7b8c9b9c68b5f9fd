/*
 * Recognises live-room links pasted or shared by users and reduces each to a canonical form or a
 * platform code. Taobao and Meituan links are checked against fixed hosts, paths and one numeric
 * room parameter by canonicalizeServiceRoom. Douyin links are limited to an HTTPS host allow-list
 * and rebuilt without their query. platformCode and canonicalize try the service rooms before
 * Douyin, so the first match wins.
 */
package com.valnerex.danmaku.ui

import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object LiveRoomUrl {
    const val TAOBAO_PLATFORM = ""
    const val MEITUAN_PLATFORM = "MEITUAN_LIVE"
    const val MEITUAN_PATH = "/app/business-live-broadcast/live-detail-new.html"
    private val schemePattern = Regex("")
    /**
     * Matches an http or https URL as a run of printable ASCII that stops at whitespace, angle
     * brackets or quotes, so a link embedded in share text is cut out cleanly.
     */
    private val sharedLinkPattern = Regex(
        "https?://[\\x21-\\x7e&&[^<>\"']]+",
        RegexOption.IGNORE_CASE,
    )
    internal val douyinHosts = setOf("v.douyin.com", "live.douyin.com", "webcast.amemv.com")

    fun canonicalizeTaobao(raw: String): String? {
        val value = raw.trim()
        if (value.length > 2_048 || value.any { it.isWhitespace() }) return null
        val url = value.toHttpUrlOrNull() ?: return null
        if (url.scheme != "https" || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty()) return null
        val desktop = url.host == "" && url.encodedPath == "/live"
        val share = url.host == "" && url.encodedPath == "/act/talent/live.html"
        val h5 = url.host == "" && url.encodedPath == "/taolive/video.html"
        if (!desktop && !share && !h5) return null
        // singleOrNull rejects both a missing parameter and a repeated one, so a URL carrying two
        // IDs yields null.
        val id = url.queryParameterValues(if (desktop) "liveId" else "").singleOrNull()
        // The result is the bare ID, for example "123" from "liveId=123", not a URL; "0" and "007"
        // fail the pattern.
        return if (id != null && id.matches(Regex("[1-9][0-9]*"))) "$id" else null
    }

    fun canonicalizeServiceRoom(raw: String): String? =
        canonicalizeTaobao(raw) ?: canonicalizeMeituan(raw)

    fun canonicalizeMeituan(raw: String): String? {
        val value = raw.trim()
        if (value.length > 2_048 || value.any { it.isWhitespace() }) return null
        val url = value.toHttpUrlOrNull() ?: return null
        val live = url.queryParameterValues("liveid").singleOrNull()
        if (url.scheme != "https" || url.host != "g.meituan.com" || url.port != 443 ||
            url.username.isNotEmpty() || url.password.isNotEmpty() ||
            url.encodedPath != MEITUAN_PATH || live == null || !live.matches(Regex("[1-9][0-9]*"))
        ) return null
        return "https://g.meituan.com$MEITUAN_PATH?liveid=$live"
    }

    /**
     * The order of the branches decides the code when more than one check could succeed; Douyin is
     * tested last.
     */
    fun platformCode(raw: String): String? = when {
        canonicalizeTaobao(raw) != null -> TAOBAO_PLATFORM
        canonicalizeMeituan(raw) != null -> MEITUAN_PLATFORM
        isValidDouyinRoom(raw) -> "DOUYIN_ORDINARY"
        else -> null
    }

    internal fun extractLinks(raw: String): List<String> {
        val links = sharedLinkPattern.findAll(raw)
            .map { it.value.trimEnd(*charArrayOf()) }
            .toList()
        // With no URL found in the text, the whole trimmed input is returned as the single
        // candidate.
        return links.ifEmpty { listOf(raw.trim()) }
    }

    /**
     * The port check rejects an explicit non-default port such as :8443 even on an allowed host.
     */
    internal fun isAllowedDouyinUrl(url: okhttp3.HttpUrl): Boolean =
        url.scheme == "https" &&
            url.host in douyinHosts &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.port == 443

    fun extractDouyinShareLinks(raw: String): List<String> =
        sharedLinkPattern.findAll(raw)
            .map { it.value }
            .toList()
            .ifEmpty { listOfNotNull(normalize(raw)) }
            .mapNotNull { link ->
                val url = link.trimEnd(*charArrayOf()).toHttpUrlOrNull() ?: return@mapNotNull null
                if (!isAllowedDouyinUrl(url)) return@mapNotNull null
                // A Douyin link that is not a room URL, such as a v.douyin.com short link, is kept
                // as given rather than dropped.
                canonicalize(url.toString()) ?: url.toString()
            }
            .distinct()

    fun normalize(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty() || value.any { it.isWhitespace() }) return null
        if (schemePattern.containsMatchIn(value) && !value.startsWith("http://", true) && !value.startsWith("https://", true)) return null
        val candidate = if (schemePattern.containsMatchIn(value)) value else "https://$value"
        // A syntax error from URI becomes null instead of an exception.
        val uri = runCatching { URI(candidate) }.getOrNull()
        return uri?.takeIf { it.scheme in setOf("http", "https") && !it.host.isNullOrBlank() }?.toString()
    }

    fun isValidDouyinRoom(raw: String): Boolean {
        val value = raw.trim()
        if (value.isEmpty() || value.any { it.isWhitespace() }) return false
        val url = value.toHttpUrlOrNull() ?: return false
        return isAllowedDouyinUrl(url) && url.host == "live.douyin.com" && url.encodedPath.trimEnd(*charArrayOf()).isNotEmpty()
    }

    fun canonicalize(raw: String): String? {
        canonicalizeServiceRoom(raw)?.let { return it }
        val value = raw.trim()
        if (!isValidDouyinRoom(value)) return null
        val url = value.toHttpUrlOrNull() ?: return null
        val path = url.encodedPath.trimEnd(*charArrayOf())
        return "https://live.douyin.com$path".takeIf { path.isNotBlank() && path != "/" }
    }
}
