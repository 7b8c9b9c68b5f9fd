/*
 * Local stand-in, not the real services: products, voices and their training tiers, credit quotes
 * and the audio files served for demos. Voice training and speech synthesis are not rebuilt: a
 * clone trains for a few polls and fails when its recording is too short, and every generated
 * sound is a plain tone made here.
 */
package stubs

import com.google.gson.JsonNull
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import kotlin.math.PI
import kotlin.math.sin
import stubs.StubAccounts.account
import stubs.StubServer.fail
import stubs.StubServer.ok
import stubs.StubServer.route
import stubs.StubServer.time

object StubCatalog {
    val products = mutableListOf<MutableMap<String, Any?>>()
    val voices = mutableListOf<MutableMap<String, Any?>>()
    private val polls = mutableMapOf<String, Int>()
    const val TRAINING_POLLS = 2
    const val MIN_RECORDING_BYTES = 1024

    /** Credits per unit of each billable operation. */
    val prices = mutableMapOf(
        "voice_clone" to 300, "voice_clone_advanced" to 800, "voice_clone_deep" to 1500,
        "product_script_generate" to 20, "product_script_polish" to 10, "product_script_segment" to 10, "product_script_review_repair" to 10,
        "product_script_review_optimize" to 10, "product_script_review_context" to 5, "tts_segment_generate" to 2,
        "live_manual_speech" to 2, "live" to 5,
    )
    private val tiers = listOf(
        Triple("standard", "标准", "voice_clone"), Triple("advanced", "进阶", "voice_clone_advanced"), Triple("deep", "深度", "voice_clone_deep"),
    )
    private val productKeys = listOf("title", "selling_points", "price_text", "image_url", "product_url", "reply_category")

    fun quote(operation: String, quantity: Int): Map<String, Any> {
        val base = prices[operation] ?: fail(400, 40040, "未知计费项：$operation")
        return mapOf("operation" to operation, "quantity" to quantity, "base_credits" to base, "multiplier_bps" to 10_000,
            "expected_credits" to base * quantity, "price_version" to "p1")
    }

    /** Charges a billable call: the account must hold the credits, and the ledger records it. */
    fun charge(call: Call, operation: String, quantity: Int, meter: String? = null) {
        val credits = quote(operation, quantity)["expected_credits"] as Int
        if (account(call).credits < credits) fail(402, 40201, "算力不足，请先充值")
        StubMoney.post(call.userId!!, operation, (-credits).toString(), "charge", meter, quantity.toString())
    }

