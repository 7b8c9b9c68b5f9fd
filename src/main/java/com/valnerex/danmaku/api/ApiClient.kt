package com.valnerex.danmaku.api

import android.content.Context
import com.valnerex.danmaku.auth.TokenManager
import com.valnerex.danmaku.billing.BillingV2
import com.valnerex.danmaku.sls.SlsInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one authenticated HTTP stack: bearer token, silent refresh on 401, billing v2 and SLS logging.
 */
object ApiClient {
    @Volatile
    private var service: ApiService? = null

    @Volatile
    private var client: OkHttpClient? = null

    @Volatile
    var baseUrl: String = ""
        private set

    fun isReady(): Boolean = service != null

    fun get(): ApiService = checkNotNull(service) { "api client not initialized" }

    fun httpClient(): OkHttpClient = checkNotNull(client) { "api client not initialized" }

    /**
     * May run again (the config retry); each run builds a fresh stack for baseUrl.
     */
    fun init(context: Context, baseUrl: String) {
        val appContext = context.applicationContext
        val tokens = TokenManager(appContext)
        BillingV2.init(appContext)
        val plain = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokens.getAccessToken()
                val request = chain.request()
                chain.proceed(
                    if (token.isNullOrBlank()) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .addInterceptor(BillingV2.interceptor())
            .addInterceptor(SlsInterceptor())
            .build()
        val refreshApi = retrofit(baseUrl, plain).create(AuthRefreshApi::class.java)
        val http = plain.newBuilder()
            .authenticator { _, response ->
                if (response.priorResponse != null) null else refreshed(tokens, refreshApi, response.request)
            }
            .build()
        service = retrofit(baseUrl, http).create(ApiService::class.java)
        client = http
        this.baseUrl = baseUrl
    }

    /**
     * One refresh at a time; a request that failed with an older token is retried with the one a
     * concurrent refresh already stored.
     */
    @Synchronized
    private fun refreshed(tokens: TokenManager, api: AuthRefreshApi, failed: Request): Request? {
        if (failed.url.encodedPath.startsWith("/v1/auth/")) return null
        val stored = tokens.getAccessToken()
        if (!stored.isNullOrBlank() && failed.header("Authorization") != "Bearer $stored") {
            return failed.newBuilder().header("Authorization", "Bearer $stored").build()
        }
        val refreshToken = tokens.getRefreshToken() ?: return null
        val response = api.refresh(RefreshRequest(refreshToken, tokens.getDeviceId())).execute()
        val body = response.body()
        val data = body?.data
        if (!response.isSuccessful || body?.code != 0 || data == null) return null
        tokens.saveTokens(data.accessToken, data.refreshToken)
        data.user?.let { tokens.saveUser(it.id, it.mobile, it.nickname) }
        return failed.newBuilder().header("Authorization", "Bearer ${data.accessToken}").build()
    }

    private fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
