/*
 * Buffers structured log entries in memory and posts them in batches as JSON to a log service over
 * HTTP. init must run first: it builds the client, starts a background handler thread and
 * schedules a flush every five seconds, and log calls made before it are dropped. Any thread can
 * add entries under a lock. A flush moves the whole buffer out under that lock before sending it,
 * so the upload does not hold the lock while loggers wait. A batch reaching 50 entries or any
 * error entry triggers an extra flush on the same thread.
 */
package com.valnerex.danmaku.sls

import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Aliyun SLS log writer — plain HTTP, no cloud SDK.
 * Entries are buffered and flushed periodically on a background thread.
 */
object SlsLogger {
    private const val TAG = "SlsLogger"
    private const val DEFAULT_PROJECT = "prd-sls-example-app"
    private const val DEFAULT_ENDPOINT = "cn-beijing.log.aliyuncs.com"
    private const val DEFAULT_LOGSTORE = "app-log"
    private const val MAX_BATCH = 50
    private const val FLUSH_INTERVAL_MS = 5000L
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    private var project  = DEFAULT_PROJECT
    private var endpoint = DEFAULT_ENDPOINT
    private var logstore = DEFAULT_LOGSTORE
    private var initialized = false

    private lateinit var handler: Handler
    private lateinit var client: OkHttpClient

    private val buffer = mutableListOf<JSONObject>()
    private val lock = Any()

    fun init(
        project: String = DEFAULT_PROJECT,
        endpoint: String = DEFAULT_ENDPOINT,
        logstore: String = DEFAULT_LOGSTORE,
    ) {
        this.project  = project
        this.endpoint = endpoint
        this.logstore = logstore
        this.client = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build()
        val thread = HandlerThread("sls-logger")
        thread.start()
        handler = Handler(thread.looper)
        handler.post(flushRunnable)
        initialized = true
        Log.i(TAG, "SLS → $project.$endpoint/$logstore")
    }

    fun log(fields: Map<String, String>) {
        if (!initialized) return
        val entry = JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } }
        synchronized(lock) {
            buffer.add(entry)
            // Every add at or past 50 posts another flush, and the extra ones find the buffer
            // empty and return early.
            if (buffer.size >= MAX_BATCH) handler.post { doFlush() }
        }
    }

    fun log(level: String, event: String, extra: Map<String, String> = emptyMap()) {
        log(buildMap {
            put("level", level)
            put("event", event)
            put("ts", isoNow())
            // extra is added last, so its keys overwrite level, event or ts if it repeats them.
            putAll(extra)
        })
    }

    fun info(event: String, extra: Map<String, String> = emptyMap())  = log("info", event, extra)
    fun warn(event: String, extra: Map<String, String> = emptyMap())  = log("warn", event, extra)
    fun error(event: String, extra: Map<String, String> = emptyMap()) {
        log("error", event, extra)
        // Errors are sent at once instead of waiting up to five seconds for the timer.
        if (initialized) handler.post { doFlush() }
    }

    fun networkError(target: String, error: Throwable, extra: Map<String, String> = emptyMap()) {
        val cause = error.cause
        error(
            "network_error",
            buildMap {
                put("target", target.take(300))
                put("error", error.javaClass.simpleName)
                put("message", (error.message ?: "").take(500))
                // The target is capped at 300 characters and the message and cause at 500 each.
                // The cause reads like "SocketTimeoutException: timeout", or is empty when there
                // is none.
                put("cause", (cause?.let { "${it.javaClass.simpleName}: ${it.message ?: ""}" } ?: "").take(500))
                putAll(extra)
            }
        )
    }

    private val flushRunnable = object : Runnable {
        override fun run() {
            doFlush()
            // The runnable reschedules itself after each flush, which keeps the five-second cycle
            // going on the handler thread.
            handler.postDelayed(this, FLUSH_INTERVAL_MS)
        }
    }

    private fun doFlush() {
        val batch: List<JSONObject>
        synchronized(lock) {
            if (buffer.isEmpty()) return
            batch = buffer.toList()
            // Copying and then clearing under the lock hands these entries to exactly one flush,
            // and entries logged during the upload go into the emptied buffer.
            buffer.clear()
        }
        try {
            val logs = JSONArray().also { arr -> batch.forEach { arr.put(it) } }
            val body = JSONObject()
                .put("__topic__", "android")
                .put("__source__", "example-app-android")
                .put("__logs__", logs)
                .toString()

            val url = "https://$project.$endpoint/logstores/$logstore/track"
            val bytes = body.toByteArray(Charsets.UTF_8)
            val req = Request.Builder()
                .url(url)
                .header("x-log-apiversion", "0.6.0")
                .header("x-log-bodyrawsize", bytes.size.toString())
                .post(bytes.toRequestBody(JSON_TYPE))
                .build()
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) Log.w(TAG, "SLS ${r.code}: ${r.body?.string()}")
            }
        } catch (e: Exception) {
            // A failed upload is only logged locally, since the batch has already left the buffer
            // and is not retried.
            Log.w(TAG, "SLS write failed: ${e.message}")
        }
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance, which is not
     * thread-safe, is shared between logging threads.
     */
    private fun isoNow(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
}
