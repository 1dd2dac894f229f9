package com.jaldanor.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The settings graph as the app joins it, opened at the root, then one row tapped. */
    private fun openSettings(row: String, wrap: @Composable (@Composable () -> Unit) -> Unit = { it() }) {
        rule.setContent {
            wrap {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "settings") { settingsDestinations(nav) }
            }
        }
        rule.onNodeWithText(row).performClick()
    }

    private fun answer(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(
        intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Handler" } },
    )

    @Test fun aboutOpensRecordSiteAndGoesBack() {
        openSettings("关于 JaldaNor")
        rule.onNodeWithText("京ICP备2026048075号-1A").performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://beian.miit.gov.cn", opened.dataString)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("联系我们").assertIsDisplayed()
    }

    @Test fun generalFeedbackMailsReportWithTagsAndNote() {
        // a mail app takes the report (Robolectric resolves the share itself, not its mailto selector)
        clearFileProviderCache()
        answer(Intent(Intent.ACTION_SEND).setType("text/plain"))
        openSettings("意见反馈")
        rule.onNodeWithText("功能建议").performClick()
        rule.onNodeWithText("使用问题").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("想要慢放")
        rule.onNodeWithText("发到我们的邮箱").performClick()
        val send = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        val report = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val file = TroubleReport.reportFile(app)
        assertEquals("com.jaldanor.app.fileprovider" to file.name, report.authority to report.lastPathSegment)
        val text = file.readText()
        assertTrue(text, "用户勾选: 功能建议、使用问题" in text && "用户留言: 想要慢放" in text)
        // handed over: the page closes back to the settings list
        rule.onNodeWithText("法律信息").assertIsDisplayed()
    }

    @Test fun legalDocumentsOpenAndScroll() {
        openSettings("法律信息")
        for (document in LegalDocument.entries) {
            rule.onNodeWithText("《${document.title}》").performClick()
            val last = app.assets.open(document.asset).bufferedReader().use { it.readLines() }.last { it.isNotBlank() }
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(last))
            rule.onNodeWithText(last).assertIsDisplayed()
            rule.onNode(hasContentDescription("返回") and hasAnyAncestor(isDialog())).performClick()
        }
    }

    @Test fun noticesShowAndExportSourceZip() {
        val saved = Uri.parse("content://picked/source.zip")
        val broken = Uri.parse("content://picked/full.zip")
        var picked = saved
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(saved, written)
        shadowOf(app.contentResolver).registerOutputStreamSupplier(broken) {
            object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") }
        }
        // the document picker answers with the picked Uri
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(code, picked)
                }
            }
        }
        openSettings("法律信息") { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { it() } }
        rule.onNodeWithText("开源协议").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Apache License", substring = true).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("导出源码包 ZIP").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("源码包已保存").fetchSemanticsNodes().isNotEmpty() }
        assertArrayEquals(app.assets.open(OpenSourceNotices.SOURCE_ARCHIVE).use { it.readBytes() }, written.toByteArray())

        picked = broken
        rule.onNodeWithText("导出源码包 ZIP").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("导出失败", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun contactCopiesAccountsAndOpensGroup() {
        openSettings("联系我们")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        fun copied() = clipboard.primaryClip!!.getItemAt(0).text.toString()
        rule.onNodeWithContentDescription("复制小红书账号").performClick()
        assertEquals("example_user_a" to "小红书账号已复制", copied() to AppState.toastMsg)
        rule.onNodeWithContentDescription("复制抖音账号").performClick()
        assertEquals("example_user_b" to "抖音账号已复制", copied() to AppState.toastMsg)
        rule.onNodeWithText("添加售后微信").performClick()
        assertEquals(SupportContact.WECHAT_ID, copied())

        // no WeChat on the device: the fallback message
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("复制交流群入口").performClick()
        assertEquals(SupportContact.groupFallbackMessage, AppState.toastMsg)
        // with WeChat: the entry is copied and WeChat opens
        answer(Intent(Intent.ACTION_VIEW, Uri.parse("weixin://")))
        AppState.toastMsg = null
        rule.onNodeWithText("复制交流群入口").performClick()
        assertEquals("weixin://", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(SupportContact.WECHAT_GROUP_ENTRY to null, copied() to AppState.toastMsg)
    }
}
