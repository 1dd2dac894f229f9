/*
 * Pairs a display label with a URL for one channel.
 */
package com.jaldanor.app

data class PurchaseChannel(
    val label: String,
    val url: String
)
