/*
 * Estimates spoken length by counting code points after punctuation, symbols and whitespace are
 * removed, then converting the count to a minute range at 260 to 220 characters per minute.
 */
package com.valnerex.danmaku.ui

import java.util.Locale

object ProductScriptSummary {
  fun describe(lines: List<String>): String {
    val compact = lines.joinToString("").replace(Regex("[\\p{P}\\p{S}\\s]"), "")
    val count = compact.codePointCount(0, compact.length)
    val defaultTarget = "默认目标 3～5 分钟"
    if (count == 0) return defaultTarget
    // For example, 520 characters gives 2.0 to 2.4 minutes. The 0.1 floor keeps very short texts
    // from showing 0.0.
    val low = maxOf(0.1, count / 260.0)
    val high = maxOf(0.1, count / 220.0)
    val hint = if (count < 700) "；篇幅偏短，可补充商品资料后重新生成，不必凑字数" else ""
    return String.format(
      Locale.ROOT,
      "%d 字 · 预计 %.1f～%.1f 分钟（未计精确停顿，以实际音频为准）",
      count,
      low,
      high,
    ) + " · $defaultTarget" + hint
  }
}
