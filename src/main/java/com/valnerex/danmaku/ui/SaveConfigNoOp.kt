/*
 * An empty lambda visible within the module that returns Unit when called.
 */
package com.valnerex.danmaku.ui

internal val saveConfigNoOp = {}
