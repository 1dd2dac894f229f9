/*
 * Decides which links pass as HTTPS: scheme https, a non-blank host, no user info, and port unset
 * or 443; unparseable URLs are rejected.
 */
package com.jaldanor.app

import java.net.URI

object CommercialLinks {
    fun isSafeHTTPS(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" && uri.host?.isNotBlank() == true && uri.rawUserInfo == null &&
            uri.port in listOf(-1, 443)
    }.getOrDefault(false)

    fun hostOrNull(url: String): String? = if (isSafeHTTPS(url)) URI(url).host else null

    /**
     * Channels with failing links are dropped, so the list may be empty.
     */
    fun purchaseChannels(xianyuURL: String, xiaohongshuURL: String): List<PurchaseChannel> = listOf(
        PurchaseChannel("闲鱼", xianyuURL),
        PurchaseChannel("小红书", xiaohongshuURL),
    ).filter { isSafeHTTPS(it.url) }
}
