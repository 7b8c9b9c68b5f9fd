/*
 * Local stand-in, not the real services: live roles, shows and their products, single scripts
 * (a plain generator that builds script lines from the product's own fields, and plain polish,
 * segmentation and review rules; script writing is not rebuilt), audio generation (jobs that move on as the audio is read; a plain generated tone
 * per line, with its real SHA-256), going
 * live, and the runtime routes the live service calls (play plan, heartbeat, queue claim and ack,
 * product context, interactions, interjections, stop).
 */
package stubs

import java.security.MessageDigest
import java.time.Instant
import stubs.StubCatalog.charge
import stubs.StubServer.fail
import stubs.StubServer.ok
import stubs.StubServer.route
import stubs.StubServer.time

object StubShows {
    const val SHARE_HOST = "v.douyin.com"
    const val ROOM_HOST = "live.douyin.com"
    /** Hands each entry and comment listed on a stand-in room page to the app's capture bridge. */
    const val CAPTURE_SCRIPT = """(function () {
  document.querySelectorAll('#events li').forEach(function (li, i) {
    LiveWebCapture.onEvent(JSON.stringify({ type: li.dataset.type, name: li.dataset.name, content: li.dataset.content || null,
      event_id: location.pathname + ':' + i, occurred_at: new Date().toISOString() }));
  });
})();"""
    const val SHOP_HOST = "buyin.example"
    val shows = mutableListOf<MutableMap<String, Any?>>()
    val interactions = mutableListOf<Map<String, Any?>>()
    val contexts = mutableListOf<Map<String, Any?>>()
    val acks = mutableListOf<Pair<String, String>>()
    val buyinAccounts = mutableListOf<Map<String, Any?>>()
    private val batches = mutableListOf<MutableMap<String, Any?>>()
    private val batchTargets = mutableMapOf<String, List<Pair<MutableMap<String, Any?>, MutableMap<String, Any?>>>>()
    val queue = mutableListOf<MutableMap<String, Any?>>()
    private var runs = 0
    private val roles = listOf(
        mapOf("id" to "role_host", "name" to "热情主播", "description" to "语速适中，节奏明快", "tts_style" to "natural", "is_default" to true),
        mapOf("id" to "role_calm", "name" to "温和讲解", "description" to "语气平和，讲解细致", "tts_style" to "calm", "is_default" to false),
    )
    private val showKeys = listOf("title", "live_role_id", "voice_character_id", "assistant_voice_character_id", "voice_dialect",
        "assistant_voice_dialect", "room_url", "play_mode", "greet_enabled", "tell_time_enabled")

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private fun own(call: Call, id: String) = shows.firstOrNull { it["id"] == id && it["user_id"] == call.userId } ?: fail(404, 40410, "场次不存在")
    @Suppress("UNCHECKED_CAST")
    private fun products(show: Map<String, Any?>) = show["products"] as MutableList<MutableMap<String, Any?>>
    private fun item(show: Map<String, Any?>, id: String) = products(show).firstOrNull { it["id"] == id } ?: fail(404, 40411, "场次商品不存在")

    fun dto(show: Map<String, Any?>) = show - "user_id" - "reply_config" + ("products" to products(show).map { p ->
        val all = versions(p)
        p - "versions" + ("script_version_summary" to mapOf("target_count" to all.size,
            "generated_count" to all.count { (it["script_lines"] as List<*>).isNotEmpty() },
            "approved_count" to all.count { it["script_approved_at"] != null }, "ready_count" to all.count { it["audio_status"] == "ready" }))
    })

    @Suppress("UNCHECKED_CAST")
    private fun replyConfig(show: MutableMap<String, Any?>) = show.getOrPut("reply_config") {
        mutableMapOf<String, Any?>("enabled" to false, "visitor_cooldown_sec" to 30, "template_window_sec" to 60, "template_max_count" to 2)
    } as MutableMap<String, Any?>
    private fun summary(show: Map<String, Any?>) = dto(show) - "products" + ("product_count" to products(show).size)

    private fun touch(show: MutableMap<String, Any?>) {
        show["updated_at"] = time()
        val items = products(show).filter { it["enabled"] == true }
        show["status"] = when {
            show["runtime_id"] != null -> "live"
            items.any { it["audio_status"] in listOf("queued", "running") } -> "generating"
            items.isNotEmpty() && items.all { p -> versions(p).all { it["audio_status"] == "ready" } } -> "ready"
            else -> "draft"
        }
    }

    /** The script a product gets: its title, selling points and price as spoken lines. */
    private fun script(source: Map<String, Any?>): List<String> = listOfNotNull(
        "欢迎来到直播间，今天给大家带来${source["title"]}。",
        (source["selling_points"] as String?)?.takeIf { it.isNotBlank() }?.let { "它的亮点是：$it。" },
        (source["price_text"] as String?)?.takeIf { it.isNotBlank() }?.let { "直播间价格$it，喜欢的朋友抓紧下单。" },
    )

    /** Words a live script may not use (absolute claims), found by the rule review. */
    private val banned = listOf("最好", "第一", "绝对", "国家级")

