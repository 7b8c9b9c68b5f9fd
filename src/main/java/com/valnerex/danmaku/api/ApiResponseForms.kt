package com.valnerex.danmaku.api

import retrofit2.Response

// The other call form of each response helper; a file of its own, since both forms of a helper
// have the same JVM signature.

fun <T> dataOrNull(response: Response<ApiResponse<T>>): T? = response.dataOrNull()

fun <T> Response<ApiResponse<T>>.apiErrorMessage(): String = apiErrorMessage(this)

fun Throwable?.userFacingError(fallback: String = "网络异常，请稍后重试"): String =
    userFacingError(this, fallback)

fun <T> scriptData(response: Response<ApiResponse<T>>): T = response.scriptData()
