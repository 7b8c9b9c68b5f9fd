/*
 * Wraps a JSON object whose items array holds LiveRoleDto entries.
 */
package com.valnerex.danmaku.api

data class LiveRoleList(val items: List<LiveRoleDto>)
