/*
 * Fetches the JavaScript text for a named platform. Two platforms read a bundled asset directly.
 * Any other platform asks the API for a PlatformScript, which resolve turns into inline text or an
 * https download, each checked against a 64-hex checksum. Any failure falls back to
 * loadFallbackAsset, which tries the requested asset and then platform/generic.js. File and
 * network reads run on Dispatchers.IO.
 */
package com.valnerex.danmaku.live

import android.content.Context
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.PlatformScript
import com.valnerex.danmaku.util.ChecksumUtil
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object PlatformScriptLoader {
    /**
     * 262,144 chars; applied to inline, downloaded and fallback text.
     */
    private const val MAX_SCRIPT_CHARS = 256 * 1024

    suspend fun load(context: Context, platform: String): String? {
        if (platform.isBlank()) return null
        // Bundled platforms never reach the API, and an unreadable bundled asset returns null
        // without any fallback.
        bundledPlatformAssetPath(platform)?.let { path ->
            return withContext(Dispatchers.IO) {
                runCatching {
                    context.assets.open(path).bufferedReader().use { it.readText() }
                }.getOrNull()
            }
        }
        return try {
            // The 8000 ms limit covers the API call and all of resolve, including any download.
            withTimeout(8000) {
                val response = ApiClient.get().platformScript(platform)
                val secret = response.body()?.data
                if (response.isSuccessful && response.body()?.code == 0 && secret != null) {
                    resolve(context, secret)
                } else {
                    loadFallbackAsset(context, null)
                }
            }
        } catch (_: TimeoutCancellationException) {
            loadFallbackAsset(context, null)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            loadFallbackAsset(context, null)
        }
    }

    private fun bundledPlatformAssetPath(platform: String): String? =
        when (platform) {
            "MEITUAN_LIVE" -> "platform/meituan.js"
            "TAOBAO_LIVE" -> "platform/taobao.js"
            else -> null
        }

    internal suspend fun resolve(context: Context, secret: PlatformScript): String? {
        if (!secret.useRemote) return loadFallbackAsset(context, secret.fallbackAsset)
        val checksum = secret.checksum
        if (!ChecksumUtil.isValidHex64(checksum)) return loadFallbackAsset(context, secret.fallbackAsset)

        val inline = secret.contentInline?.takeIf(String::isNotBlank)
        if (inline != null) {
            // Inline text over the cap or with a wrong checksum goes straight to the fallback;
            // contentUrl is not tried.
            return inline.takeIf { it.length <= MAX_SCRIPT_CHARS && ChecksumUtil.matches(it, checksum) }
                ?: loadFallbackAsset(context, secret.fallbackAsset)
        }

        // For remote content the checksum covers the downloaded script.
        val url = secret.contentUrl
        if (!url.isNullOrBlank()) {
            // A malformed URL throws out of resolve; in load it lands in the generic Exception
            // catch.
            downloadScript(url)?.takeIf { ChecksumUtil.matches(it, checksum) }?.let { return it }
        }

        return loadFallbackAsset(context, secret.fallbackAsset)
    }

    internal suspend fun loadFallbackAsset(context: Context, asset: String?): String? = withContext(Dispatchers.IO) {
        val requested = asset
            ?.removePrefix("file:///android_asset/")
            ?.removePrefix("/")
            ?.takeIf { it.isNotBlank() && !it.contains("..") }
        // The first readable asset within the cap wins; distinct keeps generic.js from being
        // opened twice.
        listOfNotNull(requested, "platform/generic.js").distinct().firstNotNullOfOrNull { path ->
            runCatching {
                context.assets.open(path).bufferedReader().use { it.readText() }
            }.getOrNull()?.takeIf { it.length <= MAX_SCRIPT_CHARS }
        }
    }

    private suspend fun downloadScript(url: String): String? = withContext(Dispatchers.IO) {
        val parsed = URL(url)
        if (parsed.protocol != "https") return@withContext null
        val connection = parsed.openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.requestMethod = "GET"
        try {
            val code = connection.responseCode
            if (code !in 200..299) return@withContext null
            // An unknown length is -1 and passes; the loop still enforces the cap.
            if (connection.contentLengthLong > MAX_SCRIPT_CHARS) return@withContext null
            connection.inputStream.bufferedReader().use { reader ->
                val builder = StringBuilder()
                val buffer = CharArray(8192)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // For example, 262,000 chars plus an 8,192-char read exceeds the cap and
                    // returns null.
                    if (builder.length + read > MAX_SCRIPT_CHARS) return@withContext null
                    builder.append(buffer, 0, read)
                }
                builder.toString()
            }
        } finally {
            // Runs on every exit from the try, including the early null returns.
            connection.disconnect()
        }
    }
}
