/*
 * Approves every active, not yet approved script version of one product, one request per version.
 * The first failing request stops the loop, and the workspace is moved to that version before the
 * failure is reported.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowProduct
import com.valnerex.danmaku.api.ScriptVersion
import com.valnerex.danmaku.api.scriptData
import com.valnerex.danmaku.api.userFacingError
import java.util.concurrent.CancellationException

internal suspend fun LiveScriptWorkspace.approveProductsStep(
    product: LiveShowProduct,
    versions: List<ScriptVersion>,
) {
    // Holds the last version attempted, so after an exception it names the version whose request
    // threw.
    var failedVersion: ScriptVersion? = null
    val failure = try {
        // An empty list or a list with no pending versions sends nothing and leaves failure null.
        // Versions approved before a failure are not rolled back.
        versions.filter { it.active && it.scriptApprovedAt == null }.forEach { version ->
            failedVersion = version
            val body = payload(version, version.scriptLines)
            scriptData(
                api.scriptVersionAction(
                    currentShow().id,
                    product.id,
                    version.versionIndex,
                    "approve",
                    body,
                ),
            )
        }
        null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        error
    }

    if (failure != null) {
        locate(product, failedVersion!!.versionIndex)
        changed()
        error(
            "「${product.product?.title.orEmpty()}」第 ${failedVersion!!.versionIndex} 份确认失败：${failure.userFacingError()}；已确认内容保留",
        )
    }
}
