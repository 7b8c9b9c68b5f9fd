package com.valnerex.danmaku.auth

import android.content.Context
import java.util.UUID

/**
 * The signed-in session: tokens and user, and a device id that outlives logouts.
 */
class TokenManager(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val refreshToken: String?
        @JvmName("refreshTokenValue") get() = getRefreshToken()

    val userId: String?
        @JvmName("userIdValue") get() = getUserId()

    val deviceId: String
        @JvmName("deviceIdValue") get() = getDeviceId()

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    fun getMobile(): String? = prefs.getString(KEY_MOBILE, null)

    fun getNickname(): String? = prefs.getString(KEY_NICKNAME, null)

    /**
     * Generated and stored on first use, so it survives restarts and clear().
     */
    @Synchronized
    fun getDeviceId(): String =
        prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    fun saveTokens(accessToken: String, refreshToken: String) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    fun saveUser(id: String, mobile: String, nickname: String?) {
        prefs.edit()
            .putString(KEY_USER_ID, id)
            .putString(KEY_MOBILE, mobile)
            .putString(KEY_NICKNAME, nickname)
            .apply()
    }

    /**
     * Signs out: tokens and user go, the device id stays.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_MOBILE)
            .remove(KEY_NICKNAME)
            .apply()
    }

    companion object {
        private const val PREFS = "giraffe_auth"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_MOBILE = "mobile"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_DEVICE_ID = "device_id"
    }
}
