/*
 * Retrofit call that posts a RefreshRequest and returns a wrapped TokenResponse.
 */
package com.valnerex.danmaku.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface AuthRefreshApi {
    @POST("v1/auth/refresh")
    fun refresh(@Body body: RefreshRequest): Call<ApiResponse<TokenResponse>>
}