    /** The free rule review of script lines. */
    fun review(lines: List<String>): Map<String, Any?> {
        val rows = lines.mapIndexed { i, text ->
            val hits = banned.filter { text.contains(it) }.map { word ->
                mapOf("rule_id" to "absolute_claim", "matched" to word, "severity" to "hard", "at" to text.indexOf(word), "reason" to "违禁词：绝对化用语")
            }
            mapOf("index" to i, "text" to text, "status" to if (hits.isEmpty()) "pass" else "blocked", "hits" to hits,
                "suggested_text" to hits.fold(text) { t, h -> t.replace(h["matched"] as String, "很") }.takeIf { hits.isNotEmpty() })
        }
        val issues = rows.count { (it["hits"] as List<*>).isNotEmpty() }
        return mapOf("verdict" to if (issues == 0) "pass" else "blocked", "total_lines" to lines.size, "passed_lines" to lines.size - issues,
            "issue_lines" to issues, "soft_hit_count" to 0, "hard_hit_count" to rows.sumOf { (it["hits"] as List<*>).size }, "lines" to rows, "check_error" to null)
    }

    /** The plain polish: no spaces beside Chinese text, full-width punctuation, one stop at each line's end. */
    private fun polish(lines: List<String>) = lines.map { line ->
        val text = line.trim().replace(Regex("(?<=\\p{IsHan}|\\p{Punct})\\s+|\\s+(?=\\p{IsHan})"), "")
            .replace(',', '，').replace('!', '！').replace('?', '？').replace(';', '；').replace(':', '：').replace(Regex("([。！？])[。！？]+"), "$1")
        if (text.isEmpty() || text.last() in "。！？") text else "$text。"
    }.filter { it.isNotEmpty() }

    /** Smart segmentation: each sentence becomes a line of its own. */
    private fun segment(lines: List<String>) = lines.flatMap { line -> Regex("[^。！？]+[。！？]*").findAll(line).map { it.value.trim() }.filter { it.isNotEmpty() }.toList() }

    /** The AI review: repair takes the rule review's suggestions; optimize also polishes. */
    @Suppress("UNCHECKED_CAST")
    private fun aiReview(call: Call, lines: List<String>): Map<String, Any?> {
        val mode = call.str("mode") ?: "repair"
        charge(call, "product_script_review_$mode", 1, "output_tokens")
        val repaired = (review(lines)["lines"] as List<Map<String, Any?>>).map { (it["suggested_text"] ?: it["text"]) as String }
        val result = if (mode == "optimize") polish(repaired) else repaired
        return mapOf("mode" to mode, "script_lines" to result, "review" to review(result), "provider" to "stand-in", "model" to null)
    }

    /** The context review: prices in the lines and the product's name, checked against the product's own fields. */
    @Suppress("UNCHECKED_CAST")
    private fun contextReview(call: Call, p: Map<String, Any?>, lines: List<String>): Map<String, Any?> {
        charge(call, "product_script_review_context", 1, "output_tokens")
        val title = (p["product"] as Map<String, Any?>)["title"] as String
        val price = p["price_text"] as String?
        val issues = lines.withIndex().flatMap { (i, text) ->
            Regex("¥[0-9.]+").findAll(text).filter { price != null && it.value != price }.map {
                mapOf("line_index" to i, "excerpt" to it.value, "level" to "error", "reason" to "价格与商品资料不一致", "suggestion" to "改为$price")
            }.toList()
        } + listOfNotNull(mapOf("line_index" to 0, "excerpt" to lines.firstOrNull().orEmpty(), "level" to "warning", "reason" to "脚本没有提到商品名称",
            "suggestion" to "在开场提到「$title」").takeIf { lines.none { it.contains(title) } })
        return mapOf("request_id" to call.str("request_id"), "script_lines" to lines,
            "summary" to if (issues.isEmpty()) "与商品资料一致" else "发现 ${issues.size} 处与商品资料不符", "issues" to issues)
    }

    /**
     * A running batch does one version per read of it or of its show, charged as it runs; when the credits no
     * longer cover the next one it pauses until resumed.
     */
    @Suppress("UNCHECKED_CAST")
    private fun step(call: Call, b: MutableMap<String, Any?>) {
        if (b["status"] != "running") return
        val done = b["completed_count"] as Int
        val (p, v) = batchTargets.getValue(b["id"] as String)[done]
        try {
            charge(call, if (b["kind"] == "audio") "tts_segment_generate" else "product_script_generate", 1)
        } catch (e: StubError) {
            b["status"] = "paused"
            b["error"] = e.message
            return
        }
        if (b["kind"] == "audio") v["audio_status"] = "ready" else { v["script_lines"] = script(p["product"] as Map<String, Any?>); v["script_approved_at"] = null; bump(v) }
        b["completed_count"] = done + 1
        if (done + 1 == b["total_count"]) b["status"] = "completed"
        touch(shows.first { it["id"] == b["show_id"] })
    }

    /** Approval runs the rule review; blocked lines refuse it with the report as details. */
    private fun approvable(lines: List<String>) {
        if (lines.isEmpty()) fail(400, 40072, "脚本不能为空")
        val report = review(lines)
        if (report["verdict"] != "pass") throw StubError(422, 42201, "脚本包含违禁词，请修改后再确认", report)
    }

