/*
 * Keeps live billing lease state per user and runtime as JSON in shared preferences, with a
 * LeaseClock per runtime in memory. prepare rewrites outgoing heartbeat, resume and stop requests
 * with the stored session, epoch, sequence and request id, and records their send time. accept
 * merges server billing replies back, dropping stale or foreign leases, then re-anchors the clock
 * at that send time. canPlay needs both a stored live status and a running clock, and recover
 * refreshes through a billing read or a resume call. init must run before any other call.
 */
package com.valnerex.danmaku.billing

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.auth.TokenManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer

object LiveBillingLease {
    private lateinit var prefs: SharedPreferences
    private lateinit var tokens: TokenManager
    /**
     * Keyed like the preferences entries and cleared by init, so while billing is enabled canPlay
     * stays false until accept runs again.
     */
    private val clocks = mutableMapOf<String, LeaseClock>()
    /**
     * Send time per encoded path; accept anchors the deadline here, so network latency shortens
     * the lease rather than lengthening it.
     */
    private val sentAt = mutableMapOf<String, Long>()
    private val recoveryLock = Any()

    fun init(context: Context) {
        clocks.clear()
        sentAt.clear()
        prefs = context.getSharedPreferences("billing_v2_leases", Context.MODE_PRIVATE)
        tokens = TokenManager(context)
    }

    /**
     * Prefixing the user id hides one account's leases from another after an account switch.
     */
    private fun key(runtime: String) = "${tokens.getUserId()}:$runtime"

    @Synchronized
    fun state(runtime: String): JsonObject? =
        prefs.getString(key(runtime), null)?.let { JsonParser().parse(it).asJsonObject }

    private fun save(runtime: String, state: JsonObject) {
        // commit writes synchronously, and check throws if it fails, so no caller goes on with
        // unsaved state.
        check(prefs.edit().putString(key(runtime), state.toString()).commit())
    }

    @Synchronized
    fun canPlay(runtime: String?): Boolean = !BillingV2.enabled || (
        runtime != null &&
            state(runtime)?.get("status")?.asString == "live" &&
            clocks[key(runtime)]?.valid(SystemClock.elapsedRealtime()) == true
        )

    @Synchronized
    fun markStopping(runtime: String) = state(runtime)?.let {
        it.addProperty("status", "stopping")
        save(runtime, it)
    } ?: Unit

    @Synchronized
    fun waitForHeartbeat(runtime: String) =
        (clocks[key(runtime)]?.heartbeatAt?.minus(SystemClock.elapsedRealtime()) ?: 0L).coerceAtLeast(0L)

    @Synchronized
    fun owns(runtime: String) = state(runtime)?.get("status")?.asString?.let { it != "stopped" } == true

    @Synchronized
    fun markStopped(runtime: String) = state(runtime)?.let {
        it.addProperty("status", "stopped")
        save(runtime, it)
    } ?: Unit

    @Synchronized
    fun stopping(runtime: String) = state(runtime)?.get("status")?.asString == "stopping"

    @Synchronized
    fun terminal(runtime: String) =
        state(runtime)?.get("status")?.asString in setOf("stopped", "stopping")

    @Synchronized
    @Throws(IOException::class)
    fun prepare(request: Request, device: String, user: String? = tokens.getUserId()): Request {
        // Refuses requests built for an account other than the one signed in now.
        if (user != tokens.getUserId()) throw IOException("账号已切换")
        val path = request.url.encodedPath
        val runtime = Regex("/v1/live/runtimes/([^/]+)/(heartbeat|resume)").matchEntire(path)?.groupValues?.get(1)
        val stop = Regex("/v1/live/shows/([^/]+)/stop").matchEntire(path)?.groupValues?.get(1)
        // go-live and billing reads carry no lease fields; only their send time is recorded.
        if (path.endsWith("/go-live") || Regex("/v1/live/runtimes/[^/]+/billing").matches(path)) {
            sentAt[path] = SystemClock.elapsedRealtime()
            return request
        }
        // For stop, the runtime id comes from the request's own JSON body.
        val stopRuntime = stop?.let {
            val buffer = Buffer()
            request.body?.writeTo(buffer)
            JsonParser().parse(buffer.readUtf8()).asJsonObject["runtime_id"].asString
        }
        if (runtime == null && stopRuntime == null) return request
        // A stop matches only a lease whose show_id equals the show in the path; with no lease
        // found, this device holds no control and the request fails.
        val state = (runtime?.let { state(it) } ?: stopRuntime?.let { state(it) }
            ?.takeIf { it["show_id"]?.asString == stop }) ?: throw IOException("本设备没有直播控制租约，请在开播设备操作")
        val rid = state["runtime_id"].asString
        if (state["status"]?.asString == "stopped" && stop == null) throw IOException("直播已停止")
        val body = JsonObject().apply {
            addProperty("billing_version", 2)
            addProperty("device_id", device)
            add("billing_session_id", state["billing_session_id"])
            add("lease_epoch", state["lease_epoch"])
            if (stop != null) addProperty("runtime_id", rid)
            if (path.endsWith("/heartbeat")) {
                // A pending sequence is reused so a retried heartbeat repeats its number;
                // otherwise ack 7 gives 8, saved before sending.
                val sequence = state["pending_sequence"]?.asLong ?: (state["ack_sequence"].asLong + 1)
                state.addProperty("pending_sequence", sequence)
                save(rid, state)
                addProperty("sequence", sequence)
            }
            if (path.endsWith("/resume")) {
                addProperty("playback_protocol_version", 2)
                // The id stays stored until accept handles a resume reply, so retried resumes
                // share one id.
                val requestId = state["resume_request_id"]?.asString ?: UUID.randomUUID().toString().also {
                    state.addProperty("resume_request_id", it)
                    save(rid, state)
                }
                addProperty("request_id", requestId)
                addProperty("scene_code", "live")
            }
        }
        sentAt[path] = SystemClock.elapsedRealtime()
        return request.newBuilder().post(body.toString().toRequestBody("application/json".toMediaType())).build()
    }

