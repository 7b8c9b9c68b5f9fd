/*
 * Tests AppRemoteConfig.parse and activeBaseUrl on JSON from json(), whose parameters vary the prd
 * base URL and the list of protocol names.
 */
package com.valnerex.danmaku.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AppRemoteConfigTest {
    /**
     * The defaults give a prd URL without a trailing slash, a uat URL with one, and the three
     * names user, privacy and sound.
     */
    private fun json(prd: String = "https://api.local", names: List<String> = listOf("user", "privacy", "sound")) =
        """{"apiBaseUrls":{"uat":"https://uat.local/","prd":"$prd"},
            "protocols":[${names.joinToString(",") { """{"name":"$it","title":"《$it》"}""" }}]}"""

    @Test
    fun parseAddsTheSlashAndPicksTheEnv() {
        val config = AppRemoteConfig.parse(json())
        assertEquals("https://api.local/", AppRemoteConfig.activeBaseUrl(config.apiBaseUrls, "prd"))
        assertEquals("《sound》", config.protocols.getValue("sound").title)
        assertThrows(IllegalStateException::class.java) { AppRemoteConfig.activeBaseUrl(config.apiBaseUrls, "dev") }
    }

    @Test
    fun parseRejectsPlainHttpMissingAndDuplicateProtocols() {
        // Plain http, a missing sound entry and a repeated user entry each throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { AppRemoteConfig.parse(json(prd = "http://api.local")) }
        assertThrows(IllegalArgumentException::class.java) { AppRemoteConfig.parse(json(names = listOf("user", "privacy"))) }
        assertThrows(IllegalArgumentException::class.java) {
            AppRemoteConfig.parse(json(names = listOf("user", "privacy", "sound", "user")))
        }
    }
}
