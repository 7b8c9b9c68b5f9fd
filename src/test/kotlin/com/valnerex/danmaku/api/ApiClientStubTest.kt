/*
 * Checks ApiClient against StubServer end to end. The tests cover the config loaded at app start,
 * tokens kept by registration and login being sent on later calls, and registration errors
 * surfaced through apiErrorMessage. They also cover a single refresh of an expired access token.
 * Each test uses its own mobile number, so accounts created in one test do not meet another's.
 */
package com.valnerex.danmaku.api

import com.valnerex.danmaku.auth.TokenManager
import com.valnerex.danmaku.StandInTest
import com.valnerex.danmaku.await
import com.valnerex.danmaku.signIn
import com.valnerex.danmaku.standIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import stubs.StubAccounts
import stubs.StubServer

class ApiClientStubTest : StandInTest() {
    /**
     * Built on the same application context that signIn uses, so assertions see the session it
     * saved.
     */
    private val tokens = TokenManager(RuntimeEnvironment.getApplication())

    @Test
    fun appStartLoadsTheConfigAndReadiesTheClient() {
        assertTrue(AppRemoteConfig.isReady)
        assertTrue(ApiClient.isReady())
        // The client's base URL equals StubServer's, showing that app start pointed the client at
        // it.
        assertEquals(StubServer.BASE_URL, ApiClient.baseUrl)
        assertEquals("声音授权协议", AppRemoteConfig.protocol("sound").title)
    }

    @Test
    fun registerAndLoginKeepTokensThatLaterCallsCarry() {
        signIn("13900000001", nickname = "小店")
        assertEquals("13900000001", await { ApiClient.get().me() }.dataOrNull()!!.mobile)

        // A wrong password yields the server's message through apiErrorMessage rather than a
        // generic status text.
        val wrong = await { ApiClient.get().login(LoginRequest("13900000001", "nope", tokens.getDeviceId())) }
        assertEquals("手机号或密码错误", apiErrorMessage(wrong))
        val login = dataOrNull(await { ApiClient.get().login(LoginRequest("13900000001", "secret1", tokens.getDeviceId())) })!!
        assertEquals("小店", login.user!!.nickname)
    }

    @Test
    fun registerRejectsAWrongSmsCodeAndAnUnknownInviteCode() {
        val api = ApiClient.get()
        await { api.sendSms(SmsRequest("13900000002")) }
        // A wrong code is rejected first. The real code is then read from StubAccounts, so the
        // next call can fail only on the invite code.
        val badCode = await { api.register(RegisterRequest("13900000002", "000000x", "secret1", null, "other", StubAccounts.OPERATOR_INVITE_CODE)) }
        assertEquals("验证码错误", badCode.apiErrorMessage())
        val code = standIn { StubAccounts.smsCodes.getValue("13900000002") }
        val badInvite = await { api.register(RegisterRequest("13900000002", code, "secret1", null, "other", "NOPE")) }
        assertEquals("邀请码无效", badInvite.apiErrorMessage())
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnce() {
        val first = signIn("13900000003")
        StubAccounts.expireAccessTokens()
        // Refresh calls in StubServer's log are counted before the call, so the later count
        // measures only the refreshes this call caused.
        val refreshesBefore = standIn { StubServer.log.count { it == "POST /v1/auth/refresh" } }

        assertEquals("13900000003", await { ApiClient.get().me() }.dataOrNull()!!.mobile)

        // Exactly one extra refresh, a changed access token and an unchanged user id show the
        // token was replaced once and the session kept.
        assertEquals(refreshesBefore + 1, standIn { StubServer.log.count { it == "POST /v1/auth/refresh" } })
        assertNotEquals(first.accessToken, tokens.getAccessToken())
        assertEquals(first.user!!.id, tokens.getUserId())
    }
}