    /** Version 1 is the product's own script; further versions exist when a product has several. */
    @Suppress("UNCHECKED_CAST")
    private fun versions(p: MutableMap<String, Any?>): List<MutableMap<String, Any?>> {
        val extra = p.getOrPut("versions") { mutableListOf<MutableMap<String, Any?>>() } as MutableList<MutableMap<String, Any?>>
        val count = p["effective_script_count"] as Int
        while (extra.size < count - 1) extra += mutableMapOf("script_lines" to emptyList<String>(), "script_approved_at" to null, "audio_status" to "none", "revision" to 0)
        return listOf(p) + extra.take(count - 1)
    }

    private fun version(p: MutableMap<String, Any?>, index: Int): Map<String, Any?> {
        val v = versions(p)[index - 1]
        val ready = v["audio_status"] == "ready"
        return mapOf("id" to "v_${p["id"]}_$index", "version_index" to index, "script_lines" to v["script_lines"], "script_approved_at" to v["script_approved_at"],
            "audio_status" to v["audio_status"], "audio_error" to null, "generation_error" to null, "revision" to (v["revision"] ?: 0),
            "updated_at" to (v["updated_at"] ?: p["updated_at"]), "active" to true,
            "audio_segments" to if (!ready) emptyList() else (v["script_lines"] as List<*>).mapIndexed { i, text ->
                val name = if (index == 1) "${p["id"]}_$i" else "${p["id"]}_v${index}_$i"
                mapOf("id" to name, "text" to text, "audio_url" to "${StubServer.BASE_URL}audio/$name.wav", "checksum" to sha256(StubCatalog.tone(name)), "sequence" to i + 1)
            })
    }

    private fun bump(v: MutableMap<String, Any?>) {
        v["revision"] = ((v["revision"] as Int?) ?: 0) + 1
        v["updated_at"] = time()
    }

    private fun audioUrl(item: Map<String, Any?>, index: Int) = "${StubServer.BASE_URL}audio/${item["id"]}_$index.wav"

    private fun audio(show: Map<String, Any?>): Map<String, Any?> {
        val items = products(show).filter { it["enabled"] == true }
        val perProduct = items.map { p ->
            val lines = p["script_lines"] as List<*>
            val ready = p["audio_status"] == "ready"
            val failed = p["audio_status"] == "failed"
            mapOf("show_product_id" to p["id"], "product_id" to p["product_id"], "audio_status" to p["audio_status"], "audio_error" to p["audio_error"],
                "total_segments" to lines.size, "ready_segments" to if (ready) lines.size else 0, "failed_segments" to if (failed) lines.size else 0,
                "segments" to lines.mapIndexed { i, text ->
                    val url = audioUrl(p, i)
                    mapOf("id" to "${p["id"]}_$i", "show_product_id" to p["id"], "content" to text, "sequence" to i + 1,
                        "status" to if (ready) "ready" else if (failed) "failed" else "draft", "audio_url" to if (ready) url else null,
                        "checksum" to if (ready) sha256(StubCatalog.tone("${p["id"]}_$i")) else null)
                })
        }
        fun jobs(status: String) = perProduct.count { it["audio_status"] == status }
        return mapOf("show_id" to show["id"], "show_status" to show["status"], "total_segments" to perProduct.sumOf { it["total_segments"] as Int },
            "ready_segments" to perProduct.sumOf { it["ready_segments"] as Int }, "failed_segments" to perProduct.sumOf { it["failed_segments"] as Int },
            "queued_jobs" to jobs("queued"), "running_jobs" to jobs("running"), "succeeded_jobs" to jobs("ready"), "failed_jobs" to jobs("failed"),
            "cancelled_jobs" to jobs("cancelled"), "last_error" to null, "products" to perProduct)
    }

    /**
     * Audio is one job per product, moved on by each read of the show's audio: queued, running, then
     * done. A clone voice that has not finished training cannot speak, so its job fails.
     */
    private fun advance(show: MutableMap<String, Any?>) {
        val voice = StubCatalog.voices.firstOrNull { it["id"] == show["voice_character_id"] }
        products(show).forEach { p ->
            when (p["audio_status"]) {
                "queued" -> p["audio_status"] = "running"
                "running" -> if (voice != null && voice["clone_status"] != "success") {
                    p["audio_status"] = "failed"
                    p["audio_error"] = "声音尚未训练完成，训练完成后可重试"
                } else p["audio_status"] = "ready"
            }
        }
        touch(show)
    }

    private fun playItem(p: Map<String, Any?>, index: String, text: String): Map<String, Any?> {
        val name = "${p["id"]}_$index"
        return mapOf("play_id" to "play_$name", "kind" to "script", "slot" to "main", "text" to text,
            "audio" to mapOf("status" to "ready", "url" to "${StubServer.BASE_URL}audio/$name.wav", "checksum" to sha256(StubCatalog.tone(name)),
                "mime" to "audio/wav", "duration_ms" to 600),
            "playback" to mapOf("priority" to 0, "interrupt" to "none", "delay_sec_after" to 0.0, "goods_index" to p["sort_order"]),
            "meta" to mapOf("show_product_id" to p["id"], "product_id" to p["product_id"], "product_title" to (p["product"] as Map<*, *>)["title"]))
    }

