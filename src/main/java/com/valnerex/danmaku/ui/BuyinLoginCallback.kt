/*
 * Callbacks for opening the Buyin login and reporting a bound account id.
 */
package com.valnerex.danmaku.ui

interface BuyinLoginCallback {
    fun openBuyinLogin()

    fun onBuyinAccountBound(accountId: String)
}
