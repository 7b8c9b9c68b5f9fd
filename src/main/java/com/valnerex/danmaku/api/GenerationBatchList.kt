/*
 * Matches a JSON object whose items array holds generation batches.
 */
package com.valnerex.danmaku.api

data class GenerationBatchList(val items: List<GenerationBatch>)
