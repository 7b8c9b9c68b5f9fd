/*
 * Local stand-in, not the real services: the app config, sign-in (the SMS gate is a plain
 * stand-in that logs the code it "sends" and accepts that code), the signed-in user, the billing
 * catalog, the log service's writes and the update channel.
 */
package stubs

import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import stubs.StubServer.fail
import stubs.StubServer.ok
import stubs.StubServer.route
import stubs.StubServer.time

object StubAccounts {
    class Account(
        val id: String, val mobile: String, var password: String, var nickname: String?,
        val businessIdentity: String?, val inviteCode: String, val invitedBy: String?,
        var credits: Int = 0, val createdAt: String = time(),
    ) {
        /** Billing v2 (the live lease, StubLease) is on for this account only when a test turns it on. */
        var billingV2 = false
    }

    val accounts = mutableMapOf<String, Account>()
    val smsCodes = mutableMapOf<String, String>()
    private val accessTokens = mutableMapOf<String, Pair<String, Long>>()
    private val refreshTokens = mutableMapOf<String, String>()
    val logs = mutableListOf<String>()
    private var update: Pair<Long, ByteArray>? = null
    const val TOKEN_SECONDS = 7200

    /** A test's own call: every access token issued so far expires now. */
    fun expireAccessTokens() = synchronized(StubServer) { accessTokens.replaceAll { _, v -> v.first to 0L } }

    /** A test's own call: publishes a build on the update channel (null withdraws it). */
    fun publishUpdate(versionCode: Long, apk: ByteArray?) = synchronized(StubServer) { update = apk?.let { versionCode to it } }

    fun authenticate(call: Call): String {
        val token = call.headers["authorization"]?.removePrefix("Bearer ")
        val (user, expires) = accessTokens[token] ?: fail(401, 40100, "登录已失效，请重新登录")
        if (System.currentTimeMillis() >= expires) fail(401, 40101, "登录已过期")
        return user
    }

    fun account(call: Call): Account = accounts.values.first { it.id == call.userId }

    fun user(a: Account) = mapOf(
        "id" to a.id, "mobile" to a.mobile, "nickname" to a.nickname, "credits" to a.credits.toString(),
        "status" to "active", "created_at" to a.createdAt, "business_identity" to a.businessIdentity,
        "invite_code" to a.inviteCode, "balance_expires_at" to StubMoney.balanceExpiresAt(a.id),
        // The profile shows this one as it comes: the day the credits expire.
        "expire_at" to StubMoney.balanceExpiresAt(a.id)?.let(StubMoney::day),
    )

    private fun issue(a: Account): Map<String, Any?> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = a.id to System.currentTimeMillis() + TOKEN_SECONDS * 1000L
        refreshTokens[refresh] = a.id
        return mapOf("access_token" to access, "refresh_token" to refresh, "expires_in" to TOKEN_SECONDS,
            "token_type" to "Bearer", "user" to user(a))
    }

    /** The operator's account: its invite code lets the first sellers register. */
    const val OPERATOR_INVITE_CODE = "DANMAKU"

    fun register() {
        accounts["10000000000"] = Account("u0", "10000000000", UUID.randomUUID().toString(), "运营", null, OPERATOR_INVITE_CODE, null)
        route("GET", "/appconfig.json", auth = false) { _, _ ->
            StubServer.json(200, mapOf(
                "apiBaseUrls" to mapOf("uat" to StubServer.BASE_URL, "prd" to StubServer.BASE_URL),
                "protocols" to listOf("user" to "用户协议", "privacy" to "隐私政策", "sound" to "声音授权协议")
                    .map { (name, title) -> mapOf("name" to name, "title" to title) },
            ))
        }
        // The SMS and login routes refuse as their callers read it: HTTP 200, a non-zero code and the message.
        route("POST", "/v1/auth/sms/send", auth = false) { call, _ ->
            val mobile = call.str("mobile").orEmpty()
            if (!Regex("1\\d{10}").matches(mobile)) fail(200, 40001, "请输入正确的手机号")
            val code = (100000..999999).random().toString()
            smsCodes[mobile] = code
            println("stand-in SMS to $mobile: $code")
            ok(mapOf("cooldown_sec" to 60))
        }
        route("POST", "/v1/auth/register", auth = false) { call, _ ->
            val mobile = call.str("mobile").orEmpty()
            if (smsCodes[mobile] == null || smsCodes[mobile] != call.str("sms_code")) fail(400, 40002, "验证码错误")
            if (accounts.containsKey(mobile)) fail(409, 40901, "该手机号已注册")
            val password = call.str("password").orEmpty()
            if (password.length < 6) fail(400, 40003, "密码至少6位")
            val inviter = call.str("invite_code")?.takeIf { it.isNotBlank() }?.let { code ->
                accounts.values.firstOrNull { it.inviteCode == code } ?: fail(400, 40004, "邀请码无效")
            }
            smsCodes.remove(mobile)
            val account = Account("u" + (accounts.size + 1), mobile, password, call.str("nickname"),
                call.str("business_identity"), "INV" + (1000 + accounts.size), inviter?.id)
            accounts[mobile] = account
            ok(issue(account))
        }
        route("POST", "/v1/auth/login", auth = false) { call, _ ->
            val account = accounts[call.str("mobile")]?.takeIf { it.password == call.str("password") }
                ?: fail(200, 40005, "手机号或密码错误")
            ok(issue(account))
        }
        route("POST", "/v1/auth/refresh", auth = false) { call, _ ->
            val userId = refreshTokens.remove(call.str("refresh_token")) ?: fail(401, 40102, "登录已失效，请重新登录")
            ok(issue(accounts.values.first { it.id == userId }))
        }
        route("POST", "/v1/auth/logout", auth = false) { call, _ ->
            refreshTokens.remove(call.str("refresh_token"))
            ok(mapOf("ok" to true))
        }
        route("GET", "/v1/users/me") { call, _ -> ok(user(account(call))) }
        route("POST", "/v1/users/me/password") { call, _ ->
            val account = account(call)
            if (account.password != call.str("old_password")) fail(400, 40006, "原密码错误")
            account.password = call.str("new_password").orEmpty()
            ok(mapOf("ok" to true))
        }
        // Billing v2 stays off unless a test turns it on for the account: then quotes are answered by the
        // app and live time is billed by the lease (StubLease).
        route("GET", "/v2/billing/catalog") { call, _ -> ok(mapOf("enabled" to account(call).billingV2, "scenes" to StubMoney.scenes())) }
        route("POST", "/logstores/app-log/track", auth = false) { call, _ ->
            call.json.getAsJsonArray("__logs__")?.forEach { logs += it.asJsonObject.get("event")?.asString.orEmpty() }
            Reply(200, ByteArray(0))
        }
        route("GET", "/updates/giraffe/latest.json", auth = false) { _, _ ->
            val (version, apk) = update ?: fail(404, 40400, "没有新版本")
            val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            StubServer.json(200, mapOf("versionCode" to version,
                "apkUrl" to "https://updates.example/updates/giraffe/app-$version.apk", "sha256" to sha))
        }
        route("GET", "/updates/giraffe/app-(\\d+)\\.apk", auth = false) { _, (version) ->
            val apk = update?.takeIf { it.first.toString() == version }?.second ?: fail(404, 40400, "没有该版本")
            Reply(200, apk, "application/vnd.android.package-archive")
        }
    }
}
