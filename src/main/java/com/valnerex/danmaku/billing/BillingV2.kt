/*
 * Billing version 2 is applied to outgoing OkHttp calls here. For each signed-in user, a billing
 * catalog is fetched first, and only if that catalog enables billing are billable POST requests
 * rewritten with a stable request id, billing_version and scene_code. Request identities come from
 * BillingRequestStore, and their metadata is persisted in SharedPreferences, so replays and
 * retried submissions reuse them. Successful replies update the balance, LiveBillingLease and
 * cached show context, and then close the stored request. init must run before interceptor,
 * pendingRequests or closeRequest, because they read lateinit fields.
 */
package com.valnerex.danmaku.billing

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.valnerex.danmaku.auth.TokenManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

object BillingV2 {
    const val CONTROL_LEASE_EXPIRED_MESSAGE = "计费租约已到期，请恢复直播"
    private lateinit var tokens: TokenManager
    private lateinit var store: BillingRequestStore
    internal lateinit var preferences: SharedPreferences
    /**
     * discoveryLock guards discoveredUser and discoveredAt, which record whose catalog was fetched
     * last and when on the elapsedRealtime clock.
     */
    private val discoveryLock = Any()
    private var discoveredUser: String? = null
    private var discoveredAt = 0L
    /**
     * enabled is set only from the catalog's "enabled" flag; while it is false, the interceptor
     * forwards requests unchanged apart from auth headers.
     */
    @Volatile var enabled = false; private set
    @Volatile var catalog: JsonObject? = null; private set

    fun init(context: Context) {
        tokens = TokenManager(context)
        // Clearing discoveredUser forces the next intercepted request to fetch the catalog again.
        discoveredAt = 0L
        discoveredUser = null
        enabled = false
        catalog = null
        balanceValue = null
        balanceVersion = null
        preferences = context.getSharedPreferences("billing_v2_requests", Context.MODE_PRIVATE)
        // The store receives a reader and a writer over the same preferences; a null value deletes
        // the key, and check turns a failed commit into an IllegalStateException.
        store = BillingRequestStore(
            { preferences.getString(it, null) },
            { key, value -> check(preferences.edit().also { if (value == null) it.remove(key) else it.putString(key, value) }.commit()) })
        LiveBillingLease.init(context)
    }

    @Volatile private var balanceUser: String? = null
    @Volatile private var balanceValue: String? = null
    private var balanceVersion: String? = null
    /**
     * The balance is returned only while the user it was recorded for is still current, so after
     * an account switch the getter yields null until that account's own balance arrives.
     */
    val balance: String? get() = balanceValue?.takeIf { balanceUser == currentUser() }

    /**
     * The update is skipped for any user other than the current one, or when either string is
     * missing. It is applied only if BillingProtocol.newer ranks the version above the stored one,
     * so stale or duplicate replies cannot roll the balance back.
     */
    @Synchronized fun acceptBalance(data: JsonObject, user: String? = currentUser()) {
        if (user == null || user != currentUser()) return
        val version = data["balance_version"]?.asString ?: return
        val value = data["balance"]?.asString ?: return
        if (BillingProtocol.newer(version, balanceVersion)) {
            balanceValue = BillingProtocol.amount(value)
            balanceUser = user
            balanceVersion = version
        }
    }

    /**
     * currentUser returns null until init has created the TokenManager.
     */
    fun currentUser() = if (::tokens.isInitialized) tokens.userId else null

    /**
     * Only entries under "meta:<userId>:" are read, and any value that fails to parse as a JSON
     * object is skipped.
     */
    fun pendingRequests(): List<JsonObject> = preferences.all.filterKeys { it.startsWith("meta:${tokens.userId}:") }
        .mapNotNull { (it.value as? String)?.let { json -> runCatching { JsonParser().parse(json).asJsonObject }.getOrNull() } }

    /**
     * Alias values are stored as "key:requestId", so substringAfter(':') keeps the request id; for
     * example, "k1:r9" gives "r9", which is then matched against the pending metadata.
     */
    fun pendingForOriginal(path: String, originalId: String): JsonObject? {
        val user = currentUser() ?: return null
        val aliases = preferences.all
            .filterKeys { it.startsWith("alias:$user:$path:$originalId:") }.values
            .map { (it as String).substringAfter(':') }.toSet()
        return pendingRequests().firstOrNull { it["request_id"].asString in aliases }
    }

