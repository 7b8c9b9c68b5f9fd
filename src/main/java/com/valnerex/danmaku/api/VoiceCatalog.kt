/*
 * Holds the list of voice characters returned as one catalog.
 */
package com.valnerex.danmaku.api

data class VoiceCatalog(
    val items: List<VoiceCharacter>,
)
