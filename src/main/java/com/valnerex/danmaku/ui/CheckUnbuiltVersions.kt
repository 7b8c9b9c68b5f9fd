/*
 * Finds the first active version with no script lines, locates it in the workspace, then throws
 * IllegalStateException naming it; otherwise it returns normally.
 */
package com.valnerex.danmaku.ui

import com.valnerex.danmaku.api.LiveShowProduct
import com.valnerex.danmaku.api.ScriptVersion

internal fun checkUnbuiltVersions(
    workspace: LiveScriptWorkspace,
    product: LiveShowProduct,
    versions: List<ScriptVersion>,
) {
    versions.firstOrNull { it.active && it.scriptLines.isEmpty() }?.let {
        workspace.locate(product, it.versionIndex)
        error("「${product.product?.title.orEmpty()}」第 ${it.versionIndex} 份尚未生成")
    }
}
