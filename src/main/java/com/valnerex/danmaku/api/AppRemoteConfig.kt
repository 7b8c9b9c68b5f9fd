/*
 * Loads the app's remote JSON config, checks it and turns it into a Config holding HTTPS API base
 * URLs and named protocol entries. fetch does a blocking uncached GET and passes the body to
 * parse, which throws on a non-200 reply or any invalid field. initialize gives ApiClient the base
 * URL for the chosen env, then stores the config in a volatile field. protocol and isReady read
 * that field, so protocol throws until initialize has run.
 */
package com.valnerex.danmaku.api

import android.content.Context
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URI

object AppRemoteConfig {
    const val URL = "https://app-config.example/appconfig.json"

    data class ApiBaseUrls(
        val uat: String,
        val prd: String,
    )

    data class Protocol(
        val name: String,
        val title: String,
    )

    data class Config(
        val apiBaseUrls: ApiBaseUrls,
        val protocols: Map<String, Protocol>,
    )

    /**
     * Set only by initialize; volatile so a config stored on one thread is seen by others.
     */
    @Volatile
    private var current: Config? = null

    val isReady: Boolean
        get() = current != null

    /**
     * getValue throws for an unknown name; parse guarantees "user", "privacy" and "sound" exist.
     */
    fun protocol(name: String): Protocol =
        (current ?: error("app config not initialized")).protocols.getValue(name)

    fun initialize(context: Context, config: Config, env: String) {
        // If ApiClient.init or activeBaseUrl throws, current stays unchanged and isReady keeps its
        // old value.
        ApiClient.init(context, activeBaseUrl(config.apiBaseUrls, env))
        current = config
    }

    fun fetch(): Config {
        val connection = (java.net.URL(URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 5_000
            requestMethod = "GET"
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            setRequestProperty("Pragma", "no-cache")
        }
        return try {
            // Reading responseCode sends the request; any code other than 200 throws
            // IllegalArgumentException.
            require(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "app config HTTP ${connection.responseCode}"
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            parse(body)
        } finally {
            // Runs on success and on every failure.
            connection.disconnect()
        }
    }

    fun parse(json: String): Config {
        val root = JsonParser().parse(json).asJsonObject
        val urls = root.getAsJsonObject("apiBaseUrls")
        val protocols = requireNotNull(root.getAsJsonArray("protocols")) { "protocols missing" }
            .map { element ->
                val item = element.asJsonObject
                val name = item.get("name").asString
                val title = item.get("title").asString
                require(name.isNotBlank() && title.isNotBlank()) {
                    "protocol name and title must not be blank"
                }
                Protocol(name, title)
            }
        // Checked before associateBy, which would otherwise keep the last duplicate without
        // complaint.
        require(protocols.map(Protocol::name).distinct().size == protocols.size) {
            "duplicate protocol name"
        }
        val byName = protocols.associateBy(Protocol::name)
        require(byName.keys.containsAll(listOf("user", "privacy", "sound"))) {
            "required protocol missing"
        }
        return Config(
            apiBaseUrls = ApiBaseUrls(
                uat = httpsBaseUrl(urls.get("uat").asString),
                prd = httpsBaseUrl(urls.get("prd").asString),
            ),
            protocols = byName,
        )
    }

    /**
     * env must be exactly "uat" or "prd"; anything else throws.
     */
    fun activeBaseUrl(urls: ApiBaseUrls, env: String): String =
        when (env) {
            "uat" -> urls.uat
            "prd" -> urls.prd
            else -> error("unknown giraffe env: $env")
        }

    private fun httpsBaseUrl(raw: String): String {
        val value = raw.trim()
        requireHttps(value)
        return if (value.endsWith("/")) value else "$value/"
    }

    private fun requireHttps(value: String) {
        val uri = URI(value)
        // Rejects other schemes and URIs with no host, such as "https:x".
        require(uri.scheme == "https" && !uri.host.isNullOrBlank()) { "config URL must be https" }
    }
}
