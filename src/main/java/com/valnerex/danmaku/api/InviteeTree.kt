/*
 * Groups invitees into direct and indirect lists, both empty by default.
 */
package com.valnerex.danmaku.api

data class InviteeTree(
    val direct: List<Invitee> = emptyList(),
    val indirect: List<Invitee> = emptyList(),
)