    /**
     * Data whose user_id differs from the current user is ignored; otherwise both the store entry
     * and its meta record are removed.
     */
    fun closeRequest(data: JsonObject) {
        val user = currentUser() ?: return
        if (data["user_id"]?.asString != user) return
        store.complete(data["key"].asString, data["request_id"].asString)
        preferences.edit().remove("meta:$user:${data["request_id"].asString}").commit()
    }

    /**
     * The returned pair is (store key, request id). With an originalId, the alias key joins path,
     * originalId and the hash of explicitInput. Resending the same original id with the same
     * content therefore reuses the earlier identity, while changed content gets a new one. Without
     * an originalId, store.acquire decides alone from semantic.
     */
    private fun acquire(user: String, path: String, semantic: String, originalId: String?, explicitInput: String = semantic): Pair<String, String> {
        val aliasKey = originalId?.let { "alias:$user:$path:$it:${BillingProtocol.hash(explicitInput)}" }
        // The alias is written only after store.acquire succeeds, so a failed acquire leaves no
        // alias behind.
        aliasKey?.let { preferences.getString(it, null) }?.let { return it.substringBefore(':') to it.substringAfter(':') }
        return store.acquire(user, path, semantic).also {
            if (aliasKey != null) check(preferences.edit().putString(aliasKey, "${it.first}:${it.second}").commit())
        }
    }

    /**
     * A status reply completes the store entry only when status is "completed" and held is not
     * true, and only if a meta record exists for that request id.
     */
    private fun reconcileSettled(data: JsonObject, user: String) {
        val held = data["held"]?.asBoolean == true
        if (held || data["status"]?.asString != "completed") return
        val id = data["request_id"]?.asString ?: return
        val metaKey = "meta:$user:$id"
        val meta = preferences.getString(metaKey, null)?.let { JsonParser().parse(it).asJsonObject } ?: return
        store.complete(meta["key"].asString, id)
    }

    /**
     * The meta record is what pendingRequests and replay lookups read; multipart bodies are not
     * copied into it, only JSON bodies.
     */
    private fun remember(identity: Pair<String, String>, path: String, scene: String, user: String, request: Request) {
        val stored = JsonObject(); stored.addProperty("request_id", identity.second); stored.addProperty("path", path)
        stored.addProperty("scene_code", scene); stored.addProperty("key", identity.first); stored.addProperty("user_id", user)
        if (request.body !is MultipartBody) stored.add("body", json(request.body))
        check(preferences.edit().putString("meta:$user:${identity.second}", stored.toString()).commit())
    }

    private fun json(body: RequestBody?): JsonObject {
        // A null or zero-length body gives an empty object. Any other body, including one of
        // unknown length (-1), is parsed, and non-JSON input throws.
        if (body == null || body.contentLength() == 0L) return JsonObject()
        val buffer = Buffer(); body.writeTo(buffer)
        return JsonParser().parse(buffer.readUtf8()).asJsonObject
    }

    /**
     * A 200 reply is built locally, wrapping data in a {"code":0,"data":...} envelope, without
     * touching the network.
     */
    private fun response(request: Request, data: JsonObject): Response = Response.Builder()
        .request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
        .body(JsonObject().apply { addProperty("code", 0); add("data", data) }.toString().toResponseBody("application/json".toMediaType()))
        .build()

