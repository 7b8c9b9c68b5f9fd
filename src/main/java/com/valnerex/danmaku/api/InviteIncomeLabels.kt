/*
 * Turns invite income levels, statuses and amounts into display text, and computes commission from
 * basis-point rates. Unknown level or status strings pass through unchanged as labels, while
 * rateBps gives them a rate of zero.
 */
package com.valnerex.danmaku.api

object InviteIncomeLabels {
    /**
     * Basis points out of 10000, so 1500 is the 15% that rateLabel shows.
     */
    const val DIRECT_BPS = 1_500
    const val INDIRECT_BPS = 500

    fun levelLabel(level: String): String = when (level) {
        "direct" -> "一级"
        "indirect" -> "二级"
        else -> level
    }

    fun rateLabel(level: String): String = when (level) {
        "direct" -> "15%"
        "indirect" -> "5%"
        else -> level
    }

    fun statusLabel(status: String): String = when (status) {
        "pending" -> "待入账"
        "settled" -> "已入账"
        "withdrawn" -> "已提现"
        else -> status
    }

    fun rateBps(level: String): Int = when (level) {
        "direct" -> DIRECT_BPS
        "indirect" -> INDIRECT_BPS
        else -> 0
    }

    fun commissionFen(sourceAmountFen: Int, level: String): Int {
        if (sourceAmountFen <= 0) return 0
        val bps = rateBps(level)
        if (bps <= 0) return 0
        // Multiplies in Long so large amounts cannot overflow Int, and integer division truncates:
        // 1234 fen at the direct rate gives 1234*1500/10000 = 185.
        return (sourceAmountFen.toLong() * bps / 10_000L).toInt()
    }

    fun amountText(fen: Int): String = PaymentOrderLabels.amountText(fen)

    fun incomeText(fen: Int): String = "+${amountText(fen)}"

    fun subtitle(item: InviteIncomeItem): String =
        "${levelLabel(item.level)} ${rateLabel(item.level)} · 消耗 ${amountText(item.sourceAmountFen)} · ${InviteeLabels.formatTime(item.createdAt)}"
}
