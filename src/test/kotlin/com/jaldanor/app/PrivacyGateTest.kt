/*
 * Drives MainActivity's first-launch notice through Compose semantics on a fixed 411x891 dp
 * screen. Each linked document opens from the notice text and closes again. After a decline, the
 * follow-up text still links the privacy document, home never appears, and its exit button
 * finishes the activity.
 */
package com.jaldanor.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.text.LinkAnnotation
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The privacy notice as the app opens on a fresh install (MainActivity).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PrivacyGateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Clicks the first link in the text containing lead whose tag equals the enum's name. It then
     * checks that a node with the document's title exists and goes back with the back control.
     */
    private fun openDocument(lead: String, document: LegalDocument) {
        rule.onNode(hasText(lead, substring = true))
            .performFirstLinkClick { (it.item as LinkAnnotation.Clickable).tag == document.name }
        rule.onAllNodesWithText(document.title)[0].assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
    }

    @Test fun linksOpenTheDocumentsAndDeclineTurnsIntoExit() {
        openDocument("您应充分阅读", LegalDocument.TERMS)
        rule.onNodeWithText("不同意").performClick()
        openDocument("如果您不同意", LegalDocument.PRIVACY)
        // The import button is absent, so declining has not let the app reach home.
        rule.onNodeWithText("＋ 导入视频").assertDoesNotExist()
        rule.onNodeWithText("退出").performClick()
        assertTrue(rule.activity.isFinishing)
    }
}