    // Refreshes the billing catalog for the signed-in user at most every 30 seconds.
    private fun discover(chain: Interceptor.Chain, request: Request) {
        // Holding the lock keeps concurrent requests from fetching the catalog at the same time;
        // they wait and then see the fresh timestamp.
        synchronized(discoveryLock) {
            val currentUser = tokens.userId ?: return
            if (discoveredUser == currentUser && SystemClock.elapsedRealtime() - discoveredAt < 30_000) return
            // State from the previous account is cleared before fetching, so if the fetch throws,
            // nothing of the old account stays enabled.
            if (discoveredUser != currentUser) { enabled = false; balanceValue = null; balanceVersion = null; catalog = null }
            // The catalog request goes to the same host as the intercepted call, with its query
            // removed, and is sent as a GET.
            val path = request.url.newBuilder().encodedPath("/v2/billing/catalog").query(null).build()
            chain.proceed(request.newBuilder().url(path).get().build()).use { result ->
                if (result.code == 404) { enabled = false; catalog = null }
                else {
                    // A thrown failure leaves discoveredUser and discoveredAt unchanged, so the
                    // next request tries discovery again.
                    if (!result.isSuccessful) throw IOException("无法确认计费版本，请重试")
                    val envelope = JsonParser().parse(checkNotNull(result.body).string()).asJsonObject
                    if (envelope["code"]?.asInt != 0) throw IOException("无法确认计费版本，请重试")
                    catalog = envelope.getAsJsonObject("data")
                    enabled = catalog?.get("enabled")?.asBoolean == true
                }
            }
            discoveredUser = currentUser; discoveredAt = SystemClock.elapsedRealtime()
        }
    }

