/*
 * Local stand-in, not the real services: the live control lease of billing v2, for the accounts a
 * test switches to v2 (Account.billingV2; the catalog answers enabled:false for every other one).
 * Going live buys the first minute of live time, each new heartbeat keeps a minute paid ahead while
 * the credits last, a lease past its grace expires, resume starts a new epoch, and stop ends it.
 */
package stubs

import java.time.Instant
import stubs.StubAccounts.account
import stubs.StubServer.fail
import stubs.StubServer.ok
import stubs.StubServer.route
import stubs.StubServer.time

object StubLease {
    const val BLOCK_SECONDS = 60L
    const val GRACE_SECONDS = 30L
    const val HEARTBEAT_SECONDS = 20L

    /** The leases' clock; a test may point it at the app's clock. */
    var clock: () -> Instant = Instant::now

    class Lease(val runtime: String, val showId: String, val userId: String, val device: String?, val session: String, var paidUntil: Instant) {
        var epoch = 1L
        var ack = 0L
        var status = "live"
        val resumes = mutableSetOf<String>()
    }
    val leases = mutableMapOf<String, Lease>()

    /** A call the app's billing v2 layer rewrote. */
    fun billed(call: Call) = call.json.get("billing_version")?.asInt == 2

    /** Keeps one block paid ahead of now while the account's credits cover it. */
    private fun renew(lease: Lease, a: StubAccounts.Account, now: Instant) {
        val price = StubCatalog.prices.getValue("live")
        while (lease.paidUntil < now.plusSeconds(BLOCK_SECONDS) && a.credits >= price) {
            StubMoney.post(a.id, "live", (-price).toString(), "charge", "live_minutes", "1")
            lease.paidUntil = maxOf(lease.paidUntil, now).plusSeconds(BLOCK_SECONDS)
        }
    }

    private fun billing(lease: Lease, a: StubAccounts.Account): Map<String, Any?> {
        val now = clock()
        if (lease.status == "live" && now >= lease.paidUntil.plusSeconds(GRACE_SECONDS)) lease.status = "expired"
        return mapOf("runtime_id" to lease.runtime, "billing_session_id" to lease.session, "lease_epoch" to lease.epoch,
            "ack_sequence" to lease.ack, "status" to lease.status, "server_time" to time(now), "paid_until" to time(lease.paidUntil),
            "grace_until" to time(lease.paidUntil.plusSeconds(GRACE_SECONDS)),
            "next_heartbeat_at" to time(now.plusSeconds(HEARTBEAT_SECONDS))) + StubMoney.balance(a)
    }

    /** The lease a rewritten call names: this device's, in the session it was given. */
    private fun held(call: Call, runtime: String?): Lease = leases[runtime]?.takeIf {
        it.userId == call.userId && it.device == call.str("device_id") && it.session == call.str("billing_session_id")
    } ?: fail(409, 40920, "本设备没有直播控制租约，请在开播设备操作")

    /** Go-live under v2: the first block is paid before the runtime starts. */
    fun open(call: Call, showId: String, runtime: String): Map<String, Any?> {
        val a = account(call)
        leases[runtime]?.takeIf { it.status != "stopped" }?.let { return billing(it, a) }
        if (a.credits < StubCatalog.prices.getValue("live")) fail(402, 40201, "算力不足，请先充值")
        val now = clock()
        val lease = Lease(runtime, showId, a.id, call.str("device_id"), "bs_" + (leases.size + 1), now)
        renew(lease, a, now)
        leases[runtime] = lease
        return billing(lease, a)
    }

    /** A heartbeat: a new sequence is acknowledged and renews a live lease; a resent one only reads it. */
    fun heartbeat(call: Call, runtime: String): Map<String, Any?> {
        if (!billed(call)) return emptyMap()
        val lease = held(call, runtime)
        if (call.json.get("lease_epoch")?.asLong != lease.epoch) fail(409, 40921, "租约已更新，请重新同步")
        val a = account(call)
        val sequence = call.json.get("sequence")?.asLong ?: 0L
        if (sequence > lease.ack && billing(lease, a)["status"] == "live") {
            lease.ack = sequence
            renew(lease, a, clock())
        }
        return mapOf("billing" to billing(lease, a))
    }

    /** Stop under v2 ends the lease. */
    fun stop(call: Call) {
        if (billed(call)) held(call, call.str("runtime_id")).status = "stopped"
    }

    fun register() {
        route("GET", "/v1/live/runtimes/([^/]+)/billing") { call, (runtime) ->
            val lease = leases[runtime]?.takeIf { it.userId == call.userId } ?: fail(404, 40412, "直播实例不存在")
            ok(billing(lease, account(call)))
        }
        // Resume starts a new epoch with a paid block; a request id seen before gets the same lease.
        route("POST", "/v1/live/runtimes/([^/]+)/resume") { call, (runtime) ->
            val lease = held(call, runtime)
            val a = account(call)
            if (lease.status == "stopped") fail(409, 40975, "直播已停止")
            val request = call.str("request_id").orEmpty()
            if (request !in lease.resumes) {
                if (a.credits < StubCatalog.prices.getValue("live")) fail(402, 40201, "算力不足，请先充值")
                lease.epoch++
                lease.status = "live"
                renew(lease, a, clock())
                lease.resumes += request
            }
            ok(mapOf("billing" to billing(lease, a)))
        }
    }
}
