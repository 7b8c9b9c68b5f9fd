/*
 * Shared helpers for Robolectric tests that drive the app against StubServer. await runs calls on
 * IO while waitFor turns the main looper, so coroutines that the screens and ApiClient post to
 * Main keep making progress. standIn reads stub state under the server's lock. signIn and
 * paidOrder build the signed-in and paid states that tests start from.
 */
package com.valnerex.danmaku

import android.os.Looper
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.RegisterRequest
import com.valnerex.danmaku.api.SmsRequest
import com.valnerex.danmaku.api.TokenResponse
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.auth.TokenManager
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubAccounts
import stubs.StubServer

/** Tests that run the app against the stand-in (stubs/), started before the app's onCreate. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    companion object {
        /**
         * BeforeClass starts StubServer once per test class, before any of its tests run.
         */
        @BeforeClass @JvmStatic
        fun startStandIn() = StubServer.start()
    }
}

/**
 * Runs the main looper until [done] holds (at most 20 s), as the screens' coroutines run; the
 * looper's clock moves 50 ms a turn, so their delays pass.
 */
fun waitFor(state: () -> Any? = { null }, done: () -> Boolean) {
    // The deadline uses the real wall clock while the looper's clock is advanced separately, so
    // the 20 s limit counts real time.
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        // state is read only when the wait times out, to put what was being waited on into the
        // failure message.
        check(System.currentTimeMillis() < deadline) { "timed out; ${state()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The short real sleep gives background threads, such as the IO call in await, time to
        // progress between looper turns.
        Thread.sleep(5)
    }
}

/** Taps a dialog's button; the dialog delivers the tap through the main looper. */
fun androidx.appcompat.app.AlertDialog.tap(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Destroys and recreates a fragment's view while the fragment stays, as a detach and attach do. */
fun androidx.fragment.app.Fragment.recreateView() {
    // commitNow runs each transaction synchronously, so the view is destroyed before attach builds
    // it again.
    parentFragmentManager.beginTransaction().detach(this).commitNow()
    parentFragmentManager.beginTransaction().attach(this).commitNow()
}

/** Reads the stand-in's state while its server threads may be changing it. */
fun <T> standIn(read: () -> T): T = synchronized(StubServer) { read() }

/** Runs a suspend call the way a screen's coroutine would, while the main looper turns. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T {
    // The block runs on IO, not Main, so the main looper stays free for waitFor to turn;
    // getCompleted rethrows the block's exception if it failed.
    val deferred = GlobalScope.async(Dispatchers.IO) { block() }
    waitFor { deferred.isCompleted }
    return deferred.getCompleted()
}

/** Registers a seller as the register tab does and keeps the session as LoginActivity does. */
fun signIn(mobile: String, inviteCode: String = StubAccounts.OPERATOR_INVITE_CODE, nickname: String = "店主$mobile"): TokenResponse {
    val tokens = TokenManager(RuntimeEnvironment.getApplication())
    val api = ApiClient.get()
    await { api.sendSms(SmsRequest(mobile)) }
    // The code is read from StubAccounts after sendSms; getValue throws if none was stored for
    // that mobile.
    val code = standIn { StubAccounts.smsCodes.getValue(mobile) }
    val data = await {
        api.register(RegisterRequest(mobile, code, "secret1", nickname, "ecommerce_seller", inviteCode, tokens.getDeviceId()))
    }.dataOrNull()!!
    tokens.saveTokens(data.accessToken, data.refreshToken)
    // The user is saved only when the response includes one.
    data.user?.let { tokens.saveUser(it.id, it.mobile, it.nickname) }
    return data
}

/** Buys a package through the API and lets the test's own call pay it, as the payment page would not. */
fun paidOrder(packageId: String = "pkg_100"): String {
    val order = await {
        ApiClient.get().createPaymentOrder(com.valnerex.danmaku.api.CreatePaymentOrderRequest(packageId, 1, java.util.UUID.randomUUID().toString()))
    }.dataOrNull()!!
    // The order is marked paid directly in StubMoney, with no payment screen involved.
    stubs.StubMoney.markPaid(order.orderId)
    return order.orderId
}
