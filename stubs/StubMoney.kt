/*
 * Local stand-in, not the real services: credit packages, payment orders (the payment service is
 * a plain stand-in: its page never pays, and only a test's own call to markPaid pays an order),
 * the v2 balance, daily summary and ledger, invoices, invitations, invite income, uploads,
 * feedback and the protocol pages.
 */
package stubs

import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import stubs.StubAccounts.account
import stubs.StubServer.fail
import stubs.StubServer.ok
import stubs.StubServer.route
import stubs.StubServer.time

object StubMoney {
    class Order(val id: String, val userId: String, val pkg: Map<String, Any>, val requestId: String, val createdAt: String = time()) {
        var paymentStatus = "pending"
        var creditStatus = "pending"
        var paidAt: String? = null
        var ledgerId: String? = null
        var invoiced = false
    }

    /** The packages on sale: price in fen, credits, version. */
    val packages = listOf(
        mapOf("id" to "pkg_100", "name" to "入门包", "credits" to 15_000, "price_fen" to 10_000, "price_text" to "¥100", "version" to 1),
        mapOf("id" to "pkg_200", "name" to "经营包", "credits" to 31_500, "price_fen" to 20_000, "price_text" to "¥200", "version" to 1),
        mapOf("id" to "pkg_300", "name" to "稳定包", "credits" to 49_500, "price_fen" to 30_000, "price_text" to "¥300", "version" to 1),
    )
    val orders = mutableListOf<Order>()
    val ledger = mutableListOf<Map<String, Any?>>()
    private val invoices = mutableListOf<Map<String, Any?>>()
    val feedbacks = mutableListOf<Map<String, Any?>>()
    private val uploads = mutableMapOf<String, ByteArray>()
    private var balanceVersion = 0L
    private val scenes = listOf("live" to "直播场控", "product_script_generate" to "脚本生成", "voice_clone" to "声音复刻", "income" to "收入")

    /** Credits stay valid this long after the latest payment. */
    const val CREDIT_VALID_DAYS = 365L

    /** A test's own call: the order is paid (at [at]) and its credits reach the account and the ledger. */
    fun markPaid(orderId: String, at: Instant = Instant.now()) = synchronized(StubServer) {
        val order = orders.first { it.id == orderId }
        order.paymentStatus = "paid"
        order.paidAt = time(at)
        order.ledgerId = post(order.userId, "income", (order.pkg["credits"] as Int).toString(), "income")
        order.creditStatus = "credited"
    }

    /** Adds a ledger entry and moves the balance; returns the entry's id. */
    fun post(userId: String, scene: String, delta: String, kind: String, meter: String? = null, quantity: String? = null): String {
        val account = StubAccounts.accounts.values.first { it.id == userId }
        account.credits += delta.toBigDecimal().toInt()
        balanceVersion++
        val id = "led_" + (ledger.size + 1)
        ledger += mapOf("id" to id, "user_id" to userId, "scene_code" to scene, "entry_kind" to kind, "amount_delta" to delta,
            "balance_after" to account.credits.toString(), "meter" to meter, "quantity" to quantity, "created_at" to time())
        return id
    }

    private fun order(o: Order) = mapOf(
        "order_id" to o.id, "package_id" to o.pkg["id"], "package_name" to o.pkg["name"], "package_version" to o.pkg["version"],
        "amount_fen" to o.pkg["price_fen"], "credits" to o.pkg["credits"], "payment_status" to o.paymentStatus,
        "credit_status" to o.creditStatus, "expires_at" to time(Instant.parse(o.createdAt).plusSeconds(1800)),
        "paid_at" to o.paidAt, "ledger_id" to o.ledgerId, "created_at" to o.createdAt,
        "pay_url" to "${StubServer.BASE_URL}pay/${o.id}",
    )

    fun balance(a: StubAccounts.Account) = mapOf("balance" to a.credits.toString(), "balance_version" to balanceVersion.toString())

    /** When the account's credits expire: a year after its latest payment. */
    fun balanceExpiresAt(userId: String): String? = orders.filter { it.userId == userId && it.paidAt != null }
        .maxOfOrNull { Instant.parse(it.paidAt) }?.plusSeconds(CREDIT_VALID_DAYS * 86_400)?.let(::time)

    private fun own(call: Call, id: String) = orders.firstOrNull { it.id == id && it.userId == call.userId } ?: fail(404, 40401, "订单不存在")

    fun day(at: Any?) = Instant.parse(at as String).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString()

    private fun invitee(a: StubAccounts.Account, inviter: StubAccounts.Account?) = mapOf(
        "id" to a.id, "nickname" to a.nickname, "mobile" to a.mobile.replaceRange(3, 7, "****"), "business_identity" to a.businessIdentity,
        "status" to "active", "created_at" to a.createdAt, "inviter_nickname" to inviter?.nickname,
    )

