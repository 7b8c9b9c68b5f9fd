/*
 * An empty lambda private to this file that returns Unit when called.
 */
package com.valnerex.danmaku.ui

private val saveScriptDraftNoOp = {}
