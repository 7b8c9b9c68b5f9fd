/*
 * Checks that TokenManager.clear removes the tokens and user but keeps the device id. It reads
 * back through new TokenManager instances, so the checks do not depend on fields held by the first
 * one.
 */
package com.valnerex.danmaku.auth

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun clearSignsOutButKeepsTheDeviceId() {
        val tokens = TokenManager(context)
        // The device id is read before any save and must come back unchanged after clear.
        val device = tokens.deviceId
        tokens.saveTokens("access", "refresh")
        tokens.saveUser("u1", "13800000000", "主播")
        assertEquals("u1", TokenManager(context).userId)

        tokens.clear()

        val again = TokenManager(context)
        assertNull(again.getAccessToken())
        assertNull(again.refreshToken)
        assertNull(again.getUserId())
        assertNull(again.getNickname())
        assertEquals(device, again.getDeviceId())
    }
}
