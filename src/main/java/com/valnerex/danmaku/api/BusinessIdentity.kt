/*
 * Fixes the allowed string values for a business identity.
 */
package com.valnerex.danmaku.api

object BusinessIdentity {
    const val PHYSICAL_STORE_OWNER = "physical_store_owner"
    const val ECOMMERCE_SELLER = "ecommerce_seller"
    const val PERSONAL_STREAMER = "personal_streamer"
    const val OTHER = "other"

    /**
     * Lists all four constants in declaration order, so a new constant must be added here too.
     */
    val ALL = listOf(
        PHYSICAL_STORE_OWNER,
        ECOMMERCE_SELLER,
        PERSONAL_STREAMER,
        OTHER
    )
}