    /** Queues a line for the runtime to claim: an interjection, a greeting or a reply. */
    private fun enqueue(showId: String, runtime: String, type: String, text: String, visitor: String? = null): MutableMap<String, Any?> {
        val now = time()
        return mutableMapOf<String, Any?>("id" to "q_" + (queue.size + 1), "show_id" to showId, "runtime_id" to runtime, "type" to type,
            "text" to text, "sequence" to queue.size + 1, "status" to "queued", "audio_url" to null, "checksum" to null, "error" to null,
            "expires_at" to null, "created_at" to now, "updated_at" to now, "visitor" to visitor).also { queue += it }
    }

    private fun runtimeShow(call: Call, runtime: String) =
        shows.firstOrNull { it["runtime_id"] == runtime && it["user_id"] == call.userId } ?: fail(404, 40412, "直播实例不存在")

    fun register() {
        route("GET", "/v1/live/roles") { _, _ -> ok(mapOf("items" to roles)) }
        route("GET", "/v1/live/shows") { call, _ -> ok(mapOf("items" to shows.filter { it["user_id"] == call.userId }.reversed().map(::summary))) }
        route("POST", "/v1/live/shows") { call, _ ->
            if (call.str("title").isNullOrBlank()) fail(400, 40070, "请填写场次名称")
            val now = time()
            val show = mutableMapOf<String, Any?>("id" to "show_" + (shows.size + 1), "user_id" to call.userId, "status" to "draft",
                "live_role_id" to "", "voice_dialect" to "default", "assistant_voice_dialect" to "default", "speed_ratio" to 1.0,
                "play_mode" to "normal_loop", "greet_enabled" to false, "tell_time_enabled" to false, "runtime_id" to null, "last_error" to null,
                "created_at" to now, "updated_at" to now, "products" to mutableListOf<MutableMap<String, Any?>>(),
                "default_script_count" to 1, "multi_product_scripts_enabled" to false)
            showKeys.filter { call.json.has(it) && !call.json.get(it).isJsonNull }.forEach { show[it] = StubServer.gson.fromJson(call.json.get(it), Any::class.java) }
            shows += show
            ok(dto(show))
        }
        route("GET", "/v1/live/shows/([^/]+)") { call, (id) ->
            val show = own(call, id)
            batches.filter { it["show_id"] == id }.forEach { step(call, it) }
            ok(dto(show))
        }
        route("PATCH", "/v1/live/shows/([^/]+)") { call, (id) ->
            val show = own(call, id)
            showKeys.filter { call.json.has(it) && !call.json.get(it).isJsonNull }.forEach { show[it] = StubServer.gson.fromJson(call.json.get(it), Any::class.java) }
            touch(show)
            ok(dto(show))
        }
        route("DELETE", "/v1/live/shows/([^/]+)") { call, (id) ->
            val show = own(call, id)
            if (show["runtime_id"] != null) fail(409, 40971, "直播中的场次不能删除，请先结束直播")
            shows.remove(show)
            ok(mapOf("ok" to true))
        }
        route("POST", "/v1/live/shows/([^/]+)/products") { call, (id) ->
            val show = own(call, id)
            val source = StubCatalog.products.firstOrNull { it["id"] == call.str("product_id") && it["user_id"] == call.userId } ?: fail(404, 40402, "商品不存在")
            val now = time()
            products(show) += mutableMapOf("id" to "sp_${show["id"]}_${products(show).size + 1}", "show_id" to id, "product_id" to source["id"],
                "sort_order" to products(show).size + 1, "enabled" to true, "price_text" to source["price_text"], "promotion_text" to null,
                "stock_hint" to null, "extra_requirements" to null, "script_lines" to emptyList<String>(), "script_approved_at" to null,
                "audio_status" to "none", "audio_error" to null, "created_at" to now, "updated_at" to now,
                "product" to (source - "user_id" - "created_at" - "updated_at" - "reply_category"), "script_count_override" to null, "effective_script_count" to 1)
            touch(show)
            ok(dto(show))
        }
        // The listed products come first, in the given order; any not listed keep their order after them.
        route("PUT", "/v1/live/shows/([^/]+)/products/order") { call, (id) ->
            val show = own(call, id)
            val ids = call.json.getAsJsonArray("show_product_ids")?.map { it.asString }.orEmpty()
            ids.forEach { item(show, it) }
            products(show).sortedBy { p -> ids.indexOf(p["id"]).let { if (it < 0) ids.size + (p["sort_order"] as Int) else it } }
                .forEachIndexed { i, p -> p["sort_order"] = i + 1 }
            touch(show)
            ok(dto(show))
        }
        route("PATCH", "/v1/live/shows/([^/]+)/products/([^/]+)") { call, (id, item) ->
            val show = own(call, id)
            val p = item(show, item)
            listOf("enabled", "price_text", "promotion_text", "stock_hint", "extra_requirements").filter { call.json.has(it) }.forEach {
                p[it] = StubServer.gson.fromJson(call.json.get(it), Any::class.java)
            }
            if (call.json.has("script_count_override")) {
                val override = call.json.get("script_count_override").takeUnless { it.isJsonNull }?.asInt
                if (override != null && override !in 1..10) fail(400, 40082, "脚本份数需在 1–10 之间")
                p["script_count_override"] = override
                p["effective_script_count"] = override ?: (show["default_script_count"] as Number).toInt()
            }
            touch(show)
            ok(dto(show))
        }
        route("DELETE", "/v1/live/shows/([^/]+)/products/([^/]+)") { call, (id, item) ->
            val show = own(call, id)
            products(show).remove(item(show, item))
            touch(show)
            ok(dto(show))
        }
        route("POST", "/v1/live/shows/([^/]+)/products/([^/]+)/script/generate") { call, (id, item) ->
            val show = own(call, id)
            val p = item(show, item)
            charge(call, "product_script_generate", 1, "output_tokens")
            p["script_lines"] = script(p["product"] as Map<String, Any?>)
            p["script_approved_at"] = null
            p["audio_status"] = "none"
            p["updated_at"] = time()
            touch(show)
            ok(dto(show))
        }
        route("DELETE", "/v1/live/shows/([^/]+)/products/([^/]+)/script") { call, (id, item) ->
            val show = own(call, id)
            item(show, item).apply { put("script_lines", emptyList<String>()); put("script_approved_at", null); put("audio_status", "none") }
            touch(show)
            ok(dto(show))
        }
        route("POST", "/v1/live/shows/([^/]+)/products/([^/]+)/script/approve") { call, (id, item) ->
            val show = own(call, id)
            val lines = call.json.getAsJsonArray("script_lines")?.map { it.asString }.orEmpty()
            approvable(lines)
            item(show, item).apply { put("script_lines", lines); put("script_approved_at", time()); put("updated_at", time()) }
            touch(show)
            ok(dto(show))
        }
        route("POST", "/v1/live/shows/([^/]+)/products/([^/]+)/script/review") { call, (id, item) ->
            item(own(call, id), item)
            ok(review(call.json.getAsJsonArray("script_lines")?.map { it.asString }.orEmpty()))
        }
        route("POST", "/v1/live/shows/([^/]+)/products/([^/]+)/script/polish") { call, (id, item) ->
            val show = own(call, id)
            val p = item(show, item)
            charge(call, "product_script_polish", 1, "output_tokens")
            p.apply { put("script_lines", polish(p["script_lines"] as List<String>)); put("script_approved_at", null); put("audio_status", "none"); put("updated_at", time()) }
            touch(show)
            ok(dto(show))
        }
        route("POST", "/v1/live/shows/([^/]+)/products/([^/]+)/script/review/ai") { call, (id, item) ->
            item(own(call, id), item)
            ok(aiReview(call, call.json.getAsJsonArray("script_lines")?.map { it.asString }.orEmpty()))
        }
        route("POST", "/v1/live/shows/([^/]+)/products/([^/]+)/script/review/context") { call, (id, item) ->
            ok(contextReview(call, item(own(call, id), item), call.json.getAsJsonArray("script_lines")?.map { it.asString }.orEmpty()))
        }
        route("POST", "/v1/live/shows/([^/]+)/products/([^/]+)/script/review/apply") { call, (id, item) ->
            val show = own(call, id)
            val p = item(show, item)
            if (call.str("expected_updated_at") != p["updated_at"]) fail(409, 40977, "脚本已在别处修改，请刷新后再试")
            p.apply { put("script_lines", call.json.getAsJsonArray("script_lines").map { it.asString }); put("script_approved_at", null); put("audio_status", "none"); put("updated_at", time()) }
            touch(show)
            ok(dto(show))
        }
        route("GET", "/v1/live/shows/([^/]+)/products/([^/]+)/script-versions") { call, (id, item) ->
            val p = item(own(call, id), item)
            val size = call.query["page_size"]?.toInt() ?: 20
            val page = call.query["page"]?.toInt() ?: 1
            val all = versions(p).indices.map { version(p, it + 1) }
            ok(mapOf("items" to all.drop((page - 1) * size).take(size), "total" to all.size, "page" to page, "page_size" to size))
        }
        val versionAction = version@{ call: Call, (id, item, index, action): List<String> ->
            val show = own(call, id)
            val p = item(show, item)
            val v = versions(p).getOrNull(index.toInt() - 1) ?: fail(404, 40414, "脚本版本不存在")
            val expected = call.json.get("expected_revision")?.asInt
            if (expected != null && expected != ((v["revision"] as Int?) ?: 0)) fail(409, 40978, "脚本已更新，请刷新后再试")
            val lines = call.json.getAsJsonArray("script_lines")?.map { it.asString } ?: (v["script_lines"] as List<String>)
            if (action == "review/ai") return@version ok(aiReview(call, lines))
            if (action == "review/context") return@version ok(contextReview(call, p, lines))
            when (action) {
                "approve" -> { approvable(lines); v["script_lines"] = lines; v["script_approved_at"] = time(); bump(v) }
                "review/apply" -> { v["script_lines"] = lines; v["script_approved_at"] = null; v["audio_status"] = "none"; bump(v) }
                "clear" -> { v["script_lines"] = emptyList<String>(); v["script_approved_at"] = null; v["audio_status"] = "none"; bump(v) }
                "generate" -> { charge(call, "product_script_generate", 1, "output_tokens"); v["script_lines"] = script(p["product"] as Map<String, Any?>); v["script_approved_at"] = null; bump(v) }
                "polish", "segment" -> {
                    charge(call, "product_script_$action", 1, "output_tokens")
                    v["script_lines"] = if (action == "polish") polish(lines) else segment(lines)
                    v["script_approved_at"] = null; v["audio_status"] = "none"; bump(v)
                }
            }
            touch(show)
            ok(mapOf("version" to version(p, index.toInt()), "review" to review(lines)))
        }
        route("POST", "/v1/live/shows/([^/]+)/products/([^/]+)/script-versions/([0-9]+)/(approve|review|review/apply|review/ai|review/context|clear|generate|polish|segment)", handle = versionAction)
        // Clearing a version is also its DELETE.
        route("DELETE", "/v1/live/shows/([^/]+)/products/([^/]+)/script-versions/([0-9]+)") { call, groups -> versionAction(call, groups + "clear") }
        route("GET", "/v1/live/shows/([^/]+)/generation-batches") { call, (id) ->
            val mine = batches.filter { it["show_id"] == own(call, id)["id"] }
            mine.forEach { step(call, it) }
            ok(mapOf("items" to mine.map { it - "show_id" }))
        }
        route("GET", "/v1/live/shows/([^/]+)/generation-batches/([^/]+)") { call, (id, batch) ->
            own(call, id)
            val b = batches.firstOrNull { it["id"] == batch && it["show_id"] == id } ?: fail(404, 40415, "任务不存在")
            step(call, b)
            ok(b - "show_id")
        }
        // A batch covers every version of the chosen products (only those still missing in "missing" mode); audio needs approved scripts.
        route("POST", "/v1/live/shows/([^/]+)/generation-batches") { call, (id) ->
            val show = own(call, id)
            val kind = call.str("kind") ?: "script"
            val mode = call.str("mode") ?: "missing"
            val ids = call.json.getAsJsonArray("show_product_ids")?.map { it.asString }
            val targets = products(show).filter { it["enabled"] == true && (ids == null || it["id"] in ids) }.flatMap { p -> versions(p).map { p to it } }
                .filter { (_, v) -> if (kind == "audio") v["script_approved_at"] != null && (mode != "missing" || v["audio_status"] != "ready")
                    else mode != "missing" || (v["script_lines"] as List<*>).isEmpty() }
            val batch = mutableMapOf<String, Any?>("id" to "batch_" + (batches.size + 1), "show_id" to id, "kind" to kind, "mode" to mode,
                "status" to if (targets.isEmpty()) "completed" else "running", "total_count" to targets.size, "completed_count" to 0, "failed_count" to 0,
                "error" to null, "recovery_required" to false)
            batches += batch
            batchTargets[batch["id"] as String] = targets
            ok(batch - "show_id")
        }
        route("POST", "/v1/live/shows/([^/]+)/generation-batches/([^/]+)/([a-z]+)") { call, (id, batch, action) ->
            own(call, id)
            val b = batches.firstOrNull { it["id"] == batch && it["show_id"] == id } ?: fail(404, 40415, "任务不存在")
            if (b["status"] in listOf("queued", "running", "paused")) b["status"] = if (action == "cancel") "cancelled" else "running"
            if (action == "resume") b["error"] = null
            ok(b - "show_id")
        }
        route("GET", "/v1/live/shows/([^/]+)/audio") { call, (id) -> ok(audio(own(call, id).also(::advance))) }
        // Generate queues every approved product without audio; retry queues the failed ones.
        route("POST", "/v1/live/shows/([^/]+)/audio/(generate|retry)") { call, (id, action) ->
            val show = own(call, id)
            val pending = products(show).filter { it["enabled"] == true && it["script_approved_at"] != null &&
                if (action == "retry") it["audio_status"] == "failed" else it["audio_status"] !in listOf("ready", "queued", "running") }
            if (pending.isEmpty()) fail(409, 40973, "没有需要生成音频的已确认脚本")
            charge(call, "tts_segment_generate", pending.sumOf { (it["script_lines"] as List<*>).size }, "tts_characters")
            pending.forEach { it["audio_status"] = "queued"; it["audio_error"] = null }
            touch(show)
            ok(audio(show))
        }
        route("POST", "/v1/live/shows/([^/]+)/audio/cancel") { call, (id) ->
            val show = own(call, id)
            products(show).filter { it["audio_status"] in listOf("queued", "running") }.forEach { it["audio_status"] = "cancelled" }
            touch(show)
            ok(audio(show))
        }
        route("POST", "/v1/live/shows/([^/]+)/go-live") { call, (id) ->
            val show = own(call, id)
            if (show["status"] != "ready" && show["runtime_id"] == null) fail(409, 40974, "请先确认脚本并生成音频")
            val runtime = show["runtime_id"] as String? ?: "rt_${id}_${++runs}"
            val billing = if (StubLease.billed(call)) mapOf("billing" to StubLease.open(call, id, runtime)) else emptyMap()
            show["runtime_id"] = runtime
            touch(show)
            ok(mapOf("show" to dto(show), "runtime_id" to runtime) + billing)
        }
        route("POST", "/v1/live/shows/([^/]+)/stop") { call, (id) ->
            val show = own(call, id)
            StubLease.stop(call)
            show["runtime_id"] = null
            touch(show)
            ok(dto(show))
        }
        route("POST", "/v1/live/shows/([^/]+)/queue") { call, (id) ->
            val show = own(call, id)
            val runtime = show["runtime_id"] as String? ?: fail(409, 40975, "场次未在直播")
            val text = call.str("text").orEmpty().trim()
            if (text.isEmpty()) fail(400, 40076, "请输入插话内容")
            charge(call, "live_manual_speech", 1)
            ok(enqueue(id, runtime, "manual", text))
        }
        route("GET", "/v1/live/runtimes/([^/]+)/play-plan") { call, (runtime) ->
            val show = runtimeShow(call, runtime)
            val items = products(show).filter { it["enabled"] == true }.sortedBy { it["sort_order"] as Int }
            ok(mapOf("runtime_id" to runtime, "show_id" to show["id"], "play_mode" to show["play_mode"], "local_greet_capture_enabled" to (show["greet_enabled"] == true),
                "mobile_interaction_capture_enabled" to true, "protocol_version" to (call.query["protocol_version"]?.toInt() ?: 1),
                "cycle_index" to (call.query["cycle_index"]?.toLong() ?: 0L),
                "main_playlist" to items.flatMap { p ->
                    versions(p).withIndex().filter { it.value["audio_status"] == "ready" }.flatMap { (k, v) ->
                        (v["script_lines"] as List<*>).mapIndexed { i, text -> playItem(p, if (k == 0) "$i" else "v${k + 1}_$i", text as String) }
                    }
                }))
        }
        route("POST", "/v1/live/runtimes/([^/]+)/heartbeat") { call, (runtime) ->
            runtimeShow(call, runtime)
            ok(mapOf("runtime_id" to runtime, "status" to "running", "last_heartbeat_at" to time()) + StubLease.heartbeat(call, runtime))
        }
        route("POST", "/v1/live/runtimes/([^/]+)/queue/claim") { call, (runtime) ->
            val show = runtimeShow(call, runtime)
            val next = queue.firstOrNull { it["runtime_id"] == runtime && it["status"] == "queued" }?.apply {
                put("status", "claimed")
                val name = "q_${get("id")}"
                put("play_item", mapOf("play_id" to "play_$name", "kind" to get("type"), "slot" to "temp", "text" to get("text"),
                    "audio" to mapOf("status" to "ready", "url" to "${StubServer.BASE_URL}audio/$name.wav", "checksum" to sha256(StubCatalog.tone(name)),
                        "mime" to "audio/wav", "duration_ms" to 600),
                    "playback" to mapOf("priority" to 10, "interrupt" to "after_current", "delay_sec_after" to 0.0, "goods_index" to null),
                    "meta" to mapOf("queue_item_id" to get("id"), "source" to get("type"))))
            }
            ok(mapOf("item" to next, "mobile_interaction_capture_enabled" to true, "local_greet_capture_enabled" to (show["greet_enabled"] == true)))
        }
        // A show that greets has the app capture its room's entries and send each viewer here, greeted once per runtime.
        route("POST", "/v1/live/runtimes/([^/]+)/greet") { call, (runtime) ->
            val show = runtimeShow(call, runtime)
            val name = call.str("nickname")?.trim().orEmpty()
            val text = "欢迎${name}来到直播间！"
            val fresh = show["greet_enabled"] == true && name.isNotEmpty() && queue.none { it["runtime_id"] == runtime && it["text"] == text }
            if (fresh) enqueue(show["id"] as String, runtime, "greet", text)
            ok(mapOf("accepted" to fresh))
        }
        route("POST", "/v1/live/runtimes/([^/]+)/queue/([^/]+)/ack") { call, (runtime, id) ->
            runtimeShow(call, runtime)
            val entry = queue.firstOrNull { it["id"] == id && it["runtime_id"] == runtime } ?: fail(404, 40413, "队列项不存在")
            entry["status"] = call.str("status")
            acks += id to call.str("status").orEmpty()
            ok(entry)
        }
        route("POST", "/v1/live/runtimes/([^/]+)/context") { call, (runtime) ->
            runtimeShow(call, runtime)
            contexts += mapOf("runtime_id" to runtime, "show_product_id" to call.str("show_product_id"))
            ok(mapOf("runtime_id" to runtime, "accepted" to true))
        }
        route("POST", "/v1/live/runtimes/([^/]+)/interactions") { call, (runtime) ->
            val show = runtimeShow(call, runtime)
            val events = call.json.getAsJsonArray("events")?.map { StubServer.gson.fromJson(it, Map::class.java) as Map<String, Any?> }.orEmpty()
            val fresh = events.filter { e -> interactions.none { it["event_id"] == e["event_id"] } }
            // The room's answers: a comment is answered when replies are on, each visitor at most once per cooldown
            // (entries are greeted through the greet route).
            val config = replyConfig(show)
            val cooldownStart = Instant.now().minusSeconds((config["visitor_cooldown_sec"] as Number).toLong())
            interactions += fresh.map { e ->
                val name = e["nickname"] as String?
                val answer = when {
                    e["type"] != "comment" || config["enabled"] != true -> null
                    queue.any { it["visitor"] == name && it["runtime_id"] == runtime && Instant.parse(it["created_at"] as String) > cooldownStart } -> "cooldown"
                    else -> enqueue(show["id"] as String, runtime, "reply", "感谢${name}的提问：「${e["content"]}」，主播马上为你解答。", name)
                }
                e + ("runtime_id" to runtime) + ("reply" to if (answer is Map<*, *>) answer["id"] else answer)
            }
            ok(mapOf("accepted" to fresh.size, "duplicates" to events.size - fresh.size))
        }
        route("GET", "/v1/live/shows/([^/]+)/reply-config") { call, (id) -> ok(replyConfig(own(call, id))) }
        route("PATCH", "/v1/live/shows/([^/]+)/reply-config") { call, (id) ->
            val config = replyConfig(own(call, id))
            val cooldown = call.json.get("visitor_cooldown_sec")?.asInt
            if (cooldown != null && cooldown !in 5..300) fail(400, 40081, "同访客同问题间隔需在 5–300 秒之间")
            listOf("enabled", "visitor_cooldown_sec", "template_window_sec", "template_max_count").filter { call.json.has(it) }.forEach {
                config[it] = StubServer.gson.fromJson(call.json.get(it), Any::class.java)
            }
            ok(config)
        }
        // Reply stats of the show's current runtime: its comments are matched, its replies queued, played or failed,
        // and comments the visitor cooldown left unanswered count as cooldown.
        route("GET", "/v1/live/shows/([^/]+)/reply-stats") { call, (id) ->
            val runtime = own(call, id)["runtime_id"] as String?
            val matched = interactions.count { runtime != null && it["runtime_id"] == runtime && it["type"] == "comment" }
            val replies = queue.filter { runtime != null && it["runtime_id"] == runtime && it["type"] == "reply" }
            ok(mapOf("runtime_id" to runtime, "matched" to matched, "queued" to replies.count { it["status"] != "played" && it["status"] != "failed" },
                "played" to replies.count { it["status"] == "played" }, "cooldown" to interactions.count { it["runtime_id"] == runtime && it["reply"] == "cooldown" },
                "human_review" to 0, "failed" to replies.count { it["status"] == "failed" }))
        }
        // Shop accounts: a cookie from the shop login binds an account (the shop itself is not rebuilt).
        route("POST", "/v1/buyin/accounts") { call, _ ->
            val cookie = call.str("cookie").orEmpty()
            if (cookie.isBlank()) fail(400, 40080, "登录信息无效，请重新登录百应")
            val now = time()
            val account = mapOf("id" to "buyin_" + (buyinAccounts.size + 1), "user_id" to call.userId, "display_name" to call.str("display_name"),
                "status" to "active", "author_id" to null, "is_healthy" to true, "health_message" to null, "last_synced_at" to null,
                "created_at" to now, "updated_at" to now)
            buyinAccounts += account
            ok(account - "user_id")
        }
        // Short share links of the live platform: a plain redirect to the room that the code names
        // (the code read as a base-36 number). The room itself is a plain page on the room host.
        route("GET", "/([A-Za-z0-9]{4,16})/?", auth = false) { call, (code) ->
            when (call.headers["host"]?.substringBefore(':')) {
                SHARE_HOST -> Reply(302, ByteArray(0), "text/plain", mapOf("Location" to "https://$ROOM_HOST/${code.lowercase().toLong(36)}"))
                ROOM_HOST -> StubMoney.html("直播间 $code", "<p>直播间 $code：本地替身页面，不播放直播。</p><ul id=\"events\">" +
                    "<li data-type=\"enter_room\" data-name=\"小周\">小周 来了</li>" +
                    "<li data-type=\"comment\" data-name=\"小陈\" data-content=\"这个多少钱？\">小陈：这个多少钱？</li></ul>")
                else -> fail(404, 40400, "接口不存在")
            }
        }
        // The shop login page: a plain form; logging in sets the session cookie and leaves the login page.
        route("GET", "/login", auth = false) { call, _ ->
            if (call.headers["host"]?.substringBefore(':') != SHOP_HOST) fail(404, 40400, "接口不存在")
            StubMoney.html("百应登录", "<form method=\"post\" action=\"/login\"><input name=\"account\" placeholder=\"账号\"><button>登录</button></form>")
        }
        route("POST", "/login", auth = false) { call, _ ->
            if (call.headers["host"]?.substringBefore(':') != SHOP_HOST) fail(404, 40400, "接口不存在")
            Reply(302, ByteArray(0), "text/plain", mapOf("Location" to "https://$SHOP_HOST/home", "Set-Cookie" to "sessionid=${java.util.UUID.randomUUID()}; Path=/; Secure"))
        }
        route("GET", "/home", auth = false) { call, _ ->
            if (call.headers["host"]?.substringBefore(':') != SHOP_HOST) fail(404, 40400, "接口不存在")
            StubMoney.html("百应", "<p>已登录</p>")
        }
        // The capture script for the stand-in's room pages: its address and its SHA-256.
        route("GET", "/v1/live/platform-script", auth = true) { call, _ ->
            ok(mapOf("platform" to call.query["platform"].orEmpty(), "source" to "remote", "use_remote" to true, "fallback_asset" to null,
                "default_url" to null, "version" to "1", "content_url" to "${StubServer.BASE_URL}v1/live/platform-script/content", "content_inline" to null,
                "checksum" to sha256(CAPTURE_SCRIPT.toByteArray()), "signature" to null, "message" to null))
        }
        route("GET", "/v1/live/platform-script/content", auth = false) { _, _ ->
            Reply(200, CAPTURE_SCRIPT.toByteArray(), "application/javascript; charset=utf-8")
        }
    }
}
