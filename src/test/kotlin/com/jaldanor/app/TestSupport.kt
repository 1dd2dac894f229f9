package com.jaldanor.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider

/**
 * FileProvider caches its roots per authority in a static map; each Robolectric test has a new files
 * folder, so a test that shares a file clears the cache first (a device keeps one folder).
 */
fun clearFileProviderCache() {
    val f = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (f.get(null) as HashMap<*, *>).clear()
}

/**
 * The app from its start (MainActivity, with CommerceStandIn.store() made before launch): accept the privacy
 * notice; the stand-in's newer version is offered, and [answer] (稍后再说 or 前往下载) closes it, leaving home.
 */
fun AndroidComposeTestRule<*, *>.enterHome(answer: String = "稍后再说") {
    onNodeWithText("同意并继续").performClick()
    waitUntil(20_000) { onAllNodesWithText(answer).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(answer).performClick()
    onNodeWithText("＋ 导入视频").assertExists()
}
