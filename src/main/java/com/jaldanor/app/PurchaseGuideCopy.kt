package com.jaldanor.app

/**
 * Fixed text compiled into the app, separate from the decoded guide.
 */
object PurchaseGuideCopy {
    // User-visible updates notice.
    const val UPDATES = "最新资讯请关注小红书@ExampleStudio。"
}