    fun register() {
        route("GET", "/v1/billing/packages") { _, _ -> ok(packages) }
        route("POST", "/v1/payments/orders") { call, _ ->
            val pkg = packages.firstOrNull { it["id"] == call.str("package_id") } ?: fail(400, 40010, "套餐不存在")
            if (pkg["version"] != call.json.get("package_version")?.asInt) fail(409, 40910, "套餐已更新，请刷新后重试")
            val requestId = call.str("request_id").orEmpty()
            val order = orders.firstOrNull { it.requestId == requestId && it.userId == call.userId }
                ?: Order("ord_" + (orders.size + 1), call.userId!!, pkg, requestId).also { orders += it }
            ok(order(order))
        }
        route("GET", "/v1/payments/orders") { call, _ -> ok(mapOf("items" to orders.filter { it.userId == call.userId }.reversed().map(::order))) }
        route("GET", "/v1/payments/orders/([^/]+)") { call, (id) -> ok(order(own(call, id))) }
        route("POST", "/v1/payments/orders/([^/]+)/pay") { call, (id) -> ok(order(own(call, id))) }
        route("POST", "/v1/payments/orders/([^/]+)/sync") { call, (id) -> ok(order(own(call, id))) }
        // The payment page: a stand-in that shows the order and never pays it.
        route("GET", "/pay/([^/]+)", auth = false) { _, (id) ->
            val o = orders.firstOrNull { it.id == id } ?: fail(404, 40401, "订单不存在")
            html("支付", "<p>订单 ${o.id}：${o.pkg["name"]}，¥${(o.pkg["price_fen"] as Int) / 100}</p><p>本地替身不收款。</p>" +
                "<a href=\"valnerex://payment/return?order_id=${o.id}\">返回应用</a>")
        }
        route("GET", "/v2/billing/balance") { call, _ ->
            ok(balance(account(call)))
        }
        // The balance stream: the balance now, then again each time it moves; a comment line each second
        // finds out when the app has hung up. A 4 KB comment opens it, so a client that reads ahead
        // (the app logs a response's first 4096 chars) does not wait for later events.
        route("GET", "/v2/billing/events") { call, _ ->
            val account = account(call)
            Reply(200, ByteArray(0), "text/event-stream", stream = { out ->
                out.write((":" + " ".repeat(4096) + "\n").toByteArray())
                var sent: String? = null
                while (true) {
                    val balance = synchronized(StubServer) { balance(account) }
                    val event = if (balance["balance_version"] == sent) ":\n" else "data: ${StubServer.gson.toJson(balance)}\n\n"
                    sent = balance["balance_version"]
                    out.write(event.toByteArray())
                    out.flush()
                    Thread.sleep(1000)
                }
            })
        }
        route("GET", "/v2/billing/daily") { call, _ ->
            val mine = ledger.filter { it["user_id"] == call.userId }
            val days = mine.groupBy { day(it["created_at"]) }.filterKeys { d -> call.query["from"]?.let { d >= it } ?: true }
                .filterKeys { d -> call.query["to"]?.let { d <= it } ?: true }
            ok(mapOf("items" to days.toSortedMap(reverseOrder()).map { (date, rows) ->
                val deltas = rows.map { (it["amount_delta"] as String).toBigDecimal() }
                val spend = deltas.filter { it.signum() < 0 }.sumOf { it.negate() }
                mapOf("date" to date, "net_spend" to spend.toPlainString(), "refunds" to "0",
                    "income" to deltas.filter { it.signum() > 0 }.sumOf { it }.toPlainString(),
                    "status" to "final", "updated_at" to rows.last()["created_at"])
            }))
        }
        route("GET", "/v2/billing/ledger") { call, _ ->
            val mine = ledger.filter { it["user_id"] == call.userId }.reversed()
                .filter { e -> call.query["date"]?.let { day(e["created_at"]) == it } ?: true }
                .filter { e -> call.query["scene_code"]?.let { e["scene_code"] == it } ?: true }
            val start = call.query["cursor"]?.toInt() ?: 0
            val limit = call.query["limit"]?.toInt() ?: 20
            val page = mine.drop(start).take(limit)
            ok(mapOf("items" to page, "next_cursor" to (start + limit).takeIf { it < mine.size }?.toString()))
        }
        route("GET", "/v1/invoice-applications/eligible-orders") { call, _ ->
            ok(mapOf("items" to orders.filter { it.userId == call.userId && it.paymentStatus == "paid" && !it.invoiced }.map {
                mapOf("order_id" to it.id, "package_name" to it.pkg["name"], "amount_fen" to it.pkg["price_fen"], "paid_at" to it.paidAt, "created_at" to it.createdAt)
            }))
        }
        route("GET", "/v1/invoice-applications") { call, _ -> ok(mapOf("items" to invoices.filter { it["user_id"] == call.userId }.reversed())) }
        route("POST", "/v1/invoice-applications") { call, _ ->
            val ids = call.json.getAsJsonArray("order_ids")?.map { it.asString }.orEmpty()
            val picked = ids.map { id -> orders.firstOrNull { it.id == id && it.userId == call.userId && it.paymentStatus == "paid" && !it.invoiced } ?: fail(400, 40020, "订单不可开票") }
            if (picked.isEmpty()) fail(400, 40021, "请选择订单")
            if (call.str("title").isNullOrBlank()) fail(400, 40022, "请填写发票抬头")
            if (call.str("title_type") == "company" && call.str("tax_number").isNullOrBlank()) fail(400, 40023, "请填写税号")
            picked.forEach { it.invoiced = true }
            val invoice = mapOf("id" to "inv_" + (invoices.size + 1), "user_id" to call.userId, "title_type" to call.str("title_type"),
                "title" to call.str("title"), "tax_number" to call.str("tax_number"), "recipient_email" to call.str("recipient_email"),
                "amount_fen" to picked.sumOf { it.pkg["price_fen"] as Int }, "status" to "pending", "rejection_reason" to null,
                "created_at" to time(),
                "orders" to picked.map { mapOf("order_id" to it.id, "package_name" to it.pkg["name"], "amount_fen" to it.pkg["price_fen"], "paid_at" to it.paidAt) })
            invoices += invoice
            ok(invoice)
        }
        route("GET", "/v1/users/me/invitees") { call, _ ->
            val me = account(call)
            val direct = StubAccounts.accounts.values.filter { it.invitedBy == me.id }
            val indirect = StubAccounts.accounts.values.filter { a -> direct.any { it.id == a.invitedBy } }
            ok(mapOf("direct" to direct.map { invitee(it, me) },
                "indirect" to indirect.map { a -> invitee(a, direct.first { it.id == a.invitedBy }) }))
        }
        route("GET", "/v1/users/me/invitation-summary") { call, _ ->
            val me = account(call)
            ok(mapOf("invite_code" to me.inviteCode, "successful_invites" to StubAccounts.accounts.values.count { it.invitedBy == me.id },
                "reward_credits" to 0))
        }
        // Income: 15% of a direct and 5% of an indirect invitee's paid orders.
        route("GET", "/v1/users/me/invite-income") { call, _ ->
            val me = account(call)
            val levels = StubAccounts.accounts.values.mapNotNull { a ->
                val inviter = StubAccounts.accounts.values.firstOrNull { it.id == a.invitedBy }
                when {
                    inviter?.id == me.id -> a to "direct"
                    inviter?.invitedBy == me.id -> a to "indirect"
                    else -> null
                }
            }
            val items = levels.flatMap { (a, level) ->
                orders.filter { it.userId == a.id && it.paymentStatus == "paid" }.map { o ->
                    val source = o.pkg["price_fen"] as Int
                    mapOf("id" to "inc_${o.id}", "displayName" to (a.nickname ?: a.mobile), "level" to level, "sourceAmountFen" to source,
                        "incomeFen" to source * (if (level == "direct") 1500 else 500) / 10_000, "createdAt" to o.paidAt, "status" to "settled")
                }
            }
            val total = items.sumOf { it["incomeFen"] as Int }
            ok(mapOf("totalFen" to total, "withdrawnFen" to 0, "availableFen" to total, "items" to items))
        }
        route("POST", "/v1/uploads") { call, _ ->
            val file = call.parts["file"] ?: fail(400, 40030, "缺少文件")
            val id = UUID.randomUUID().toString()
            uploads[id] = file
            ok(mapOf("url" to "/uploads/$id", "fullurl" to "${StubServer.BASE_URL}uploads/$id", "size" to file.size))
        }
        route("GET", "/uploads/([^/]+)", auth = false) { _, (id) -> Reply(200, uploads[id] ?: fail(404, 40400, "文件不存在"), "application/octet-stream") }
        route("POST", "/v1/feedbacks") { call, _ ->
            val content = call.str("content").orEmpty().trim()
            if (content.isEmpty() || content.length > 2000) fail(400, 40031, "请填写 2000 字以内的问题描述")
            val images = call.json.getAsJsonArray("image_urls")?.map { it.asString }.orEmpty()
            if (images.size > 3) fail(400, 40032, "最多上传 3 张图片")
            val item = mapOf("id" to "fb_" + (feedbacks.size + 1), "content" to content, "image_urls" to images, "created_at" to time())
            feedbacks += item
            ok(item)
        }
        route("GET", "/protocols/([a-z]+)", auth = false) { _, (name) ->
            val title = mapOf("user" to "用户协议", "privacy" to "隐私政策", "sound" to "声音授权协议")[name] ?: fail(404, 40400, "协议不存在")
            html(title, "<p>本页由本地替身提供，仅用于开发与测试。</p>")
        }
    }

    fun scenes() = scenes.map { (code, label) -> mapOf("code" to code, "label" to label) }

    fun html(title: String, body: String) =
        Reply(200, "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>".toByteArray(), "text/html; charset=utf-8")
}
