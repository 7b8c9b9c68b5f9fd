/*
 * Checks SlsPayloadRedactor.redact: the password and Refresh_Token values become "***", the mobile
 * field passes through unchanged, and null input gives an empty string.
 */
package com.valnerex.danmaku.sls

import org.junit.Assert.assertEquals
import org.junit.Test

class SlsPayloadRedactorTest {
    @Test
    fun secretsAreMaskedBeforeTheyAreLogged() {
        assertEquals("""{"mobile":"138","password":"***","Refresh_Token":"***"}""",
            SlsPayloadRedactor.redact("""{"mobile":"138","password":"p@ss","Refresh_Token":"abc"}"""))
        assertEquals("", SlsPayloadRedactor.redact(null))
    }
}