    @Synchronized
    fun accept(path: String, data: JsonObject, user: String? = tokens.getUserId()) {
        if (user != tokens.getUserId()) return
        // A reply either nests the lease under billing or is the lease itself; anything else is
        // ignored.
        val billing = data.getAsJsonObject("billing") ?: data.takeIf { it.has("billing_session_id") } ?: return
        val rid = billing["runtime_id"].asString
        val old = state(rid)
        // Only go-live can create a new lease entry.
        if (!path.endsWith("/go-live") && old == null) return
        if (old?.get("status")?.asString in setOf("stopped", "stopping")) return
        val sameLease = old?.get("billing_session_id")?.asString == billing["billing_session_id"]?.asString &&
            old?.get("lease_epoch")?.asLong == billing["lease_epoch"]?.asLong
        // Billing reads refresh the current lease but never switch session or epoch.
        if (path.endsWith("/billing") && !sameLease) return
        // Within one lease a lower ack is stale, e.g. stored 5 rejects 4; the next line rejects
        // any lower epoch across leases.
        if (sameLease && old != null && billing["ack_sequence"].asLong < old["ack_sequence"].asLong) return
        if (old != null && billing["lease_epoch"].asLong < old["lease_epoch"].asLong) return
        val next = billing.deepCopy()
        val show = when {
            // For /v1/live/shows/abc/go-live this yields abc.
            path.endsWith("/go-live") -> path.substringBeforeLast('/').substringAfterLast('/')
            old != null -> old["show_id"]?.asString
            else -> null
        }
        next.addProperty("show_id", show)
        old?.let { previous ->
            previous["pending_sequence"]?.takeIf {
                sameLease && it.asLong > billing["ack_sequence"].asLong
            }?.let { next.add("pending_sequence", it) }
        }
        if (!path.endsWith("/resume")) old?.get("resume_request_id")?.let { next.add("resume_request_id", it) }
        save(rid, next)
        // Falls back to the receipt time when this path was not sent through prepare.
        val sent = sentAt.remove(path) ?: SystemClock.elapsedRealtime()
        clocks.getOrPut(key(rid)) { LeaseClock() }.update(
            serverTime = billing["server_time"].asString,
            paidUntil = stringOf(billing, "paid_until"),
            graceUntil = stringOf(billing, "grace_until"),
            nextHeartbeat = stringOf(billing, "next_heartbeat_at"),
            now = sent,
            receivedAt = SystemClock.elapsedRealtime(),
        )
    }

    private fun stringOf(billing: JsonObject, name: String) =
        billing.get(name)?.takeIf { !it.isJsonNull }?.asString

    @Throws(IOException::class)
    fun recover(runtime: String) = synchronized(recoveryLock) { recoverOnce(runtime) }

    @Throws(IOException::class)
    private fun recoverOnce(runtime: String): Boolean {
        if (!BillingV2.enabled) return true
        // Terminal or unknown runtimes are never recovered.
        if (terminal(runtime) || state(runtime) == null) return false
        if (canPlay(runtime)) return true
        val base = ApiClient.baseUrl
        val user = tokens.getUserId()
        val state = state(runtime) ?: return false
        // Without a pending resume id a billing read comes first: stopped is stored, a changed
        // session or epoch gives up, and a matching lease is accepted and may already be enough.
        if (!state.has("resume_request_id")) {
            val observed = billingGet("v1/live/runtimes/$runtime/billing")
            // The account may have changed during the network read.
            if (user != tokens.getUserId()) return false
            if (observed["status"]?.asString == "stopped") {
                // Takes the same monitor as the synchronized methods while writing state.
                synchronized(this) {
                    state.addProperty("status", "stopped")
                    save(runtime, state)
                }
                return false
            }
            if (observed["billing_session_id"] != state["billing_session_id"] ||
                observed["lease_epoch"] != state["lease_epoch"]
            ) {
                return false
            }
            accept("/v1/live/runtimes/$runtime/billing", observed, user)
            if (canPlay(runtime)) return true
        }
        val request = Request.Builder()
            .url(base.trimEnd('/') + "/v1/live/runtimes/$runtime/resume")
            .post("""{"playback_protocol_version":2}""".toRequestBody("application/json".toMediaType()))
            .build()
        ApiClient.httpClient().newCall(request).execute().use {
            // A successful call alone is not enough; canPlay must also pass afterwards.
            return it.isSuccessful && canPlay(runtime)
        }
    }
}
