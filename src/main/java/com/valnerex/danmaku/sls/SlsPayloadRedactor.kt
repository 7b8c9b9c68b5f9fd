/*
 * Masks the string values of listed credential keys in JSON text, matching key names
 * case-insensitively.
 */
package com.valnerex.danmaku.sls

import kotlin.text.Regex
import kotlin.text.RegexOption

object SlsPayloadRedactor {
    private val sensitiveJsonValue = Regex(
        """("(?:password|token|access_token|refresh_token|secret|sms_code|dev_code)"\s*:\s*")[^"]*(")""",
        RegexOption.IGNORE_CASE
    )

    fun redact(body: String?): String {
        // For {"Token": "abc"}, groups 1 and 2 keep the key, colon and quotes, which gives
        // {"Token": "***"}, and a null body yields an empty string.
        return body?.replace(sensitiveJsonValue, "$1***$2").orEmpty()
    }
}