    fun interceptor() = Interceptor { chain ->
        val original = chain.request()
        // A BillingAccount tag on the request takes precedence over the current token user.
        val user = original.tag(BillingAccount::class.java)?.id ?: tokens.userId
        // Auth endpoints skip discovery but still carry the version header.
        if (original.url.encodedPath.startsWith("/v1/auth/")) return@Interceptor chain.proceed(original.newBuilder().header("X-Billing-Version", "2").build())
        if (user == null) return@Interceptor chain.proceed(original)
        discover(chain, original)
        // If the account changed during discovery, or the tag names a user other than the current
        // one, the call fails instead of being billed to the wrong user.
        if (user != tokens.userId) throw IOException("账号已切换，请重试")
        if (!enabled) return@Interceptor chain.proceed(original)

        val path = original.url.encodedPath
        var request = original.newBuilder().header("X-Billing-Version", "2").build()
        // Quotes are answered locally and never reach the server: they echo operation and quantity
        // with zero credits and a 10,000 bps (1×) multiplier.
        if (path == "/v1/billing/quotes") {
            val input = json(request.body)
            return@Interceptor response(request, JsonObject().apply {
                add("operation", input["operation"]); add("quantity", input["quantity"]); addProperty("base_credits", 0)
                addProperty("multiplier_bps", 10_000); addProperty("expected_credits", 0); addProperty("price_version", "metered-v2")
            })
        }
        // A replay header asks to resend a stored request. Its scene stays null, so the body is
        // not rewritten and no new metadata is stored. Its identity is taken from the pending
        // record whose request_id and path both match, and a missing record throws.
        val replay = request.header("X-Billing-Request-Replay"); val scene = if (replay == null) scene(path, request.body) else null
        var identity = replay?.let { value -> pendingRequests().firstOrNull { it["request_id"].asString == value && it["path"].asString == path }?.let { it["key"].asString to value } ?: throw IOException("原请求不存在") }
        // The replay header is stripped so it is never sent to the server.
        if (replay != null) request = request.newBuilder().removeHeader("X-Billing-Request-Replay").build()
        if (request.method == "POST" && scene != null) {
            val body = request.body; val multipart = body as? MultipartBody
            if (multipart != null) {
                fun skipped(part: MultipartBody.Part) = part.headers?.get("Content-Disposition")?.let {
                    it.contains("name=\"request_id\"") || it.contains("name=\"billing_quote\"") } == true
                // Each kept part contributes its headers plus a hash of its body's hex, so
                // identical uploads give the same semantic string. The request_id and
                // billing_quote parts are excluded because they are replaced further down.
                val semantic = multipart.parts.filterNot(::skipped).joinToString("\n") {
                    val buffer = Buffer().also(it.body::writeTo); "${it.headers}:${BillingProtocol.hash(buffer.readByteString().hex())}"
                }
                // The caller's own request_id part, read as text, becomes the originalId used for
                // the alias.
                val original = multipart.parts.firstOrNull { it.headers?.get("Content-Disposition")?.contains("name=\"request_id\"") == true }
                    ?.let { Buffer().also(it.body::writeTo).readUtf8() }
                identity = acquire(user, path, semantic, original)
                // The body is rebuilt as multipart/form-data regardless of its original subtype,
                // with the kept parts first and the three billing fields appended.
                val rebuilt = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    multipart.parts.filterNot(::skipped).forEach(::addPart)
                    addFormDataPart("request_id", identity.second); addFormDataPart("billing_version", "2")
                    addFormDataPart("scene_code", scene)
                }.build()
                request = request.newBuilder().post(rebuilt).build()
            } else {
                // request_id and billing_quote are removed before canonicalizing, so they never
                // affect the request's identity.
                val input = json(request.body); val original = input["request_id"]?.asString; input.remove("request_id"); input.remove("billing_quote")
                // The store's semantic key adds the cached show context for audio and queue paths,
                // but the alias hash uses only the canonical input.
                identity = acquire(user, path, BillingProtocol.canonical(input) + semanticContext(path, user), original, BillingProtocol.canonical(input)); input.addProperty("request_id", identity.second)
                input.addProperty("billing_version", 2); input.addProperty("scene_code", scene)
                if (scene == "live") input.addProperty("device_id", tokens.deviceId)
                request = request.newBuilder().post(input.toString().toRequestBody("application/json".toMediaType())).build()
            }
        }
        // Metadata is recorded only for rewritten billable requests; replays and non-POST calls
        // keep their existing records.
        if (identity != null && scene != null) remember(identity, path, scene, user, request)
        // LiveBillingLease.prepare receives the fully rewritten request, just before it is sent.
        request = LiveBillingLease.prepare(request, tokens.deviceId, user)
        val executed = chain.proceed(request)
        // Event calls are returned without any billing bookkeeping.
        if (path == "/v2/billing/events") return@Interceptor executed
        // peekBody reads at most 16 << 20 = 16,777,216 bytes without consuming the body, so
        // callers can still read it; non-JSON yields null.
        val wire = runCatching { JsonParser().parse(executed.peekBody(16L shl 20).string()).asJsonObject }.getOrNull()
        val data = wire?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        if (executed.isSuccessful && wire?.get("code")?.asInt == 0) {
            if (data != null && user == tokens.userId) {
                // A nested "billing" object is preferred over data as the balance source.
                acceptBalance(data.getAsJsonObject("billing") ?: data, user); LiveBillingLease.accept(path, data, user)
                if (path.endsWith("/stop")) {
                    // For /stop calls, runtime_id is read from the sent JSON body; the parse
                    // throws if that field is absent.
                    val body = Buffer().also { request.body?.writeTo(it) }; LiveBillingLease.markStopped(JsonParser().parse(body.readUtf8()).asJsonObject["runtime_id"].asString)
                }
                captureShow(data, user)
                if (path.startsWith("/v2/billing/requests/")) reconcileSettled(data, user)
            }
            // On these paths, a successful reply does not complete the stored request; it stays
            // pending until closeRequest or reconcileSettled handles it.
            val asynchronous = path.contains("/audio/") || path == "/v1/voices" || path.endsWith("/retry") || path.endsWith("/queue")
            if (!asynchronous) identity?.let {
                store.complete(it.first, it.second); preferences.edit().remove("meta:$user:${it.second}").commit()
            }
        }
        executed
    }

    private fun semanticContext(path: String, user: String): String {
        // Extra context applies only to audio and queue paths; every other path returns "".
        if ("/audio/" !in path && "/queue" !in path) return ""
        // matchEntire requires the path to start with /v1/live/shows/; for example,
        // "/v1/live/shows/42/audio/generate" yields show id "42".
        val showId = Regex("/v1/live/shows/([^/]+).*").matchEntire(path)?.groupValues?.get(1) ?: return ""
        val source = preferences.getString("context:$user:$showId", null)?.let { JsonParser().parse(it).asJsonObject } ?: return ""
        val selected = JsonObject()
        // Audio paths take voice and role fields, while queue paths take the runtime and assistant
        // voice fields instead.
        val fields = if ("/audio/" in path) listOf("live_role_id", "voice_character_id", "voice_dialect", "speed_ratio")
            else listOf("runtime_id", "assistant_voice_character_id", "assistant_voice_dialect", "speed_ratio")
        fields.forEach { key -> source[key]?.let { selected.add(key, it) } }
        if ("/audio/" in path) {
            val products = JsonArray()
            // Products whose "enabled" is missing count as enabled. Script lines are trimmed and
            // blank ones dropped, so whitespace-only edits do not change the identity.
            source.getAsJsonArray("products")?.filter { it.asJsonObject["enabled"]?.asBoolean != false }?.forEach {
                val product = JsonObject(); product.add("id", it.asJsonObject["id"])
                val lines = JsonArray()
                it.asJsonObject.getAsJsonArray("script_lines")?.map { it.asString.trim() }?.filter { it.isNotEmpty() }?.forEach(lines::add)
                product.add("lines", lines); products.add(product)
            }
            selected.add("products", products)
        }
        return BillingProtocol.canonical(selected)
    }

    private fun captureShow(data: JsonObject, user: String) {
        // The show is taken from data.show, or from data itself when data has both products and
        // voice_character_id; otherwise nothing is cached.
        val show = data.getAsJsonObject("show") ?: data.takeIf { it.has("products") && it.has("voice_character_id") } ?: return
        val showId = show["id"]?.asString ?: return
        val value = JsonObject()
        listOf("live_role_id", "voice_character_id", "assistant_voice_character_id", "voice_dialect",
            "assistant_voice_dialect", "speed_ratio", "runtime_id").forEach { key -> show[key]?.let { value.add(key, it) } }
        val products = JsonArray()
        show.getAsJsonArray("products")?.forEach { product ->
            val selected = JsonObject()
            listOf("id", "product_id", "enabled", "price_text", "promotion_text", "stock_hint", "extra_requirements",
                "script_lines", "script_count_override", "effective_script_count", "script_version_summary")
                .forEach { key -> product.asJsonObject[key]?.let { selected.add(key, it) } }
            products.add(selected)
        }
        value.add("products", products)
        // The stored value is canonical, so semanticContext reads a stable field order for this
        // user and show.
        preferences.edit().putString("context:$user:$showId", BillingProtocol.canonical(value)).commit()
    }

    /**
     * The scene code marks a request as billable, with the first matching branch winning; null
     * means the interceptor leaves the body untouched.
     */
    private fun scene(path: String, body: RequestBody?) = when {
        path.endsWith("/go-live") -> "live"
        path.endsWith("/generation-batches") -> if (json(body)["kind"]?.asString == "audio") "tts_segment_generate" else "product_script_generate"
        path.endsWith("/script/generate") || Regex(".*/script-versions/[0-9]+/generate").matches(path) -> "product_script_generate"
        path.endsWith("/script/polish") || Regex(".*/script-versions/[0-9]+/polish").matches(path) -> "product_script_polish"
        path.endsWith("/script/segment") || Regex(".*/script-versions/[0-9]+/segment").matches(path) -> "product_script_segment"
        path.endsWith("/script/review/context") || Regex(".*/script-versions/[0-9]+/review/context").matches(path) -> "product_script_review_context"
        // The review scene appends the body's "mode", defaulting to "repair"; for example, mode
        // "full" gives "product_script_review_full".
        path.endsWith("/script/review/ai") || Regex(".*/script-versions/[0-9]+/review/ai").matches(path) -> "product_script_review_${json(body)["mode"]?.asString ?: "repair"}"
        Regex(".*/audio/(generate|retry)").matches(path) -> "tts_segment_generate"
        Regex("/v1/live/shows/[^/]+/queue(?:/[^/]+/retry)?").matches(path) -> "live_manual_speech"
        // Voice uploads read the training_tier form part: "deep" gives voice_clone_deep,
        // "advanced" gives voice_clone_advanced, and a missing or any other tier gives
        // voice_clone.
        path == "/v1/voices" || Regex("/v1/voices/[^/]+/retry").matches(path) -> when ((body as? MultipartBody)?.parts?.firstOrNull {
            it.headers?.get("Content-Disposition")?.contains("name=\"training_tier\"") == true
        }?.let { Buffer().also(it.body::writeTo).readUtf8() }) {
            "advanced" -> "voice_clone_advanced"; "deep" -> "voice_clone_deep"; else -> "voice_clone"
        }
        else -> null
    }
}
