/*
 * Maps payment and credit status codes to Chinese labels, passing unknown codes through unchanged,
 * formats fen amounts and leaves pending orders out of lists.
 */
package com.valnerex.danmaku.api

import java.util.Locale

object PaymentOrderLabels {
    fun paymentStatus(status: String): String = when (status) {
        "pending" -> "待支付"
        "paid" -> "已支付"
        "closed" -> "已关闭"
        else -> status
    }

    fun creditStatus(status: String): String = when (status) {
        "pending" -> "待到账"
        "credited" -> "已到账"
        "blocked" -> "到账异常"
        else -> status
    }

    /**
     * Locale.US keeps a dot as the decimal separator; 5 fen gives ¥0.05.
     */
    fun amountText(fen: Int): String = "¥${String.format(Locale.US, "%.2f", fen / 100.0)}"

    fun visible(orders: List<PaymentOrder>): List<PaymentOrder> = orders.filterNot { it.paymentStatus == "pending" }
}
