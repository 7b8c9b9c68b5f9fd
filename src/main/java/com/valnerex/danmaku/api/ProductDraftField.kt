/*
 * Names the draft fields validationError can report; replyCategory has none.
 */
package com.valnerex.danmaku.api

enum class ProductDraftField {
    TITLE,
    SELLING_POINTS,
    PRICE_TEXT,
    IMAGE_URL,
    PRODUCT_URL,
}
