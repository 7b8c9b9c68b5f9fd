/*
 * Wraps a list of show summaries under a single items field.
 */
package com.valnerex.danmaku.api

data class LiveShowList(val items: List<LiveShowSummary>)