    /** A plain tone as a WAV file; the same name always gives the same bytes. */
    fun tone(name: String, millis: Int = 600): ByteArray {
        val rate = 8000
        val samples = rate * millis / 1000
        val pitch = 220.0 + (name.hashCode() and 0xff)
        val data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples) { data.putShort((sin(2 * PI * pitch * it / rate) * 8000).toInt().toShort()) }
        val out = ByteArrayOutputStream()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(samples * 2)
        out.write(header.array())
        out.write(data.array())
        return out.toByteArray()
    }

    /** The system voices every seller can use. */
    private val system = listOf("sys_female" to "标准女声", "sys_male" to "标准男声").map { (id, name) ->
        mapOf("id" to id, "name" to name, "provider" to "stub", "speaker" to "spk_$id", "resource_id" to null, "avatar_url" to null,
            "demo_url" to "${StubServer.BASE_URL}audio/demo_$id.wav", "system_code" to id, "is_system" to true, "is_active" to true,
            "user_id" to null, "created_at" to null, "updated_at" to null,
            "dialect_options" to listOf(mapOf("code" to "default", "label" to "普通话"), mapOf("code" to "cantonese", "label" to "粤语")))
    }

    private fun ownProduct(call: Call, id: String) = products.firstOrNull { it["id"] == id && it["user_id"] == call.userId } ?: fail(404, 40402, "商品不存在")
    private fun ownVoice(call: Call, id: String) = voices.firstOrNull { it["id"] == id && it["user_id"] == call.userId } ?: fail(404, 40403, "声音不存在")
    private fun product(p: Map<String, Any?>) = p - "user_id"
    fun voice(v: Map<String, Any?>) = v - "user_id" - "recording"

    private fun train(call: Call, v: MutableMap<String, Any?>) {
        val tier = tiers.firstOrNull { it.first == call.part("training_tier") } ?: fail(400, 40050, "训练等级不可用")
        if (tier.first == "deep") fail(400, 40050, "训练等级不可用")
        if (call.part("consent_confirmed") != "true") fail(400, 40051, "请先同意声音授权协议")
        val recording = call.parts["file"] ?: fail(400, 40052, "缺少录音")
        charge(call, tier.third, 1, "clone_calls")
        v.putAll(mapOf("name" to call.part("name"), "ref_text" to call.part("ref_text"), "clone_status" to "training", "clone_error" to null,
            "training_tier" to tier.first, "training_tier_name" to tier.second, "recording" to recording.size, "updated_at" to time()))
        polls[v["id"] as String] = 0
    }

    fun register() {
        route("GET", "/v1/products") { call, _ ->
            val status = call.query["status"] ?: "active"
            val q = call.query["q"].orEmpty()
            val mine = products.filter { it["user_id"] == call.userId && it["status"] == status && (q.isEmpty() || (it["title"] as String).contains(q)) }
            val size = call.query["page_size"]?.toInt() ?: 50
            val page = call.query["page"]?.toInt() ?: 1
            ok(mapOf("items" to mine.reversed().drop((page - 1) * size).take(size).map(::product), "page" to page, "page_size" to size, "total" to mine.size))
        }
        route("GET", "/v1/products/([^/]+)") { call, (id) -> ok(product(ownProduct(call, id))) }
        route("POST", "/v1/products") { call, _ ->
            if (call.str("title").isNullOrBlank()) fail(400, 40060, "请填写商品名称")
            val now = time()
            val p = mutableMapOf<String, Any?>("id" to "prd_" + (products.size + 1), "user_id" to call.userId, "external_id" to null, "source" to "manual",
                "platform_code" to null, "status" to "active", "created_at" to now, "updated_at" to now)
            productKeys.forEach { p[it] = call.str(it) }
            products += p
            ok(product(p))
        }
        // Only the keys sent change; an explicit null clears a field.
        route("PATCH", "/v1/products/([^/]+)") { call, (id) ->
            val p = ownProduct(call, id)
            productKeys.filter { call.json.has(it) }.forEach { key ->
                p[key] = call.json.get(key).takeUnless { it is JsonNull }?.asString
            }
            if ((p["title"] as String?).isNullOrBlank()) fail(400, 40060, "请填写商品名称")
            p["updated_at"] = time()
            ok(product(p))
        }
        route("POST", "/v1/products/([^/]+)/archive") { call, (id) -> ok(product(ownProduct(call, id).apply { put("status", "archived") })) }

        route("POST", "/v1/billing/quotes") { call, _ -> ok(quote(call.str("operation").orEmpty(), call.json.get("quantity")?.asInt ?: 1)) }
        route("GET", "/v1/voices/training-tiers") { _, _ ->
            ok(mapOf("items" to tiers.map { (code, name, operation) ->
                mapOf("code" to code, "name" to name, "description" to "${name}训练，约 ${prices[operation]} 算力", "enabled" to true,
                    "available" to (code != "deep"), "unavailable_reason" to if (code == "deep") "深度训练暂未开放" else null,
                    "billing_operation" to operation, "mapping_version" to 1)
            }))
        }
        // A clone trains for a few polls of the list; a recording that is too short fails.
        route("GET", "/v1/voices/mine") { call, _ ->
            voices.filter { it["user_id"] == call.userId && it["clone_status"] == "training" }.forEach { v ->
                val id = v["id"] as String
                polls[id] = (polls[id] ?: 0) + 1
                if (polls.getValue(id) >= TRAINING_POLLS) {
                    v["updated_at"] = time(Instant.now().plusMillis(1))
                    if ((v["recording"] as Int) < MIN_RECORDING_BYTES) {
                        v["clone_status"] = "failed"; v["clone_error"] = "录音过短，请重新录制"
                    } else {
                        v["clone_status"] = "success"; v["speaker"] = "spk_$id"
                    }
                }
            }
            ok(mapOf("items" to voices.filter { it["user_id"] == call.userId }.map(::voice)))
        }
        route("GET", "/v1/voices") { call, _ -> ok(mapOf("items" to system + voices.filter { it["user_id"] == call.userId }.map(::voice))) }
        route("GET", "/v1/voices/builtin") { _, _ -> ok(mapOf("items" to system)) }
        route("GET", "/v1/voices/([^/]+)") { call, (id) -> ok(voice(ownVoice(call, id))) }
        route("POST", "/v1/voices") { call, _ ->
            val now = time()
            val v = mutableMapOf<String, Any?>("id" to "vc_" + (voices.size + 1), "user_id" to call.userId, "provider" to "stub", "speaker" to null,
                "resource_id" to null, "avatar_url" to null, "demo_url" to null, "is_system" to false, "is_active" to true, "created_at" to now)
            train(call, v)
            voices += v
            ok(voice(v))
        }
        route("POST", "/v1/voices/([^/]+)/retry") { call, (id) ->
            val v = ownVoice(call, id)
            if (v["clone_status"] != "failed") fail(409, 40953, "只有失败的声音可以重试")
            train(call, v)
            ok(voice(v))
        }
        route("PATCH", "/v1/voices/([^/]+)") { call, (id) ->
            val name = call.str("name")?.trim().orEmpty()
            if (name.isEmpty() || name.length > 64) fail(400, 40054, "名称需为 1-64 字符")
            ok(voice(ownVoice(call, id).apply { put("name", name); put("updated_at", time()) }))
        }
        route("POST", "/v1/voices/([^/]+)/preview") { call, (id) ->
            val v = ownVoice(call, id)
            if (v["clone_status"] != "success") fail(409, 40955, "声音训练完成后才能生成试听")
            v["demo_url"] = "${StubServer.BASE_URL}audio/demo_$id.wav"
            v["updated_at"] = time()
            ok(voice(v))
        }
        route("DELETE", "/v1/voices/([^/]+)") { call, (id) ->
            voices.remove(ownVoice(call, id))
            ok(mapOf("ok" to true))
        }
        route("GET", "/audio/([A-Za-z0-9_.-]+)\\.wav", auth = false) { _, (name) -> Reply(200, tone(name), "audio/wav") }
    }
}
