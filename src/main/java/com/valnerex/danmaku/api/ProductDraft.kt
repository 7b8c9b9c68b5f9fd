/*
 * Models a product being edited and turns it into API payloads. Every comparison and the update
 * body go through toRequest, which trims text fields and turns empty strings into null, so
 * whitespace-only edits to trimmed fields never count as changes. toRequest itself enforces no
 * length limits; those live only in validationError.
 */
package com.valnerex.danmaku.api

import com.google.gson.JsonObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

data class ProductDraft(
    val replyCategory: String = "",
    val title: String,
    val sellingPoints: String = "",
    val priceText: String = "",
    val imageUrl: String = "",
    val productUrl: String = "",
) {
    /**
     * Returns the first failing check in a fixed order, title first; lengths are measured after
     * trimming, so a 256-character title padded with spaces still passes.
     */
    fun validationError(): ProductDraftError? {
        if (title.isBlank()) return ProductDraftError(ProductDraftField.TITLE, "商品名称不能为空")
        if (title.trim().length > 256) {
            return ProductDraftError(ProductDraftField.TITLE, "商品名称不能超过256个字符")
        }
        if (sellingPoints.trim().length > 4000) {
            return ProductDraftError(ProductDraftField.SELLING_POINTS, "卖点不能超过4000个字符")
        }
        if (priceText.trim().length > 64) {
            return ProductDraftError(ProductDraftField.PRICE_TEXT, "价格不能超过64个字符")
        }
        if (imageUrl.trim().length > 2048) {
            return ProductDraftError(ProductDraftField.IMAGE_URL, "图片地址不能超过2048个字符")
        }
        if (productUrl.trim().length > 2048) {
            return ProductDraftError(ProductDraftField.PRODUCT_URL, "商品地址不能超过2048个字符")
        }
        return null
    }

    /**
     * Keeps only the message, dropping which field failed.
     */
    fun validate(): String? = validationError()?.message

    fun toRequest(): ProductRequest = ProductRequest(
        replyCategory = replyCategory.ifEmpty { null },
        title = title.trim(),
        sellingPoints = sellingPoints.trim().ifEmpty { null },
        priceText = priceText.trim().ifEmpty { null },
        imageUrl = imageUrl.trim().ifEmpty { null },
        productUrl = productUrl.trim().ifEmpty { null },
    )

    fun hasChangesFrom(product: Product): Boolean {
        return hasChangesFrom(product.toDraft())
    }

    fun hasChangesFrom(baseline: ProductDraft): Boolean {
        // Equality relies on ProductRequest's equals; a draft titled " Pen " equals a baseline
        // titled "Pen".
        return toRequest() != baseline.toRequest()
    }

    fun hasMaterialChangesFrom(product: Product): Boolean {
        return hasMaterialChangesFrom(product.toDraft())
    }

    fun hasMaterialChangesFrom(baseline: ProductDraft): Boolean {
        val request = toRequest()
        val original = baseline.toRequest()
        // Reply category, image URL and product URL are ignored here, so editing only those gives
        // false.
        return request.title != original.title ||
            request.sellingPoints != original.sellingPoints ||
            request.priceText != original.priceText
    }

    fun toUpdateRequest(product: Product): RequestBody = toUpdateRequest(product.toDraft())

    // Builds a JSON body holding only the fields that differ from the baseline.
    fun toUpdateRequest(baseline: ProductDraft): RequestBody {
        val request = toRequest()
        val original = baseline.toRequest()

        val body = JsonObject()
        body.addChangedNullable("reply_category", request.replyCategory, original.replyCategory)
        // Title is trimmed but never nulled by toRequest, so it is added directly whenever it
        // differs.
        if (request.title != original.title) body.addProperty("title", request.title)
        body.addChangedNullable("selling_points", request.sellingPoints, original.sellingPoints)
        body.addChangedNullable("price_text", request.priceText, original.priceText)
        body.addChangedNullable("image_url", request.imageUrl, original.imageUrl)
        body.addChangedNullable("product_url", request.productUrl, original.productUrl)
        return PRODUCT_UPDATE_GSON.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType())
    }
}
