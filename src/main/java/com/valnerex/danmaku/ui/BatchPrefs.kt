/*
 * Opens the private shared-preferences store for script generation batches.
 */
package com.valnerex.danmaku.ui

import android.content.Context

private fun ScriptVersionsActivity.batchPrefs() = getSharedPreferences("script_generation_batches", Context.MODE_PRIVATE)
