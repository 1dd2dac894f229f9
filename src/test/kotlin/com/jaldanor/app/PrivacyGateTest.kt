package com.jaldanor.app

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.text.LinkAnnotation
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The privacy notice gate as the app's root wraps its content in it.
@RunWith(RobolectricTestRunner::class)
class PrivacyGateTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private fun openDocument(lead: String, document: LegalDocument) {
        rule.onNode(hasText(lead, substring = true))
            .performFirstLinkClick { (it.item as LinkAnnotation.Clickable).tag == document.name }
        // the title holds whether or not the document's asset is there
        rule.onAllNodesWithText(document.title)[0].assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
    }

    @Test fun linksOpenTheDocumentsAndDeclineTurnsIntoExit() {
        rule.setContent { JaldaNorTheme { PrivacyNoticeGate { Text("首页") } } }
        openDocument("您应充分阅读", LegalDocument.TERMS)
        rule.onNodeWithText("不同意").performClick()
        openDocument("如果您不同意", LegalDocument.PRIVACY)
        rule.onNodeWithText("首页").assertDoesNotExist()
        rule.onNodeWithText("退出").performClick()
        assertTrue(rule.activity.isFinishing)
    }
}
