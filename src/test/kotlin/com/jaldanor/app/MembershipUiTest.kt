package com.jaldanor.app

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The membership screens and the version prompt as the app hosts them, against the stand-in in stubs/.
@RunWith(RobolectricTestRunner::class)
class MembershipUiTest {
    @get:Rule val rule = createComposeRule()
    private val store = CommerceStandIn.store()

    @After fun closeWork() = WorkManagerTestInitHelper.closeWorkDatabase()

    private fun start() {
        rule.setContent {
            JaldaNorTheme {
                CompositionLocalProvider(LocalCommercial provides store) {
                    MembershipIcon { store.openMembership() }; MembershipHost(); CommercialVersionPrompt()
                }
            }
        }
        rule.waitUntil(20_000) { store.versionOffer != null }
    }

    // The version check runs on start: answer its dialog, then open the panel from the crown.
    private fun openPanel() {
        start()
        rule.onNodeWithText("稍后再说").performClick()
        rule.onNodeWithContentDescription("会员入口").performClick()
        rule.onNodeWithText("永久解锁").assertExists()
    }

    @Test fun exchangeRefusesMalformedAndStaysLockedWithoutLicenceKey() {
        openPanel()
        rule.onNodeWithText("首发优惠价 ¥38\u3000原价 ¥58").assertExists() // the offer shows while locked
        rule.onNodeWithText("兑换授权码").performScrollTo().performClick()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("ABCD-1234")
        rule.onNodeWithText("兑换并解锁").performScrollTo().performClick()
        rule.onNodeWithText("授权码格式不正确，请核对后重试").assertExists()
        field.performTextClearance(); field.performTextInput("abcdefghjkmnpqrs")
        rule.onNodeWithText("兑换并解锁").performScrollTo().performClick()
        rule.onNodeWithText("激活服务暂未就绪，请稍后重试").assertExists()
        rule.onNodeWithText("重新兑换").assertExists()
        assertFalse(store.unlocked)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.onNodeWithText("永久解锁").assertDoesNotExist()
        assertEquals(null, store.memberPage)
    }

    @Test fun purchaseGuideLoadsFromTheServer() {
        openPanel()
        rule.onNodeWithText("如何购买授权码").performScrollTo().performClick()
        rule.waitForIdle() // lets the page's LaunchedEffect start the load
        rule.waitUntil(20_000) { store.guideState == GuideState.READY }
        rule.onNodeWithText("购买步骤").assertExists()
        rule.onNodeWithText("重装应用后，在同一台手机上再次兑换同一个授权码即可恢复。").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("永久解锁").assertExists()
    }

    @Test fun versionPromptOpensTheDownload() {
        start()
        rule.onNodeWithText("发现新版本 1.1.0").assertExists()
        rule.onNodeWithText("前往下载").performClick()
        rule.onNodeWithText("前往下载").assertDoesNotExist()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://download.example.com/jaldanor/JaldaNor-1.1.0.apk", opened.dataString) // stubs/version.json
    }
}
