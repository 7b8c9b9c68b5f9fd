/*
 * Request body holding only the mobile number, serialized under the key mobile.
 */
package com.valnerex.danmaku.api

data class SmsRequest(
    val mobile: String
)
